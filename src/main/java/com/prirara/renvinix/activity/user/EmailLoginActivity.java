/*
 * Logs a user in with an email address and a code mailed to it. The send button and the login
 * button each run field checks first, and those checks also store the trimmed field text into the
 * email and verftCode fields that the request methods then use. Each request is a POST through
 * OkHttpUtils whose result comes back to a MagicCallback. On a successful login the user record
 * and first-login flag go into preferences, and the screen moves to the ad page.
 */
package com.prirara.renvinix.activity.user;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.AdPageActivity;
import com.prirara.renvinix.activity.BaseMagicActivity;
import com.prirara.renvinix.callback.MagicCallback;
import com.prirara.renvinix.cons.RequestURL;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.utils.GlobalVariable;
import com.prirara.renvinix.utils.PreferenceUtils;
import com.renvinix.znlib.widget.TitleView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginActivity extends BaseMagicActivity {
    /**
     * Set in initData; every Toast in this class uses it, so it must be assigned before any click
     * handler runs.
     */
    Context mContext;
    private TitleView mTitleview;
    //账号
    private EditText account_edt;
    //验证码
    private EditText verify_code_edt;
    //发送验证码
    private Button send_verify_code_btn;
    //邮箱登录
    private Button login_btn;
    //邮箱
    String email;
    //验证码
    String verftCode;

    @Override
    public void initTitleBar() {
        setLeftButtonDefaultClick();
        mTitleview.setTitle(R.string.email_login);
    }

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.activity_email_login);
        mTitleview = (TitleView) findViewById(R.id.title);
        //账号
        account_edt = (EditText) findViewById(R.id.email_account_edt);
        //验证码
        verify_code_edt = (EditText) findViewById(R.id.email_verify_code_edt);
        //发送验证码
        send_verify_code_btn = (Button) findViewById(R.id.send_veify_code_btn);
        //邮箱登录
        login_btn = (Button) findViewById(R.id.email_login);
    }

    @Override
    public void initData() {
        // The click handlers and network callbacks show toasts through mContext, so this must run
        // before initEvent wires them.
        mContext = this;
    }

    @Override
    public void initEvent() {
        send_verify_code_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEmailValid already shows its own toast on failure, so the handler only has to
                // return.
                if (!isEmailValid()) {
                    return;
                }
                sendVeifyCode(email);
            }
        });
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short-circuit order matters: the code field is read and checked only after the
                // email passes. A bad email and an empty code together produce just the email
                // toast.
                if (!isEmailValid() || !isVerifyCodeFilled()) {
                    return;
                }
                emailLogin(email, verftCode);
            }
        });

    }

    /**
     * 邮箱已填写且格式正确时返回true
     */
    private boolean isEmailValid() {
        // Side effect: this refreshes the shared email field that the click handlers pass on to
        // the request methods.
        email = account_edt.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(mContext, getString(R.string.input_email_first_tip), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // Format errors are reported inside isEmail, so no second toast is shown here.
            return isEmail(email);
        }
    }

    /**
     * 验证码已填写时返回true
     */
    private boolean isVerifyCodeFilled() {
        verftCode = verify_code_edt.getText().toString().trim();
        if (TextUtils.isEmpty(verftCode)) {
            Toast.makeText(mContext, getString(R.string.input_verification_code_first_tip), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 获取验证码
     *
     * @param email
     */
    private void sendVeifyCode(String email) {
        // The address is sent as to_mail; success or failure only produces a toast, and no local
        // state changes.
        OkHttpUtils.post().url(RequestURL.SEND_VERFY_CODE_URL)
                .addParams("to_mail", email)
                .build().execute(new MagicCallback(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Toast.makeText(mContext, getString(R.string.send_verification_code_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail() {
                Toast.makeText(mContext, getString(R.string.send_verification_code_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 邮箱登录
     *
     * @param email
     * @param code
     */
    private void emailLogin(String email, String code) {
        // The email goes in as open_id with a fixed open_type and the typed code. The same login
        // endpoint appears to take other kinds of identity.
        OkHttpUtils.post().url(RequestURL.LOGIN_OPEN_URL)
                .addParams("open_id", email)
                .addParams("open_type", "5")
                .addParams("code", code)
                .build().execute(new MagicCallback(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // getString and getJSONObject throw JSONException when a key is missing, which
                    // skips all saving and navigation below and leaves the user on this screen.
                    String firstLogin = jsonObject.getString("first_login");
                    JSONObject object = jsonObject.getJSONObject("user");
                    User user = new Gson().fromJson(object.toString(), User.class);
                    if (user != null) {
                        // The first-login flag is saved before the user object, and both are
                        // written before leaving the screen, so the next activity can read them.
                        PreferenceUtils.setPrefString(GlobalVariable.PREFERENCE_FIRST_LOGIN, firstLogin);
                        //保存登陆成功的用户基本信息
                        PreferenceUtils.setSerializable("userInfo", user);
                        //登陆成功后跳转到广告页
                        forward(AdPageActivity.class);
                        // The activity is finished only after forward has been called, so the back
                        // stack does not return to this login screen.
                        finishDelay();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 判断是否是邮箱
     *
     * @param email
     */
    public boolean isEmail(String email) {
        String regex = "^[A-Za-z0-9]([\\w\\._]*[a-zA-Z0-9])?@([A-Za-z0-9-_]+\\.)+[A-Za-z]{2,}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        boolean isMatch = m.matches();
        // The matches() call requires the whole string to fit, not just a part of it.
        if (!isMatch) {
            Toast.makeText(this, getString(R.string.input_correct_email_tip), Toast.LENGTH_SHORT).show();
        }
        return isMatch;
    }
}
