/*
 * Parses one firmware file in the constructor and keeps the result. Intel HEX text is walked
 * record by record, while raw .res data is taken whole. Either way, addPartition turns each
 * contiguous byte run into a Partition of hex command strings and adds its size to length. code
 * becomes 200 only when parsing finishes; a read or parse error leaves it 0, keeping whatever
 * partitions were added before the error.
 */
package com.galnodor.otalib.bean;

import android.util.Log;

import com.galnodor.otalib.utils.HexString;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An upgrade file for single bank devices. .hex / .hex16 / .hexe / .hexe16 files are Intel HEX
 * records; each run of contiguous data becomes a partition. A .res file is raw data, one partition
 * at address 0. Partition data is cut into commands of CMD_SIZE bytes and blocks of BLOCK_SIZE
 * commands; the device acknowledges each block.
 */
public class FirmWareFile {
    private static final String TAG = "FirmWareFile";
    private static final int CMD_SIZE = 16;
    private static final int BLOCK_SIZE = 16;

    private final String path;
    private final List<Partition> list = new ArrayList<>();
    private int length;
    private int code;

    public FirmWareFile(String path) {
        this.path = path;
        try {
            // Files are told apart only by extension, so anything not ending in .res is read as
            // HEX text.
            if (path.endsWith(".res")) {
                byte[] data = BinFile.readFileToByteArray(path);
                if (data == null) {
                    return;
                }
                addPartition(0, data);
            } else {
                readHex();
            }
            code = 200;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "parse " + path + ": " + e);
        }
    }

    private void readHex() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // base is the upper address set by the last type 02 or 04 record; start is where the data
        // being collected begins.
        long base = 0;
        long start = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith(":")) {
                    continue;
                }
                // :LLAAAATT data CC
                byte[] record = HexString.parseHexString(line.substring(1));
                int len = record[0] & 0xff;
                int type = record[3];
                if (type == 0x00) {
                    // Example: after a type 04 record with value 0001, a data record at 0010 lands
                    // at 0x10010.
                    long address = base + ((record[1] & 0xff) << 8 | record[2] & 0xff);
                    // A record that does not follow the collected bytes closes the current
                    // partition; on the first record nothing is collected yet, so addPartition
                    // ignores the empty run.
                    if (address != start + data.size()) {
                        addPartition(start, data.toByteArray());
                        data.reset();
                        start = address;
                    }
                    // Only len data bytes are copied, leaving out the trailing checksum byte.
                    data.write(record, 4, len);
                } else if (type == 0x02 || type == 0x04) {
                    long value = (record[4] & 0xff) << 8 | record[5] & 0xff;
                    // Type 02 gives a segment base shifted by 4 bits, type 04 the upper 16 bits;
                    // 1000 as type 02 and 0001 as type 04 both give 0x10000.
                    base = type == 0x02 ? value << 4 : value << 16;
                } else if (type == 0x01) {
                    // Type 01 is the end record, so later lines are ignored.
                    break;
                }
            }
        }
        // Closes the last run, even when no end record was seen.
        addPartition(start, data.toByteArray());
    }

    private void addPartition(long address, byte[] data) {
        // Empty runs are dropped, so every Partition holds at least one byte.
        if (data.length == 0) {
            return;
        }
        List<List<String>> blocks = new ArrayList<>();
        // Example: 600 bytes make 38 commands (37 of 16 bytes and one of 8), grouped into blocks
        // of 16, 16 and 6 commands; a new block starts every 256 bytes.
        for (int i = 0; i < data.length; i += CMD_SIZE) {
            if (i % (CMD_SIZE * BLOCK_SIZE) == 0) {
                blocks.add(new ArrayList<>());
            }
            byte[] cmd = Arrays.copyOfRange(data, i, Math.min(i + CMD_SIZE, data.length));
            blocks.get(blocks.size() - 1).add(HexString.parseStringHex(cmd));
        }
        // The address becomes eight upper-case hex digits, e.g. 00010000 for 0x10000.
        list.add(new Partition(String.format("%08X", address), data.length, blocks));
        length += data.length;
    }

    public int getCode() {
        return code;
    }

    public List<Partition> getList() {
        return list;
    }

    /**
     * @return data bytes of all partitions
     */
    public int getLength() {
        return length;
    }

    public String getPath() {
        return path;
    }
}
