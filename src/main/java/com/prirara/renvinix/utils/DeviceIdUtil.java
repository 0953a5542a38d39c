/*
 * Builds device ids as MD5 digests in 32 lowercase hex characters. getDeviceId first reads a
 * cached id from a .DEVICES file, on external storage when mounted and otherwise in internal
 * files. If there is none, it hashes the telephony id or ANDROID_ID plus the network interface
 * MAC, or a random UUID when both are empty, and writes the result back to that file. getDeviceId2
 * instead checks the DeviceId preference, then hashes the telephony id or ANDROID_ID, or a UUID,
 * and stores nothing.
 */
package com.prirara.renvinix.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.prirara.renvinix.application.AppApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.UUID;

public class DeviceIdUtil {

    private static final String DEVICES_FILE_NAME = ".DEVICES";

    private static final String CACHE_DEVICES_DIR = "csair-mmp-devices/devices";


    /**
     * A non-empty file content is returned as is. A read failure yields null and takes the rebuild
     * path below.
     */
    public static String getDeviceId(Context context) {
        // 从文件读取机器码
        String content = readDeviceID(context);
        if (content != null && !("".equals(content))) {
            return content;
        }else{
            StringBuffer deviceUniqueId = new StringBuffer();
            // Each source has its own try, so an exception from one still leaves the other's text
            // in the buffer.
            try {
                /**
                 * IMEI，没有则取ANDROID_ID
                 */
                String imei = getIMIEStatus(context);
                // If both the telephony id and ANDROID_ID are null, StringBuffer.append writes the
                // four characters "null".
                deviceUniqueId.append(imei);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                /**
                 * WLAN
                 */
                String wlan = getLocalMac(context).replace(":", "");
                deviceUniqueId.append(wlan);
            } catch (Exception e) {
                e.printStackTrace();
            }
            /**
             * 如果上面都没有
             *
             */
            if (deviceUniqueId.length() <= 0) {
                deviceUniqueId.append(UUID.randomUUID().toString().replace("-", ""));
            }

            /**
             * md5
             *
             */
            String deviceId = getMD5(deviceUniqueId.toString(), false);

            //保存deviceId
            if (deviceUniqueId.length() > 0) {
                saveDeviceID(deviceId, context);
            }

            return deviceId;
        }
    }


    /**
     * 读取存放在文件里面的devices信息
     */
    private static String readDeviceID(Context context) {

        // getDevicesDir returns the .DEVICES file inside the cache folder, not the folder itself.
        File devicesDir = getDevicesDir(context);

        int ch = 0;
        StringBuffer sb = new StringBuffer();

        try {
            FileInputStream fis = new FileInputStream(devicesDir);

            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");

            BufferedReader reader = new BufferedReader(inputStreamReader);

            //开始读取devices
            while ((ch = reader.read()) > -1) {
                sb.append((char) ch);
            }

            reader.close();

            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * 获取IMIE
     */
    private static String getIMIEStatus(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId;

        // The TelephonyManager id is used when non-null; otherwise ANDROID_ID is read through the
        // application instance's content resolver.
        if (tm.getDeviceId() != null) {
            deviceId = tm.getDeviceId();
        } else {
            deviceId = Settings.Secure.getString(AppApplication.getInstance()
                            .getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    private static String getLocalMac(Context context) {
        StringBuffer sb = new StringBuffer();
        try {
            // eth1 is tried before wlan0. When neither interface exists the result is "".
            NetworkInterface iF = NetworkInterface.getByName("eth1");
            if (iF == null) {
                iF = NetworkInterface.getByName("wlan0");
            }
            if (iF == null) {
                return "";
            }
            byte[] addr = iF.getHardwareAddress();
            // Each byte is written as two uppercase hex digits plus a colon, then the trailing
            // colon is removed; for example, {0x0A, 0x1B} gives "0A:1B".
            for (byte b : addr) {
                sb.append(String.format("%02X:", b));
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }


    /**
     * 保存到文件中
     */
    private static void saveDeviceID(String deviceid, Context context) {

        File devicesDir = getDevicesDir(context);

        try {
            // FileOutputStream truncates the file, so it holds only the latest id. Write errors
            // are printed and otherwise ignored.
            FileOutputStream fos = new FileOutputStream(devicesDir);

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos, "UTF-8");

            outputStreamWriter.write(deviceid);

            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    private static String getMD5(String info, boolean toUpperCase) {
        String md5 = "";
        try {
            // If MD5 is unavailable or any step throws, the empty string is returned.
            MessageDigest algorithm = java.security.MessageDigest.getInstance("MD5");
            algorithm.reset();
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            algorithm.update(info.getBytes());
            byte[] messageDigest = algorithm.digest();
            md5 = bytesToHex(messageDigest, toUpperCase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    private static String bytesToHex(byte[] bytes, boolean toUpperCase) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed, so negatives get 256 added (-1 becomes 255, giving "ff"). Values
            // below 16 get a leading zero (10 gives "0a").
            int t = bytes[i];
            if (t < 0)
                t += 256;
            if (t < 16)
                sb.append("0");
            sb.append(Integer.toHexString(t));
        }
        if (toUpperCase) {
            return sb.toString().toUpperCase();
        } else {
            return sb.toString().toLowerCase();
        }
    }

    private static File getDevicesDir(Context context) {

        File cacheDir;

        // The external and internal locations are separate, so an id saved while storage was
        // mounted is not found under the internal path, and the reverse.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            cacheDir = new File(Environment.getExternalStorageDirectory(),
                    CACHE_DEVICES_DIR);
            if (!cacheDir.exists())
                cacheDir.mkdirs();

            /**
             * 这里定义的是一个文件保存的路径
             */
            return new File(cacheDir, DEVICES_FILE_NAME);

        } else {
            cacheDir = new File(context.getFilesDir(), CACHE_DEVICES_DIR);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            /**
             * 这里定义的是一个文件保存的路径
             */
            return new File(cacheDir, DEVICES_FILE_NAME);
        }

    }

    /**
     * A non-empty stored DeviceId preference is returned at once. Nothing in this method writes
     * that preference.
     */
    public static String getDeviceId2(Context context) {
        //先从Preference中取DeviceId
        String DeviceId = PreferenceUtils.getPrefString("DeviceId", "");
        Log.e("getDeviceId: ",DeviceId+"-------------1");
        if (!TextUtils.isEmpty(DeviceId)) {
            return DeviceId;
        }

        /**
         * IMEI或Android ID
         */
        StringBuffer buf = new StringBuffer();
        String androidId = "";
        try {
            androidId = getIMIEStatus(context);
            Log.e("getDeviceId: ",androidId+"-------------2");
            buf.append(androidId);
        } catch (Exception e) {
            e.printStackTrace();
        }


        /**
         * 取不到时用随机UUID
         */
        if (TextUtils.isEmpty(androidId)) {
            androidId = UUID.randomUUID().toString().replace("-", "");
            Log.e("getDeviceId: ", androidId+"-------------3");
            buf.append(androidId);
        }
        //md5转换
        String id = getMD5(buf.toString(), false);

        Log.e("getDeviceId2: ", id+" "+androidId+" ");
        return id;
    }
}
