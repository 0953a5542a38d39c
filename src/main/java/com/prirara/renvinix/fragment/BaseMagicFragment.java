/*
 * Gives BaseFragment's hooks empty defaults and adds a lazily created loading dialog, plus helpers
 * that write byte commands over BLE. The write helpers hand their writes to AppApplication's
 * exec1, pausing between commands in the list forms. Then they post the callback to cmdHandler
 * after a delay, hiding any loading dialog they showed unless the caller asks to keep it.
 */
package com.prirara.renvinix.fragment;

import android.os.Handler;
import android.view.View;

import com.prirara.renvinix.application.AppApplication;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.dialog.LoaddingDialog;
import com.renvinix.znlib.base.BaseFragment;
import com.renvinix.znlib.common.MyLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMagicFragment extends BaseFragment {
    MyLogger logger = MyLogger.getLogger("BaseHsFragment");
    /**
     * Created on first use by showLoading or setLoadingText and reused afterwards; the isShowing
     * checks keep show and dismiss from repeating.
     */
    private LoaddingDialog cpd;

    @Override
    protected View initFragmentView() {
        return null;
    }

    @Override
    public void onDataBinding(JSONObject object, int what) throws JSONException {

    }

    @Override
    public void onDataBinding(JSONArray object, int what) throws JSONException {

    }

    @Override
    public void initTitleBar() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void onError(JSONObject jsonObject) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void showLoading() {
        if (cpd == null) {
            cpd = new LoaddingDialog(getContext());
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

    /**
     * Shows the loading dialog if needed before setting the text, so calling this alone both opens
     * the dialog and fills its lines.
     */
    public void setLoadingText(String message1, String message2) {
        if (cpd == null) {
            cpd = new LoaddingDialog(getContext());
        }
        if (!cpd.isShowing()) {
            cpd.show();
        }
        if (cpd != null && cpd.isShowing()) {
            cpd.setLoadingText(message1, message2);
        }
    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment; the posted callbacks
     * touch the loading dialog, so that must be the UI thread.
     */
    private Handler cmdHandler = new Handler();

    public interface Callback {
        public void success();
    }

    /**
     * Loading is shown only when a callback is given, and isHideLoading false leaves it up for the
     * caller to close. With three commands the task writes for about 600 ms, sleeping 200 ms after
     * each, then posts the callback 1200 ms (3 × 400) later; an empty list posts it with no delay.
     */
    public void whiteData(final List<byte[]> values, final Callback callback, final boolean isHideLoading) {
        if (callback != null) {
            showLoading();
        }
        AppApplication.getInstance().exec1(new Runnable() {
            @Override
            public void run() {
                for (byte[] value : values) {
                    BleHepler.getSelf().writeData(value);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
                if (callback != null) {
                    cmdHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isHideLoading) {
                                hideLoading();
                            }
                            callback.success();
                        }
                    }, values.size() * 400);
                }
            }
        });
    }

    /**
     * Same flow with no loading dialog and wider spacing: 500 ms between writes and a callback
     * delay of 800 ms per command.
     */
    public void whiteDataWithoutLoading(final List<byte[]> values, final Callback callback) {
        AppApplication.getInstance().exec1(new Runnable() {
            @Override
            public void run() {
                for (byte[] value : values) {
                    BleHepler.getSelf().writeData(value);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (callback != null) {
                    cmdHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.success();
                        }
                    }, values.size() * 800);
                }
            }
        });
    }

    public void whiteData(final List<byte[]> values, final Callback callback) {
        whiteData(values, callback, true);
    }

    /**
     * A single command is written with no sleep; the callback follows 500 ms later, with the
     * loading dialog hidden.
     */
    public void whiteData(final byte[] value, final Callback callback) {
        if (callback != null) {
            showLoading();
        }
        AppApplication.getInstance().exec1(new Runnable() {
            @Override
            public void run() {
                BleHepler.getSelf().writeData(value);
                if (callback != null) {
                    cmdHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            callback.success();
                        }
                    }, 500);
                }
            }
        });

    }

    /**
     * After the writes, one readData call is issued; the callback is posted 800 ms per command
     * later, so two commands give 1600 ms.
     */
    public void whiteDataAndRead(final List<byte[]> values, final Callback callback) {
        if (callback != null) {
            showLoading();
        }
        AppApplication.getInstance().exec1(new Runnable() {
            @Override
            public void run() {
                for (byte[] value : values) {
                    BleHepler.getSelf().writeData(value);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                BleHepler.getSelf().readData();
                if (callback != null) {
                    cmdHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            callback.success();
                        }
                    }, values.size() * 800);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
