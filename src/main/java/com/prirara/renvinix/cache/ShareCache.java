/*
 * Stores and reads three strings, under LOGIN_TYPE_KEY, LOGIN_USERNAME_KEY and HEAD_IMAGE_ID_KEY,
 * in one private SharedPreferences file named by SAVE_LOGIN_TYPE, through a lazily created
 * singleton. Every method takes an Activity and reopens the file from it, keeping the handle in
 * the sharedPreferences field, so no setup call is needed first. Writes go through commit, and the
 * getters return an empty string rather than null.
 */
package com.prirara.renvinix.cache;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ShareCache {
    private SharedPreferences sharedPreferences = null;
    private static ShareCache instance;
    public static final String SAVE_LOGIN_TYPE = "login_type_db";
    public static final String LOGIN_TYPE_KEY = "login_type_key";
    public static final String LOGIN_USERNAME_KEY = "login_username_key";
    public static final String HEAD_IMAGE_ID_KEY = "login_head_image_id_key";

    private ShareCache() {
    }

    /**
     * synchronized lets concurrent first calls create only one instance, and the private
     * constructor leaves this as the only way to get one.
     */
    public static synchronized ShareCache getInstance() {
        if (instance == null) {
            instance = new ShareCache();
        }
        return instance;
    }

    public void saveSharefLoginType(Activity con, String loginType) {
        sharedPreferences = con.getSharedPreferences(SAVE_LOGIN_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LOGIN_TYPE_KEY, loginType);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }


    /**
     * Both values go through one editor and one commit, so they are stored together.
     */
    public void saveSharefUserInfo(Activity con, String userName, String headImageId) {
        sharedPreferences = con.getSharedPreferences(SAVE_LOGIN_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LOGIN_USERNAME_KEY, userName);
        editor.putString(HEAD_IMAGE_ID_KEY, headImageId);
        editor.commit();
    }

    public String getSharefLoginType(Activity con) {
        sharedPreferences = con.getSharedPreferences(SAVE_LOGIN_TYPE, Context.MODE_PRIVATE);
        // A missing key and a stored empty string both give ''. The value is read twice, once for
        // the test and once for the return; the other two getters follow the same pattern.
        if (!TextUtils.isEmpty(sharedPreferences.getString(LOGIN_TYPE_KEY, ""))) {
            return sharedPreferences.getString(LOGIN_TYPE_KEY, "");
        } else {
            return "";
        }
    }

    public String getSharefUserName(Activity con) {
        sharedPreferences = con.getSharedPreferences(SAVE_LOGIN_TYPE, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(sharedPreferences.getString(LOGIN_USERNAME_KEY, ""))) {
            return sharedPreferences.getString(LOGIN_USERNAME_KEY, "");
        } else {
            return "";
        }
    }

    public String getSharefHeadImageId(Activity con) {
        sharedPreferences = con.getSharedPreferences(SAVE_LOGIN_TYPE, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(sharedPreferences.getString(HEAD_IMAGE_ID_KEY, ""))) {
            return sharedPreferences.getString(HEAD_IMAGE_ID_KEY, "");
        } else {
            return "";
        }
    }

}
