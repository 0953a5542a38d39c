/*
 * Two static string helpers: a check that treats null and "" alike as empty, and a random UUID
 * string with its dashes removed.
 */
package com.renvinix.znlib.common;

import java.util.UUID;

public class StringUtil {

  public static boolean isNotNullString(String s) {
    return s != null && s.length() > 0;
  }

  public static String getUUID() {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
