/*
 * Static list shared process-wide; an added activity stays referenced until remove is called with
 * it, and adding the same one twice keeps two entries.
 */
package com.renvinix.znlib.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities now alive, in creation order.
 */
public class ActivityStackControlUtil {

  private static List<Activity> activities = new ArrayList<>();

  public static void add(Activity activity) {
    activities.add(activity);
  }

  public static void remove(Activity activity) {
    activities.remove(activity);
  }
}
