/*
 * Reads a whole file into one byte array sized from its length; any read failure, including a
 * missing file at open, gives null.
 */
package com.prirara.renvinix.ble;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileHelper {

    /**
     * Whole content of the firmware file, or null when it cannot be read.
     */
    public static byte[] readFirmware(String path) {
        File file = new File(path);
        byte[] firmware = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // readFully throws EOFException, caught below, if the file holds fewer bytes than the
            // length read before opening.
            in.readFully(firmware);
            return firmware;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
