/*
 * Edits a single text field of the stored user, chosen by the EDIT_USER_TYPE value that
 * BaseUserActivity puts in the Bundle. initData sets the title, hint, input type and prefilled
 * text for that field and records the POST parameter name. On save, initEvent rejects empty input
 * and then calls editUser, which posts the uid and the new value. On success it stores the
 * returned user, broadcasts UPDATE_USER so the profile screen reloads, and finishes. For
 * nicknames, nameTextWatcher caps the length while the user types.
 */
package com.prirara.renvinix.activity.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.BaseMagicActivity;
import com.prirara.renvinix.callback.MagicCallback;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.cons.RequestURL;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.utils.AppUtils;
import com.prirara.renvinix.utils.PreferenceUtils;
import com.renvinix.znlib.common.MyToast;
import com.zhy.http.okhttp.OkHttpUtils;

import cz.msebera.android.httpclient.util.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑用户信息
 */
public class EditUserChildActivity extends BaseMagicActivity {
    private TextView userInfoTv; //标题
    private EditText userInfoInputEt;
    private Button userEditBtn; //保存
    private User mUser;
    /**
     * userType selects the screen mode; paramsType is the POST field name, and every branch sets
     * it to the same constant.
     */
    private String userType;  //编辑用户类型
    private String paramsType;
    /**
     * Stays 0 until a branch of initData sets it; the fallback toast in initEvent shows it.
     */
    private int hintStrRid = 0;


    @Override
    public void initTitleBar() {
        //标题
        setLeftButtonDefaultClick();
    }


    @Override
    public void initView() {
        setContentView(R.layout.activity_edit_user_child);
        userInfoTv = (TextView) findViewById(R.id.edit_user_info_tv);
        userInfoInputEt = (EditText) findViewById(R.id.edit_user_info_input_et);
        userEditBtn = (Button) findViewById(R.id.edit_user_btn);
    }

    @Override
    public void initData() {
        // The launching intent must carry EDIT_USER_TYPE, because a switch on a null string
        // throws. An unknown value matches no branch and leaves paramsType and the hint unset.
        Bundle bundle = getIntent().getExtras();
        userType = bundle.getString(BaseUserActivity.EDIT_USER_TYPE);
        // A stored user is required, since every branch dereferences mUser.
        mUser = (User) PreferenceUtils.getSerializable("userInfo");
        // Holds the prefilled text so the cursor can be placed after it; it stays "" when nothing
        // is prefilled, which puts the cursor at 0.
        String str = "";
        switch (userType) {
            case BaseUserActivity.EDIT_USER_NICKNAME:
                // Only nickname mode gets the watcher. It is added before setText, so a prefilled
                // nickname is length-checked as well.
                userInfoInputEt.addTextChangedListener(nameTextWatcher);
                userInfoTv.setText(R.string.activity_user_info_nickname);
                hintStrRid = R.string.activity_user_info_nickname_hint;
                paramsType = BaseUserActivity.EDIT_USER_NICKNAME;
                userInfoInputEt.setHint(R.string.activity_user_info_nickname_hint);
                if (!TextUtils.isEmpty(mUser.getNickname())) {
                    userInfoInputEt.setText(mUser.getNickname());
                    str = mUser.getNickname();
                }
                userInfoInputEt.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case BaseUserActivity.EDIT_USER_PHONE:
                userInfoTv.setText(R.string.activity_user_info_phone);
                hintStrRid = R.string.activity_user_info_phone_hint;
                paramsType = BaseUserActivity.EDIT_USER_PHONE;
                userInfoInputEt.setHint(R.string.activity_user_info_phone_hint);
                if (!TextUtils.isEmpty(mUser.getPhone())) {
                    userInfoInputEt.setText(mUser.getPhone());
                    str = mUser.getPhone();
                }
                // Phone mode shows the phone keypad.
                userInfoInputEt.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case BaseUserActivity.EDIT_USER_COUNTRY:
                userInfoTv.setText(R.string.activity_user_info_country);
                hintStrRid = R.string.activity_user_info_country_hint;
                paramsType = BaseUserActivity.EDIT_USER_COUNTRY;
                userInfoInputEt.setHint(R.string.activity_user_info_country_hint);
                // An empty country is prefilled with the default text, so saving without edits
                // posts that default string as the country. City works the same way.
                if (TextUtils.isEmpty(mUser.getCountry())) {
                    userInfoInputEt.setText(R.string.activity_user_info_country_defalut);
                    str = getString(R.string.activity_user_info_country_defalut);
                } else {
                    userInfoInputEt.setText(mUser.getCountry());
                    str = mUser.getCountry();
                }
                userInfoInputEt.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case BaseUserActivity.EDIT_USER_CITY:
                userInfoTv.setText(R.string.activity_user_info_city);
                hintStrRid = R.string.activity_user_info_city_hint;
                paramsType = BaseUserActivity.EDIT_USER_CITY;
                userInfoInputEt.setHint(R.string.activity_user_info_city_hint);
                if (TextUtils.isEmpty(mUser.getCity())) {
                    userInfoInputEt.setText(R.string.activity_user_info_city_defalut);
                    str = getString(R.string.activity_user_info_city_defalut);
                } else {
                    userInfoInputEt.setText(mUser.getCity());
                    str = mUser.getCity();
                }
                userInfoInputEt.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
        userInfoInputEt.setSelection(str.length()); //设置光标位置
    }

    @Override
    public void initEvent() {
        userEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so input made only of whitespace counts as empty.
                String inputValue = userInfoInputEt.getText().toString().trim();
                // Each known type rejects empty input with its own hint toast and returns. The
                // locale lookup here does not affect the outcome.
                if (userType.equals(BaseUserActivity.EDIT_USER_PHONE)) {
                    final Locale locale = getResources().getConfiguration().locale;
                    String county = locale.getLanguage();
                    if (TextUtils.isEmpty(inputValue)) {
                        MyToast.showShort(getString(R.string.activity_user_info_phone_hint));
                        return;
                    }
                }
                if (userType.equals(BaseUserActivity.EDIT_USER_NICKNAME)) {
                    if (TextUtils.isEmpty(inputValue)) {
                        MyToast.showShort(getString(R.string.activity_user_info_nickname_hint));
                        return;
                    }
                }

                if (userType.equals(BaseUserActivity.EDIT_USER_COUNTRY)) {
                    if (TextUtils.isEmpty(inputValue)) {
                        MyToast.showShort(getString(R.string.activity_user_info_country_hint));
                        return;
                    }
                }
                if (userType.equals(BaseUserActivity.EDIT_USER_CITY)) {
                    if (TextUtils.isEmpty(inputValue)) {
                        MyToast.showShort(getString(R.string.activity_user_info_city_hint));
                        return;
                    }
                }

                // For the four known types the empty case has already returned, so input that
                // reaches this check is non-empty and goes to editUser.
                if (inputValue == null || "".equals(inputValue)) {
                    MyToast.showShort(hintStrRid);
                } else {
                    //保存和反显示
                    editUser(inputValue);
                }

            }
        });
    }

    /**
     * 修改用户信息
     *
     * @param param
     */
    private void editUser(String param) {
        // Shown before the request; it is hidden only on the success path once a user has been
        // parsed.
        showLoading();
        //网络请求
        OkHttpUtils.post()
                .url(RequestURL.EDIT_USER_URL)
                .addParams("uid", "" + mUser.getUid())
                .addParams(paramsType, param)
                .build()
                .execute(new MagicCallback(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONObject object = response.getJSONObject("user");
                            User user = new Gson().fromJson(object.toString(), User.class);
                            // Stores first, then broadcasts, then finishes, so that
                            // BaseUserActivity.dataChangeHander reloads the new value from
                            // preferences.
                            if (user != null) { //存储成功
                                PreferenceUtils.setSerializable("userInfo", user);
                                hideLoading();
                                sendDataChangeBroadcast(BroadType.UPDATE_USER, null);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 网名过滤
     */
    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The limit is 8 characters when AppUtils.isChineseChar reports true for the whole
            // text, and 16 otherwise.
            if (AppUtils.isChineseChar(s.toString())) { //包含中文
                if (s.length() > 8) {
                    MyToast.showShort(getString(R.string.activity_user_info_name_en_lenght_error));
                    // Disables the field and truncates the text. setText fires onTextChanged
                    // again: 10 characters become 8, that pass takes the else branch, and the
                    // field is enabled again.
                    userInfoInputEt.setEnabled(false);
                    if (s.length() > 8) {
                        userInfoInputEt.setText(s.subSequence(0, 8)); //前闭后开
                    }

                } else {
                    userInfoInputEt.setEnabled(true); //可点击
                }
            } else {
                if (s.length() > 16) {
                    MyToast.showShort(getString(R.string.activity_user_info_name_us_lenght_error));
                    // Same handling for text without Chinese characters; pasting 20 letters keeps
                    // the first 16 and then re-enables the field.
                    userInfoInputEt.setEnabled(false);
                    //设置长度
                    if (s.length() > 16) {
                        userInfoInputEt.setText(s.subSequence(0, 16)); //前闭后开
                    }

                } else {
                    userInfoInputEt.setEnabled(true); //可点击
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
