/*
 * Depends on MyApplication.mApplicationContext, so it works only after the application's onCreate
 * has run.
 */
package com.renvinix.znlib.common;

import android.content.Context;

import java.io.File;

public class FileUtils {

  /**
   * The app's own external files folder (no permission needed), or its internal one without
   * external storage.
   */
  public static String getAbsoluteStoragePath() {
    Context context = MyApplication.mApplicationContext;
    File dir = context.getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage is not available.
    return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
  }
}
