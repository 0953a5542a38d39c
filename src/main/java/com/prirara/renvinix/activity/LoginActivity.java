/*
 * Logs in as a guest: the device id is used as the open id, and the guest button posts it with
 * open type "1" to the open-login URL. On success the response's first_login flag and user object
 * are parsed, the locally held sex, country and city are applied to the user, and both values are
 * saved to preferences. The user is then forwarded to AdPageActivity and this screen closes after
 * a delay.
 */
package com.prirara.renvinix.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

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

/**
 * Describe:第三方登陆
 */
public class LoginActivity extends BaseMagicActivity {

    private MyLogger logger = MyLogger.getLogger(LoginActivity.class.getSimpleName());

    /**
     * These profile fields start empty and nothing in this screen assigns them, so the values
     * copied into the user are empty strings.
     */
    private String openId = "";
    private String openType = "";
    private String nickName = "";
    private String headerUrl = "";
    private String sex = "";
    private String country = "";
    private String city = "";

    private Button guestMode;


    private String localeStr;
    private static final int RC_SIGN_IN = 9001;

    private Button weixinLoginBtn;
    private Button qqLoginBtn;
    private Button emailLoginBtn;
    private Button facebookLoginBtn;


    @Override
    public void initTitleBar() {

    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_login);
        guestMode = (Button) findViewById(R.id.guest_mode);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

        // The device id is read once here and reused for every guest tap; it is also logged at
        // error level.
        openId = DeviceIdUtil.getDeviceId(this);
        Log.e("initEvent: ", openId);

        guestMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest login sends open_type "1".
                openType = "1";
                goLogin(openId);
            }
        });
    }

    /**
     * 登录
     *
     * @param uid           openId
     */
    private void goLogin(String uid) {

        // Sends a form POST; MagicCallback receives the response and hands the parsed JSON object
        // to onSuccess.
        OkHttpUtils
                .post()
                .url(RequestURL.LOGIN_OPEN_URL)
                .addParams("open_id", uid)
                .addParams("open_type", openType)
                .build()
                .execute(new MagicCallback(this) {
                    @Override
                    public void onSuccess(JSONObject object) {
                        logger.debug(object);
                        try {
                            // getString and getJSONObject throw JSONException when a key is
                            // missing; it is caught below, so nothing is saved and no navigation
                            // happens.
                            String first_login = object.getString("first_login");

                            JSONObject youjiaObject = object.getJSONObject("user");

                            Gson gson = new Gson();
                            // Gson maps the "user" object onto User by field name.
                            User user = gson.fromJson(youjiaObject.toString(), User.class);

                            if (user != null) {
                                user.setSex(sex);
                                user.setCountry(country);
                                user.setCity(city);

                                // Both values are stored before navigating, so the next screen can
                                // read them.
                                PreferenceUtils.setPrefString(GlobalVariable.PREFERENCE_FIRST_LOGIN, first_login);
                                PreferenceUtils.setSerializable("userInfo", user);

                                // The next screen is opened first, and this one closes after a
                                // delay.
                                forward(AdPageActivity.class);
                                finishDelay();
                            }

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
                });
    }

}
