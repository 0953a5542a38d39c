/*
 * Every method resolves its text first, on the calling thread, and hands it to show; all of them
 * need MyApplication.mApplicationContext to be set.
 */
package com.renvinix.znlib.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts on the application context; calls off the main thread are posted to it.
 */
public class MyToast {

  public static void showShort(String text) {
    show(text, Toast.LENGTH_SHORT);
  }

  public static void showShort(int resId) {
    show(MyApplication.mApplicationContext.getString(resId), Toast.LENGTH_SHORT);
  }

  public static void showLong(String text) {
    show(text, Toast.LENGTH_LONG);
  }

  public static void showLong(int resId) {
    show(MyApplication.mApplicationContext.getString(resId), Toast.LENGTH_LONG);
  }

  private static void show(final String text, final int duration) {
    Runnable toast = new Runnable() {
      @Override
      public void run() {
        Toast.makeText(MyApplication.mApplicationContext, text, duration).show();
      }
    };
    // A thread with no Looper has a null myLooper and is posted too, since a Toast must be created
    // on a thread with a Looper.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      toast.run();
    } else {
      // A new Handler bound to the main looper on each call; the toast then shows later, not
      // before this method returns.
      new Handler(Looper.getMainLooper()).post(toast);
    }
  }
}
