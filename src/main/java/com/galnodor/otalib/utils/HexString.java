/*
 * Converts between byte arrays and upper-case hex text without separators, the form that commands,
 * keys and data take throughout this library.
 */
package com.galnodor.otalib.utils;

public class HexString {

    /**
     * @return the bytes as upper-case hex text without separators
     */
    public static String parseStringHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * @return the bytes written by hex text (two digits a byte)
     */
    public static byte[] parseHexString(String hex) {
        // An odd length drops the last digit, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * @return the low byte of value as two hex digits
     */
    public static String int2ByteString(int value) {
        return String.format("%02X", value & 0xff);
    }
}
