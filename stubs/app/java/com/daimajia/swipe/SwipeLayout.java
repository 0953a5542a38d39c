// Stands in for daimajia's SwipeLayout: the last child slides left by a drag to uncover the first child, laid at the right edge.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private VelocityTracker velocity;
    private boolean swipeEnabled = true;
    private boolean clickToClose;
    private boolean dragging;
    private boolean open;
    private float downX, downY, lastX;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener l) {
        listeners.add(l);
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void close() {
        settle(false);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View under = getChildAt(0);
        int r = getWidth() - getPaddingRight();
        under.layout(r - under.getMeasuredWidth(), under.getTop(), r, under.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getChildCount() < 2) {
            return false;
        }
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // An open row with click-to-close takes a tap on its surface for itself.
                return open && clickToClose && ev.getX() < surface().getRight() + surface().getTranslationX();
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getChildCount() < 2) {
            return super.onTouchEvent(ev);
        }
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(ev)) {
                    int max = getChildAt(0).getWidth();
                    offset(Math.max(-max, Math.min(0, surface().getTranslationX() + ev.getX() - lastX)));
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    for (SwipeListener l : listeners) {
                        l.onHandRelease(this, velocity.getXVelocity(), velocity.getYVelocity());
                    }
                    settle(-surface().getTranslationX() > getChildAt(0).getWidth() / 2f);
                    dragging = false;
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (open && clickToClose) {
                        close();
                    } else {
                        performClick();
                    }
                }
                velocity.recycle();
                velocity = null;
                break;
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(ev);
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
            return false;
        }
        dragging = true;
        lastX = ev.getX();
        getParent().requestDisallowInterceptTouchEvent(true);
        for (SwipeListener l : listeners) {
            if (open) {
                l.onStartClose(this);
            } else {
                l.onStartOpen(this);
            }
        }
        return true;
    }

    private void offset(float x) {
        View s = surface();
        s.setTranslationX(x);
        for (SwipeListener l : listeners) {
            l.onUpdate(this, (int) (s.getLeft() + x), s.getTop());
        }
    }

    private void settle(boolean toOpen) {
        if (!dragging && open != toOpen) {
            for (SwipeListener l : listeners) {
                if (toOpen) {
                    l.onStartOpen(this);
                } else {
                    l.onStartClose(this);
                }
            }
        }
        offset(toOpen ? -getChildAt(0).getWidth() : 0);
        open = toOpen;
        for (SwipeListener l : listeners) {
            if (toOpen) {
                l.onOpen(this);
            } else {
                l.onClose(this);
            }
        }
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }
}
