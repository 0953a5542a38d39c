/*
 * Subclasses supply swipeRightHandler, and a GestureDetector given this listener calls onFling.
 */
package com.renvinix.znlib.base;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A mostly horizontal left-to-right fling of at least 100 px calls swipeRightHandler.
 */
public abstract class SwipeBackGestureListener extends GestureDetector.SimpleOnGestureListener {

  public abstract void swipeRightHandler();

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // The framework may pass a null start event, and then no distance can be measured.
    if (e1 == null) {
      return false;
    }
    float dx = e2.getX() - e1.getX();
    // Example: a move of 150 px right and 80 px up passes both tests; the velocity is not used.
    if (dx > 100 && dx > Math.abs(e2.getY() - e1.getY())) {
      swipeRightHandler();
      return true;
    }
    return false;
  }
}
