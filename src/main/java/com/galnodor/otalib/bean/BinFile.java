/*
 * Loads a whole file into memory through a 4 KB buffer, and FirmWareFile uses it to read .res
 * files.
 */
package com.galnodor.otalib.bean;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinFile {

    /**
     * @return the whole file, or null when it cannot be read
     */
    public static byte[] readFileToByteArray(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A missing or unreadable file gives null rather than an exception, so callers must
            // test the result.
            return null;
        }
    }
}
