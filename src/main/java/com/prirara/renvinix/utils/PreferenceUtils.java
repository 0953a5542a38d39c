/*
 * Static wrappers over one private SharedPreferences file, looked up through MyApplication's
 * context on each call, so that context must be set before any use. Setters commit synchronously,
 * and getters return the caller's default when a key is absent. Serializable objects are stored as
 * Java-serialized bytes turned into a hex string with ByteUtil and decoded the same way.
 */
package com.prirara.renvinix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvinix.znlib.common.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PreferenceUtils {

	private static final String FILE_NAME = "opple__pre";

	/**
	 * 获得字符串 类型的SharedPreferences
	 *
	 * @param key
	 *            名称
	 * @param defaultStr
	 *            缺省值
	 */
	public static String getPrefString(String key, final String defaultStr) {
		return getShareFer().getString(key, defaultStr);
	}

	public static void setPrefString(final String key, final String value) {
		// commit() writes synchronously on the calling thread. Its success result is not returned
		// to the caller.
		getShareFer().edit().putString(key, value).commit();
	}

	public static boolean getPrefBoolean(String key, boolean defaultValue) {
		return getShareFer().getBoolean(key, defaultValue);
	}

	public static boolean hasKey(String key) {
		return getShareFer().contains(key);
	}

	public static void setPrefBoolean(String key, boolean value) {
		getShareFer().edit().putBoolean(key, value).commit();

	}

	public static void setPrefInt(String key, int value) {
		getShareFer().edit().putInt(key, value).commit();
	}

	public static int getPrefInt(String key, int defaultValue) {
		return getShareFer().getInt(key, defaultValue);
	}

	public static void setPrefFloat(String key, float value) {
		getShareFer().edit().putFloat(key, value).commit();
	}

	public static float getPrefFloat(String key, float defaultValue) {
		return getShareFer().getFloat(key, defaultValue);
	}

	public static void setSettingLong(String key, long value) {
		getShareFer().edit().putLong(key, value).commit();
	}

	public static long getPrefLong(String key, long defalutValue) {
		return getShareFer().getLong(key, defalutValue);
	}


	/**
	 * The object is serialized, hex-encoded at two characters per byte and stored as a string. If
	 * serialization throws an IOException, putString is never reached and the old value stays.
	 */
	public static void setSerializable(String key, Serializable object) {
		try {
			  ByteArrayOutputStream bos = new  ByteArrayOutputStream();
	          ObjectOutputStream oos = new ObjectOutputStream(bos);
	          oos.writeObject(object);
	          String hex = ByteUtil.byteArrayToHexStr(bos.toByteArray());
			  getShareFer().edit().putString(key, hex).commit();
			  oos.close();
	          bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Serializable getSerializable(String key) {
		Serializable ret = null;
		// Hex decoding runs before the try, so a malformed stored string throws
		// NumberFormatException to the caller. A missing key gives "", an empty array, and the
		// stream constructor then fails inside the try, so null is returned.
		byte[] buffer = ByteUtil.hexStrToByteArray(getShareFer().getString(key, ""));
		ByteArrayInputStream bais;
		try {
			bais = new ByteArrayInputStream(buffer);
			ObjectInputStream is;
			is = new ObjectInputStream(bais);

			ret = (Serializable) is.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static void clear(String key) {
		getShareFer().edit().remove(key).commit();
	}

	/**
	 * Clears the passed SharedPreferences p, not this class's own file.
	 */
	public static void clearPreference(Context context,SharedPreferences p) {
		final SharedPreferences.Editor editor = p.edit();
		editor.clear();
		editor.commit();
	}

	private static SharedPreferences getShareFer() {

		// Each call requires MyApplication.mApplicationContext to be non-null.
		return MyApplication.mApplicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}
}
