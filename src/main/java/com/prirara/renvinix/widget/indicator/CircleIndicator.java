/*
 * setViewPager builds one dot view for each page the adapter reports at that moment, then follows
 * page changes through one listener, and select restyles every dot on each change. The pager must
 * already have an adapter, and a later change in page count needs another setViewPager call.
 */
package com.prirara.renvinix.widget.indicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of round dots, one for each page of a ViewPager; the dot of the current page is white and
 * selected, the others are half transparent.
 */
public class CircleIndicator extends LinearLayout {

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        removeAllViews();
        // Each dot is 8 dp with half that as margin on both sides: at density 2 a dot is 16 px
        // with 8 px each side, so dots sit 16 px apart.
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), lp);
        }
        select(viewPager.getCurrentItem());
        // Removing first keeps a repeat call from registering the same listener twice.
        viewPager.removeOnPageChangeListener(pageListener);
        viewPager.addOnPageChangeListener(pageListener);
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A new drawable per dot on every call, so no dot shares drawable state with another.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : 0x80FFFFFF);
            getChildAt(i).setBackground(dot);
            getChildAt(i).setSelected(i == position);
        }
    }
}
