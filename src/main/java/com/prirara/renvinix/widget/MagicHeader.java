/*
 * Pull-to-refresh header that shows a looping animation and a one-line prompt, driven by the
 * container's UI callbacks. The reset, prepare, begin and complete callbacks set the prompt and
 * start or stop the animation as a refresh moves through its stages. Position updates flip the
 * prompt between "pull" and "release" while the finger is down.
 */
package com.prirara.renvinix.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirara.renvinix.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class MagicHeader extends FrameLayout implements PtrUIHandler {
    private AnimationDrawable animationDrawable;
    private ImageView loadingIv;
    private TextView headTitle;
    private LayoutInflater inflater;
    private ViewGroup headView;

    public MagicHeader(Context context) {
        this(context, null, 0);
    }

    public MagicHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        headView = (ViewGroup) inflater.inflate(R.layout.item_header, this, true);
        loadingIv = headView.findViewById(R.id.loading_iv);
        headTitle = headView.findViewById(R.id.tv_head_title);
        // The image's drawable must be an AnimationDrawable or this cast fails; the same instance
        // is started and stopped later.
        animationDrawable = (AnimationDrawable) loadingIv.getDrawable();
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        headTitle.setText("下拉刷新");
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        headTitle.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        headTitle.setText("刷新中");
        animationDrawable.start();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        animationDrawable.stop();
        headTitle.setText("刷新完成");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        final int mOffsetToRefresh = frame.getOffsetToRefresh();

        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();
        // Acts only when the position crosses the refresh offset between two updates. With an
        // offset of 120, moving from 130 to 110 restores the pull prompt, and 110 to 125 shows the
        // release prompt; landing exactly on 120 changes nothing.
        if (currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            // Only while the finger is down and the refresh has not begun, so movement after
            // release or during a refresh leaves the text alone.
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                headTitle.setText("下拉刷新");
            }
        } else if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                headTitle.setText("松开刷新");
            }
        }
    }
}
