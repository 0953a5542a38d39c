/*
 * Converts between bytes and hex text, and looks up array resources by name. byteArrayToHexStr and
 * hexStrToByteArray are the pair PreferenceUtils uses to store serialized objects as strings.
 * toHexString(byte[]) gives a readable form with 0x prefixes.
 */
package com.prirara.renvinix.utils;

import com.renvinix.znlib.common.MyApplication;
import com.renvinix.znlib.common.MyLogger;

public class ByteUtil {
    private static MyLogger logger = MyLogger.getLogger("Util");

    /**
     * 输出16进制编码
     */
    public static String toHexString(byte[] b) {
        // Null gives "". Otherwise each byte becomes "0x", two hex digits and a space; for
        // example, {0x0A, 0xFF} gives "0x0a 0xff ".
        if (b == null) {
            return "";
        }

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            buf.append("0x");
            buf.append(toHexString(b[i]));
            buf.append(" ");
        }

        return buf.toString();
    }

    public static String toHexString(byte b) {
        // %02x formats a Byte as unsigned, so -1 prints "ff" and 10 prints "0a".
        return String.format("%02x", b);
    }

    public static String byteArrayToHexStr(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();

        // No separators are added, so {0x0A, 0xFF} gives "0aff". hexStrToByteArray turns that back
        // into the same bytes.
        for (int i = 0; i < bytes.length; i++) {
            stringBuffer.append(ByteUtil.toHexString(bytes[i]));
        }

        return stringBuffer.toString();
    }

    /**
     * 十六进制字符串转byte数组
     */
    public static byte[] hexStrToByteArray(String hexString) {
        byte[] tmp = null;
        // An odd length gets one extra byte holding the lone last digit; for example, "abc" gives
        // {0xab, 0x0c}. A non-hex character makes parseInt throw NumberFormatException.
        if (hexString.length() % 2 == 0) {
            tmp = new byte[hexString.length() / 2];
        } else {
            tmp = new byte[hexString.length() / 2 + 1];
        }

        int j = 0;
        for (int i = 0; i < hexString.length() / 2; i++) {
            tmp[j] = (byte) (Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16));
            j++;
        }
        // 奇数长度时最后一个字符单独解析
        if (hexString.length() / 2 < tmp.length) {
            tmp[tmp.length - 1] = (byte) (Integer.parseInt(hexString.substring(hexString.length() - 1, hexString.length()), 16));
        }
        return tmp;
    }

    /**
     * 通过资源名获取array资源ID
     */
    public static int getResId(String name) {
        // Resolves an array resource by name in this app's package; getIdentifier returns 0 when
        // no resource has that name.
        return MyApplication.mApplicationContext.getResources().getIdentifier(name, "array", MyApplication.mApplicationContext.getPackageName());
    }
}
