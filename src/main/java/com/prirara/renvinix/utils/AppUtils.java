/*
 * Static helpers with no shared state. They cover character and digit-string checks on text, an
 * 11-digit mobile number test built on the digit check, a locale switch that updates the
 * activity's base resources and then restarts MainActivity, a scan of installed packages for a
 * given name, and a lookup of a content Uri's DATA column as a file path.
 */
package com.prirara.renvinix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.prirara.renvinix.activity.MainActivity;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    private final static String NUMBER_REG = "[0-9]*";

    /**
     * 判断末尾字符是否为非ASCII字母（如中文）
     *
     * @param check 输入的字符
     * @return True:是，False:不是
     */
    public static boolean isChineseChar(String check) {
        // Only the last character is examined; an empty string gives i = -1 and falls through to
        // false.
        int i = check.length() - 1;
        if (i >= 0) {
            char c = check.charAt(i);
            // ASCII digits and A-Z/a-z are rejected first, so isLetter then only accepts other
            // letters. For example, "ab中" returns true and "中a" returns false.
            if (c >= 0x30 && c <= 0x39)
                return false;
            if (c >= 0x41 && c <= 0x5A || c >= 0x61 && c <= 0x7A)
                return false;
            if (Character.isLetter(c))
                return true;
        }

        return false;
    }

    public static boolean isNumString(String string) {
        // The pattern is [0-9]* used with matches(), so the whole string must be digits and an
        // empty string counts as numeric.
        Pattern pattern = Pattern.compile(NUMBER_REG);
        Matcher matcher = pattern.matcher(string);

        if (matcher.matches()) {
            return true;
        }

        return false;
    }

    /**
     * 判断手机号是否合法
     */
    public static boolean isMobileNumber(String mobiles) {

        boolean result = false;
        // Length is checked first. For example, "12345678901" is 11 digits starting with 1, so it
        // gives true, while a 10-digit string fails at once.
        if (mobiles.length() == 11 && AppUtils.isNumString(mobiles) && mobiles.startsWith("1")) {
            result = true;
        }

        return result;
    }

    /**
     * 变更语言
     */
    public static void shiftLanguage(final Activity activity, String language) {
        // Any value other than LOCAL_ZH, including other language codes, selects English.
        if (language.equals(GlobalVariable.LOCAL_ZH)) {
            Locale.setDefault(Locale.CHINESE);
            Configuration config = activity.getBaseContext().getResources()
                    .getConfiguration();
            config.locale = Locale.CHINESE;
            // The new locale is applied to the base context's resources before MainActivity is
            // started again, so the restarted screen resolves resources under that locale.
            activity.getBaseContext()
                    .getResources()
                    .updateConfiguration(config,
                            activity.getBaseContext().getResources().getDisplayMetrics());
            refreshSelf(activity);
        } else {
            Locale.setDefault(Locale.ENGLISH);
            Configuration config = activity.getBaseContext().getResources()
                    .getConfiguration();
            config.locale = Locale.ENGLISH;
            activity.getBaseContext()
                    .getResources()
                    .updateConfiguration(config,
                            activity.getBaseContext().getResources().getDisplayMetrics());
            refreshSelf(activity);
        }
    }

    /**
     * 刷新MainActivity
     */
    private static void refreshSelf(Activity activity) {
        final Intent intent = new Intent(activity, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // cleared instead of a new copy being stacked on them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * 判断手机系统对应的应用是否存在
     */
    public static boolean isInstall(Context context, String packageName) {
        boolean flag = false;
        PackageManager pm = context.getPackageManager();
        // 获取已安装应用程序的信息
        List<PackageInfo> packageInfo = pm.getInstalledPackages(0);
        // Linear scan that stops at the first exact package-name match; a null list gives false.
        if (packageInfo != null) {
            for (int i = 0; i < packageInfo.size(); i++) {
                if (packageName.equals(packageInfo.get(i).packageName)) {
                    flag = true;
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * 把系统分享获取的Uri转成路径
     */
    public static String uriToRealPath(Context context, Uri uri) {
        // Precondition: the resolver must return a cursor with at least one row and a DATA column,
        // since the path is read from the first row without checks.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        cursor.close();
        return path;
    }
}
