/*
 * Encrypts or decrypts hex text with AES in ECB mode, each 16-byte block on its own. The key's
 * length in bytes (16, 24 or 32) picks the AES variant.
 */
package com.galnodor.otalib.utils;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, no padding) on hex text with a hex key; results are upper-case hex, or null on
 * failure.
 */
public class AESTool {

    public static String encrypt(String data, String key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    public static String decrypt(String data, String key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static String crypt(int mode, String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(HexString.parseHexString(key), "AES"));
            // Nothing pads the data, so it must be a whole number of 16-byte blocks; a wrong key
            // or data length ends in the catch and null.
            return HexString.parseStringHex(cipher.doFinal(HexString.parseHexString(data)));
        } catch (Exception e) {
            Log.e("AESTool", "crypt: " + e);
            return null;
        }
    }
}
