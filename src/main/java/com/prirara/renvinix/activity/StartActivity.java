/*
 * Splash screen that decides where the app goes after a two-second delay. On a first run with a
 * Chinese system language, the privacy dialog must be agreed before the delayed GO_HOME message is
 * posted; in every other case it is posted at once. GO_HOME looks for a stored User. With a
 * positive uid, the token is checked on the server and a success moves on to DataStartedActivity.
 * With no user, or on a failed check, goLogin logs in with a device id, and it moves on to
 * DataStartedActivity whether that login succeeds or fails.
 */
package com.prirara.renvinix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.prirara.renvinix.R;
import com.prirara.renvinix.callback.MagicCallback;
import com.prirara.renvinix.cons.RequestURL;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.utils.DeviceIdUtil;
import com.prirara.renvinix.utils.GlobalVariable;
import com.prirara.renvinix.utils.PreferenceUtils;
import com.renvinix.znlib.common.MyLogger;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseMagicActivity {
    /**
     * Delay in milliseconds before GO_HOME is handled.
     */
    private static final long SPLASH_DELAY_MILLIS = 2000;

    private static final int GO_HOME = 1000;

    /**
     * Built with the current thread's looper, so GO_HOME is handled on the main thread. Returning
     * false means the handler's own handleMessage also runs afterwards.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case GO_HOME:

                    User user = (User) PreferenceUtils.getSerializable("userInfo");

                    // A missing user, or a uid of 0 or below, counts as not logged in.
                    if (user != null && user.getUid() > 0) {
                        // 已登录时先校验登录状态
                        OkHttpUtils.post().url(RequestURL.CHECK_TOKEN_URL)
                                .addParams("uid", "" + user.getUid())
                                .build().execute(new MagicCallback(StartActivity.this) {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                forward(DataStartedActivity.class);
                                finishDelay();
                            }

                            @Override
                            public void onFail() {
                                super.onFail();
                                goLogin();
                            }
                        });

                    } else {
                        goLogin();
                    }
                    break;
            }
            return false;
        }

    });

    /**
     * Default profile values applied to the user returned by goLogin.
     */
    private String nickName = "";
    private String headerUrl = "";
    private String sex = "";
    private String country = "";
    private String city = "";

    @Override
    public void initView() {
        setContentView(R.layout.activity_start);
    }

    @Override
    public void initData() {
        String systemLanguage = getResources().getConfiguration().locale.getLanguage();

        // The flag turns true only on agree, so a user who taps exit sees the dialog again on the
        // next start. Other languages skip the dialog and never set the flag.
        if (!PreferenceUtils.getPrefBoolean("isfirst", false) && systemLanguage.equals("zh")) {
            SecretDialog secretDialog = new SecretDialog(this, R.style.customdialog);
            secretDialog.setOnSecretClickListener(new SecretDialog.OnSecretClickListener() {
                @Override
                public void onAgreeClick() {
                    PreferenceUtils.setPrefBoolean("isfirst", true);
                    mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
                }

                @Override
                public void onExitClick() {
                    // Finishing without posting GO_HOME means no navigation happens at all on this
                    // path.
                    PreferenceUtils.setPrefBoolean("isfirst", false);
                    finish();
                }
            });
            secretDialog.show();
        } else {
            mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
        }
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initTitleBar() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void dataChangeHander(int actionId, Bundle bundle) {
        super.dataChangeHander(actionId, bundle);

    }

    private MyLogger logger = MyLogger.getLogger("LoginActivity");

    private void goLogin() {
        // Logs in with the device id as open_id and open_type 1. The response must hold
        // first_login and a user object.
        OkHttpUtils.post().url(RequestURL.LOGIN_OPEN_URL)
                .addParams("open_id", DeviceIdUtil.getDeviceId2(StartActivity.this))
                .addParams("open_type", "1").build().execute(new MagicCallback(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                logger.debug(jsonObject);
                try {
                    String firstLogin = jsonObject.getString("first_login");
                    JSONObject userInfo = jsonObject.getJSONObject("user");
                    Gson gson = new Gson();
                    User user = gson.fromJson(userInfo.toString(), User.class);
                    if (user != null) {
                        user.setSex(sex);
                        user.setCountry(country);
                        user.setCity(city);
                        // Both values are stored before forwarding, so the next screen and the
                        // next start can read the user and the first-login flag.
                        PreferenceUtils.setPrefString(GlobalVariable.PREFERENCE_FIRST_LOGIN, firstLogin);
                        PreferenceUtils.setSerializable("userInfo", user);
                        forward(DataStartedActivity.class);
                        finishDelay();
                    }
                    // 没有头像或昵称时使用默认值
                    if (TextUtils.isEmpty(user.getHeader())) {
                        user.setHeader(headerUrl);
                    }
                    if (TextUtils.isEmpty(user.getNickname())) {
                        user.setNickname(nickName);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                forward(DataStartedActivity.class);
                finishDelay();
            }
        });
    }

}
