/*
 * Sends GET and POST requests through HttpUtil, applies an optional response cache keyed by a hash
 * of URL and parameters, and unwraps responses before calling back into the BaseInterface it was
 * built with. A GET may be answered from MyApplication.mCache, from the network or, for FOREVER,
 * from both. Responses arrive in MyJsonHttpResponseHandler, which toggles the loading indicator
 * and stores them according to the cache policy. successHandler expects a head.status and a body
 * object and routes to onError or onDataBinding, falling back to the raw response when that shape
 * is missing; the class also registers and sends the data-change broadcasts.
 */
package com.renvinix.znlib.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renvinix.znlib.R;
import com.renvinix.znlib.common.HttpUtil;
import com.renvinix.znlib.common.MyApplication;
import com.renvinix.znlib.common.MyLogger;
import com.renvinix.znlib.common.MyToast;
import com.renvinix.znlib.receiver.DataChangeBroadcastReceiver;

import cz.msebera.android.httpclient.Header;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseHelper {

  /**
   * The callback target for loading state, errors, bound data and broadcasts; set once in the
   * constructor.
   */
  private BaseInterface base;
  private MyLogger logger = MyLogger.getLogger("BaseUtils");

  public BaseHelper(BaseInterface baseInterface) {
    base = baseInterface;
  }

  /**
   * 附带不同内容的重载方法 <br/>
   * 发送请求
   */
  public final void requestForGet(String actionUrl, int requestTag,
      RequestParams aparams, final String bodyField, CacheTime cacheTime) {
    // -1 is the default tag; any other negative tag, such as -2, drops the request without any
    // callback.
    if (requestTag < 0 && requestTag != -1)
      return;
    /**
     * 网络请求地址和参数放到一块MD5存储起来
     */
    String cacheKey = urlAndParamsToMd5(actionUrl, aparams);
    // The key is null if hashing failed: NOCACHE ignores it, FOREVER then sends nothing, and SHORT
    // and LONG go to the network.
    switch (cacheTime) {
      case NOCACHE:
        HttpUtil.get(actionUrl, aparams,
            getResponseHandler(requestTag, bodyField, cacheTime));
        break;
      case FOREVER:
        if (cacheKey != null) {
          // FOREVER shows any cached copy at once and still requests a fresh one, so onDataBinding
          // can run twice for one call.
          JSONObject cacheJobj = MyApplication.mCache.getAsJSONObject(cacheKey);
          if (cacheJobj != null) {
            successHandler(cacheJobj, requestTag, bodyField);
          }
          HttpUtil.get(actionUrl, aparams,
              getResponseHandler(requestTag, bodyField, cacheTime));
        }
        break;
      case LONG:
      case SHORT:
        // SHORT and LONG use a stored copy instead of the network; only a cache miss sends the
        // request.
        if (cacheKey != null
            && MyApplication.mCache.getAsJSONObject(cacheKey) != null) {
          successHandler(MyApplication.mCache.getAsJSONObject(cacheKey),
              requestTag, bodyField);
        } else {
          HttpUtil.get(actionUrl, aparams,
              getResponseHandler(requestTag, bodyField, cacheTime));
        }
        break;
    }
  }


  /**
   * 必须重写的重载方法 <br/>
   * 发送请求
   *
   * @param actionUrl 服务器接口
   * @param param 请求参数
   * @param requestTag
   * @param bodyField
   */
  public void requestForPost(final String actionUrl, RequestParams param,
      int requestTag, final String bodyField) {

    /**
     * 默认不加密
     */
    requestForPost(actionUrl, param, requestTag, bodyField, false);
  }

  /**
   * 非必须重写的方法 <br/>
   * 发送请求
   *
   * @param actionUrl 服务器接口
   * @param param 请求参数
   * @param bodyField
   * @param isHaveSen 指定是否加密
   */
  public void requestForPost(final String actionUrl, RequestParams param,
      int requestTag, final String bodyField, boolean isHaveSen) {

    if (requestTag < 0 && requestTag != -1) {
      return;
    }
    // The two-argument handler fixes NOCACHE, so POST responses are never stored.
    HttpUtil.post(actionUrl, param,
        getResponseHandler(requestTag, bodyField), isHaveSen);

  }

  /**
   * 注册广播
   *
   * @param context
   * @return
   */
  public DataChangeBroadcastReceiver regeditBroadcastReceiver(
      Context context) {

    DataChangeBroadcastReceiver receiver = new DataChangeBroadcastReceiver();

    // The listener forwards each broadcast's tag and bundle to base.dataChangeHander.
    receiver
        .setOnDataChangeListener(new DataChangeBroadcastReceiver.OnDataChangeListener() {

          @Override
          public void onDataChange(int tag, Bundle bundle) {
            base.dataChangeHander(tag, bundle);
          }
        });
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.renvinix.datachange.broadcast.BroadcastAction");
    // RECEIVER_NOT_EXPORTED stops other apps from delivering this action; the caller owns the
    // returned receiver and must unregister it.
    ContextCompat.registerReceiver(context, receiver, filter,
        ContextCompat.RECEIVER_NOT_EXPORTED);
    return receiver;
  }


  /**
   * 发送数据变更广播
   *
   * @param tag
   * @param bundle
   */
  public void sendDataChangeBroadcast(int tag, Bundle bundle, Context context) {
    Intent intent = new Intent();
    intent.setAction("com.renvinix.datachange.broadcast.BroadcastAction");
    // A null bundle is replaced; a bundle that is passed in is modified in place by adding the tag
    // under the key "tag".
    if (bundle == null) {
      bundle = new Bundle();
    }
    bundle.putInt("tag", tag);
    intent.putExtras(bundle);
    context.sendBroadcast(intent);
  }


  private MyJsonHttpResponseHandler getResponseHandler(int requestTag,
      final String bodyField) {
    return new MyJsonHttpResponseHandler(requestTag, bodyField,
        CacheTime.NOCACHE);
  }

  /**
   * 缓存逻辑
   *
   * @param requestTag
   * @param bodyField
   * @param cacheTime
   * @return
   */
  private MyJsonHttpResponseHandler getResponseHandler(int requestTag,
      String bodyField, CacheTime cacheTime) {
    return new MyJsonHttpResponseHandler(requestTag, bodyField, cacheTime);
  }

  /**
   * 继承JsonHttpResponseHandler
   */
  private class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {
    private int requestTag;
    private String bodyField;
    private CacheTime cacheTime;

    public MyJsonHttpResponseHandler(int requestTag, String bodyField,
        CacheTime cacheTime) {
      this.requestTag = requestTag;
      this.bodyField = bodyField;
      this.cacheTime = cacheTime;
    }

    /**
     * Both failure paths hide the loading indicator that onStart showed; only this string overload
     * also calls the library's default handling.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers,
        String responseString, Throwable throwable) {
      base.hideLoading();
      super.onFailure(statusCode, headers, responseString, throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
        JSONObject errorResponse) {
      base.hideLoading();
    }

    @Override
    public void onStart() {
      super.onStart();
      base.showLoading();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,
        JSONObject response) {
      // The callbacks run before the cache write.
      successHandler(response, requestTag, bodyField);
      String actionUrl = getRequestURI().toString();
      // The store key hashes the request URI with no separate parameters.
      String cacheKey = urlAndParamsToMd5(actionUrl, null);

      switch (cacheTime) {
        case FOREVER:
          MyApplication.mCache.put(cacheKey, response);
          break;
        case SHORT:
        case LONG:
          // SHORT and LONG store a response only when no entry exists yet, passing 180 or 300 from
          // cacheTime.value() as the lifetime; FOREVER overwrites the entry every time.
          if (MyApplication.mCache.getAsJSONObject(cacheKey) == null) {
            MyApplication.mCache.put(cacheKey, response, cacheTime.value());
          }
          break;
      }
    }

  }


  private void successHandler(JSONObject response, int requestTag,
      String bodyField) {
    // Hides loading first, including for cached responses delivered without any request.
    base.hideLoading();
    JSONObject jobjOfBody;
    int status;
    try {
      // Expects {"head":{"status":n},"body":{...}}; a missing head, status or body throws and
      // moves on to the catch below.
      status = response.getJSONObject("head").getInt("status");
      jobjOfBody = response.getJSONObject("body");
      if (status == 0) {
        int errCode = jobjOfBody.getInt("errCode");
        String errMsg = jobjOfBody.getString("errMessage");
        // errCode 403 ends silently, with no toast and no onError.
        if (errCode == 403) {
          return;
        }
        MyToast.showShort(errMsg);
        base.onError(jobjOfBody);
      } else if (status == 1) {
        // With a bodyField, only that member is passed on, through the JSONObject or JSONArray
        // overload, and any other type is ignored; a status other than 0 or 1 calls nothing.
        if (bodyField != null) {
          Object object = jobjOfBody.get(bodyField);
          if (object instanceof JSONObject) {
            base.onDataBinding(jobjOfBody.getJSONObject(bodyField),
                requestTag);
          } else if (object instanceof JSONArray) {
            base.onDataBinding(jobjOfBody.getJSONArray(bodyField), requestTag);
          }
        } else {
          base.onDataBinding(jobjOfBody, requestTag);
        }
      }

    } catch (JSONException e) {
      // Also reached when an onDataBinding call above throws JSONException. The response is then
      // treated as unwrapped and bodyField is looked up at its top level, so binding can run
      // again.
      if (bodyField != null) {
        try {
          Object object = response.get(bodyField);
          if (object instanceof JSONObject) {
            base.onDataBinding(response.getJSONObject(bodyField),
                requestTag);
          } else if (object instanceof JSONArray) {
            base.onDataBinding(response.getJSONArray(bodyField),
                requestTag);
          }
        } catch (JSONException e1) {
          // Shows a toast only; onError is not called.
          MyToast.showShort(R.string.net_exception_mes);
        }
      } else {
        try {
          base.onDataBinding(response, requestTag);
        } catch (JSONException e1) {
          MyToast.showShort(R.string.net_exception_mes);
        }

      }

    }
  }

  /**
   * 将url和参数转换为一个MD5字符串
   *
   * @param url
   * @param params
   * @return
   */
  private String urlAndParamsToMd5(String url, RequestParams params) {
    /**
     * 链接拼接参数组成唯一keyTag
     */
    String urls = HttpUtil.getAbsoluteUrl(url);
    // Parameters are appended as a query string, so the same URL with different parameters gets a
    // different key.
    String paramsUrl = params == null ? "" : "?" + params.toString();
    String Md5String = null;
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      /**
       * md5加密使缓存key更短
       */
      byte[] byteUrl = md5.digest((urls + paramsUrl).getBytes("UTF-8"));
      // MD5 gives 16 bytes, which Base64 encodes as 24 characters; the DEFAULT flag also appends a
      // newline.
      Md5String = new String(Base64.encode(byteUrl, Base64.DEFAULT), "UTF-8");
    } catch (Exception e) {
    }
    // Returns null if hashing or encoding threw.
    return Md5String;
  }

  public enum CacheTime {
    /**
     * Only the SHORT and LONG values reach the cache as lifetimes in this class; NOCACHE and
     * FOREVER are told apart by constant, not by value.
     */
    NOCACHE(-2), FOREVER(-1), SHORT(3 * 60), LONG(5 * 60);
    private int value;

    private CacheTime(int value) {
      this.value = value;
    }

    /**
     * 获取值
     *
     * @return 当前的值
     */
    public int value() {
      return value;
    }
  }
}
