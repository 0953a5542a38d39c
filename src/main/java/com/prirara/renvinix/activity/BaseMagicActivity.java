/*
 * Shared base for the app's screens. It implements BaseActivity's loading hooks with one lazily
 * created LoaddingDialog, leaves the data-binding, error and click callbacks empty, and adds two
 * helpers. finishDelay closes the activity 300 ms later. The whiteData overloads send bytes
 * through BleHepler on AppApplication's exec1 runnable, then use cmdHandler to hide the dialog and
 * call Callback.success after a fixed wait.
 */
package com.prirara.renvinix.activity;

import android.os.Handler;
import android.view.View;

import com.prirara.renvinix.application.AppApplication;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.dialog.LoaddingDialog;
import com.renvinix.znlib.base.BaseActivity;
import com.renvinix.znlib.common.MyLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMagicActivity extends BaseActivity {

    private MyLogger logger = MyLogger.getLogger("BaseMagicActivity");
    private LoaddingDialog cpd;
    private String tipMessage;

    /**
     * Created together with the activity, so its posted runnables run on that thread rather than
     * on the exec1 worker that posts them; this is how whiteData gets back to touch the dialog.
     */
    private Handler cmdHandler = new Handler();

    @Override
    public void showLoading() {
        // The dialog is created on first use and reused, and the isShowing check keeps repeated
        // calls from showing it twice.
        if (cpd == null) {
            cpd = new LoaddingDialog(this);
        }
        if (!cpd.isShowing()) {
            cpd.show();
        }
    }

    @Override
    public void hideLoading() {
        if (cpd != null && cpd.isShowing()) {
            cpd.dismiss();
        }
    }

    @Override
    public void initView() {

    }

    @Override
    public void onDataBinding(JSONObject jsonData, int requestTag) throws JSONException {

    }

    @Override
    public void onDataBinding(JSONArray jsonData, int requestTag) throws JSONException {

    }

    @Override
    public void onError(JSONObject jsonData) {

    }

    @Override
    public void onClick(View v) {

    }

    protected void finishDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    /**
     * Each packet is written in order with a 500 ms pause after it, then success waits another 800
     * ms per packet; for 3 packets that is about 1.5 s of writes followed by a 2.4 s delay. With a
     * null call the bytes are sent without the dialog being shown or hidden.
     */
    public void whiteData(final List<byte[]> datas, final Callback call) {
        if (call != null) {
            showLoading();
        }
        AppApplication.getInstance().exec1(new Runnable() {
            @Override
            public void run() {
                for (byte[] data : datas) {
                    BleHepler.getSelf().writeData(data);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (call != null) {
                    cmdHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            call.success();
                        }
                    }, 800 * datas.size());
                }
            }
        });

    }

    /**
     * A single write with no pause; success follows 500 ms after writeData returns.
     */
    public void whiteData(final byte[] data, final Callback call) {
        if (call != null) {
            showLoading();
        }
        AppApplication.getInstance().exec1(new Runnable() {
            @Override
            public void run() {
                BleHepler.getSelf().writeData(data);
                if (call != null) {
                    cmdHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            call.success();
                        }
                    }, 500);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public interface Callback {
        void success();
    }
}
