/*
 * Contract only, with no behaviour of its own: when the init hooks run, how requests are sent and
 * when results and data changes arrive are all set by the implementing classes.
 */
package com.renvinix.znlib.base;

import android.os.Bundle;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the base activity, fragment and BaseHelper share: the init hooks, navigation, requests and
 * their results, loading state and data-change broadcasts.
 */
public interface BaseInterface {

  void initView();

  void initData();

  void initTitleBar();

  void initEvent();

  void forward(Class<?> cls);

  void forward(Class<?> cls, Bundle bundle);

  void forward(Class<?> cls, Bundle bundle, int flags);

  void backforward(Class<?> cls);

  /**
   * The GET overloads add, one at a time, a request tag, RequestParams and a BaseHelper.CacheTime
   * to the url and bodyField that every form takes.
   */
  void requestForGet(String url, String bodyField);

  void requestForGet(String url, RequestParams params, String bodyField);

  void requestForGet(String url, int requestTag, String bodyField);

  void requestForGet(String url, int requestTag, RequestParams params, String bodyField);

  void requestForGet(String url, int requestTag, RequestParams params, String bodyField,
      BaseHelper.CacheTime cacheTime);

  /**
   * The POST overloads add a request tag and the isHaveSen flag, which HttpUtil.post also accepts.
   */
  void requestForPost(String url, RequestParams params, String bodyField);

  void requestForPost(String url, RequestParams params, int requestTag, String bodyField);

  void requestForPost(String url, RequestParams params, int requestTag, String bodyField,
      boolean isHaveSen);

  void showLoading();

  void hideLoading();

  void onError(JSONObject jobj);

  /**
   * Two result overloads, one for a JSONObject and one for a JSONArray, each with the int
   * requestTag that the request methods also take; both may throw JSONException.
   */
  void onDataBinding(JSONObject jobj, int requestTag) throws JSONException;

  void onDataBinding(JSONArray jarr, int requestTag) throws JSONException;

  /**
   * The handler and the sender of a data change share an int tag and a Bundle.
   */
  void dataChangeHander(int tag, Bundle bundle);

  void sendDataChangeBroadcast(int tag, Bundle bundle);
}
