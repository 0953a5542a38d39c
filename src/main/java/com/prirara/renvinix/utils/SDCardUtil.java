/*
 * Builds folder paths under the external storage root for the app's download, image, avatar and
 * root folders. Each getter appends a fixed subpath to getSDPath, which looks up the root per
 * call.
 */
package com.prirara.renvinix.utils;

import android.os.Environment;

import java.io.File;

import junit.framework.Assert;

public class SDCardUtil {
    private static final String SDCardRoot = Environment.getExternalStorageDirectory()+File.separator; // 获取存储卡的根目录
    /**
     * Computed once at class load, while getDownloadPath builds the same folder from a fresh
     * lookup at each call.
     */
    public static final String DIR_DOWNLOAD = SDCardRoot + "saike/"+ "download/";
    // 存储卡状态,类加载时读取一次
    private static String SDStateString = Environment.getExternalStorageState();

    public static String getSDPath(){
        File sdDir = null;
        // Reads the state at each call, so later mounts or removals are seen.
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
             sdDir = Environment.getExternalStorageDirectory();
        }else{
        	Assert.assertEquals(1, 1);
        }
        return sdDir.toString();
    }
    public static String getDownloadPath(){
        // The result ends in a slash, so callers can append a file name directly.
        return getSDPath()+"/saike/download/";
    }

    /**
     * 获取应用根目录
     * 如:/sdcard/saike/
     * @return
     */
    public static String getAppRootPath(){
        return getSDPath()+"/saike/";
    }
    public static String getImagePath(){
        return getSDPath()+"/saike/image/";
    }
    public static String getUploadAvatar(){
        return getSDPath()+"/saike/avatar/";
    }
}
