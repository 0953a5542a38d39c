/*
 * getLogger builds a new instance on every call, and debug and error only forward to d and e.
 */
package com.renvinix.znlib.common;

import android.util.Log;

/**
 * Named logger writing to Android's Log under its name.
 */
public class MyLogger {

  private String tag;

  private MyLogger(String tag) {
    this.tag = tag;
  }

  public static MyLogger getLogger(String name) {
    return new MyLogger(name);
  }

  public void d(Object msg) {
    // String.valueOf turns a null message into the text "null".
    Log.d(tag, String.valueOf(msg));
  }

  public void debug(Object msg) {
    d(msg);
  }

  public void e(Object msg) {
    Log.e(tag, String.valueOf(msg));
  }

  public void error(Object msg) {
    e(msg);
  }
}
