/*
 * Reads display metrics through MyApplication.mApplicationContext, so it works only after the
 * application's onCreate has run.
 */
package com.renvinix.znlib.common;

import android.util.DisplayMetrics;

public class DisplayUtil {

  public static int dip2px(float dp) {
    // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
    // 0.5 = 5.
    return (int) (dp * metrics().density + 0.5f);
  }

  public static int getScreenWidth() {
    return metrics().widthPixels;
  }

  public static int getScreenHeight() {
    return metrics().heightPixels;
  }

  private static DisplayMetrics metrics() {
    return MyApplication.mApplicationContext.getResources().getDisplayMetrics();
  }
}
