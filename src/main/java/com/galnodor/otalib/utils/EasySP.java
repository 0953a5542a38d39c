/*
 * Reads strings from the private EasySP preferences file through MyApplication's stored
 * application context, which must be set before any call; a missing key gives defValue.
 */
package com.galnodor.otalib.utils;

import android.content.Context;

import com.renvinix.znlib.common.MyApplication;

/**
 * Values kept in the library's SharedPreferences file.
 */
public class EasySP {
    private static final String NAME = "EasySP";

    public static String getString(String key, String defValue) {
        return MyApplication.mApplicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
