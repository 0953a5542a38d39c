/*
 * Base callback for the com.zhy.http.okhttp library that parses each response body as a JSON
 * object and reports the outcome on the main thread. onBefore shows loading through the optional
 * BaseInterface. onError and onResponse then post to a main-looper Handler that hides it and
 * routes the result: head.status 1 passes body to the subclass's onSuccess, while status 0 and
 * JSON errors go to onFail.
 */
package com.prirara.renvinix.callback;

import android.os.Handler;
import android.os.Looper;

import com.renvinix.znlib.base.BaseInterface;
import com.renvinix.znlib.common.MyLogger;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MagicCallback extends Callback<JSONObject> {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    MyLogger logger = MyLogger.getLogger("MagicCallback");
    private BaseInterface baseInterface;

    public MagicCallback() {
    }

    public MagicCallback(BaseInterface baseInterface) {
        this.baseInterface = baseInterface;
    }

    @Override
    public void onBefore(Request request, int id) {
        if (baseInterface != null) {
            baseInterface.showLoading();
        }
    }

    @Override
    public JSONObject parseNetworkResponse(Response response, int id) throws Exception {
        // string() reads the whole response body into memory before parsing.
        return new JSONObject(response.body().string());
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (baseInterface != null) {
                    baseInterface.hideLoading();
                }
                onFail();
            }
        });
    }

    @Override
    public void onResponse(final JSONObject response, int id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (baseInterface != null) {
                    baseInterface.hideLoading();
                }
                // A status other than 0 or 1 calls neither hook. A missing head or status, or a
                // missing body on status 1, raises JSONException and ends in onFail.
                try {
                    // status 0: 失败, 1: 成功
                    if (response.getJSONObject("head").getInt("status") == 0) {
                        onFail();
                    }
                    if (response.getJSONObject("head").getInt("status") == 1) {
                        onSuccess(response.getJSONObject("body"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail();
                }
            }
        });
    }

    public abstract void onSuccess(JSONObject object);

    /**
     * Subclasses override this to react to failures; the default only logs.
     */
    public void onFail() {
        logger.debug("request fail!");
    }
}
