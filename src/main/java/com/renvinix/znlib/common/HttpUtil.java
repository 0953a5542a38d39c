/*
 * Every request goes through one static AsyncHttpClient, so its settings and connections are
 * shared by all callers; results arrive only through the handler passed in.
 */
package com.renvinix.znlib.common;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Shared async-http client. Callers pass full URLs (the app's RequestURL constants).
 */
public class HttpUtil {

  private static AsyncHttpClient client = new AsyncHttpClient();

  public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
    // For GET the params are sent in the query string.
    client.get(getAbsoluteUrl(url), params, handler);
  }

  /**
   * isHaveSen (encrypt the parameters) is accepted but no scheme is known, so params go as given.
   */
  public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler,
      boolean isHaveSen) {
    client.post(getAbsoluteUrl(url), params, handler);
  }

  /**
   * Returns the url unchanged; both get and post pass through it.
   */
  public static String getAbsoluteUrl(String url) {
    return url;
  }
}
