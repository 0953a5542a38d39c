/*
 * Pull-to-refresh container that applies fixed pull settings when built and installs a MagicHeader
 * as its header on attach.
 */
package com.prirara.renvinix.widget;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class CustomPtrFrameLayout extends PtrFrameLayout {

    public CustomPtrFrameLayout(Context context) {
        this(context, null);
    }

    public CustomPtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPtrFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Movement is the finger travel divided by 1.7. Refresh triggers at 1.2 times the header
     * height, only on release since pull-to-refresh mode is off, and the header stays shown while
     * refreshing.
     */
    private void init() {
        setResistance(1.7f);
        setRatioOfHeaderHeightToRefresh(1.2f);
        setDurationToClose(200);
        setDurationToCloseHeader(1000);
        setPullToRefresh(false);
        setKeepHeaderWhenRefresh(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The header is created and registered on the first attach; a later attach keeps it.
        if (!(getHeaderView() instanceof MagicHeader)) {
            MagicHeader header = new MagicHeader(getContext());
            setHeaderView(header);
            addPtrUIHandler(header);
        }
        //横向滑动时不触发下拉
        disableWhenHorizontalMove(true);
    }
}
