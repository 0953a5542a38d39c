/*
 * Maps a device type and a role (command, data or notify) to a GATT characteristic, and writes hex
 * text to it. Every write first resolves the characteristic through getCharacteristic, so an
 * unknown type, a missing service or a null gatt gives a false return instead of an exception.
 * Upgrade commands are built from FirmWareFile partitions with le32 and HexString, so all command
 * text is upper-case hex with little endian numbers. The remaining helpers convert between bytes,
 * numbers, hex text and version strings, and compute checksums.
 */
package com.galnodor.otalib.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.bean.Partition;
import com.galnodor.otalib.utils.HexString;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * GATT access and byte helpers of the OTA protocol. Multi-byte numbers are little endian.
 */
public class BleHelper {

    private static final String SLB_SERVICE = "0000FEB3-0000-1000-8000-00805F9B34FB";
    private static final String SLB_CMD = "0000FED5-0000-1000-8000-00805F9B34FB";
    private static final String SLB_DATA = "0000FED7-0000-1000-8000-00805F9B34FB";
    private static final String SLB_NOTIFY = "0000FED8-0000-1000-8000-00805F9B34FB";
    private static final String SBH_SERVICE = "5833FF01-9B8B-5191-6142-22A4536EF123";
    private static final String SBH_CMD = "5833FF02-9B8B-5191-6142-22A4536EF123";
    private static final String SBH_NOTIFY = "5833FF03-9B8B-5191-6142-22A4536EF123";
    private static final String SBH_DATA = "5833FF04-9B8B-5191-6142-22A4536EF123";
    private static final String APP_SERVICE = "0000FF01-0000-1000-8000-00805F9B34FB";
    private static final String APP_CMD = "0000FF02-0000-1000-8000-00805F9B34FB";
    private static final String CLIENT_CONFIG = "00002902-0000-1000-8000-00805F9B34FB";

    /**
     * Roles passed to getCharacteristic; any value other than CMD or DATA selects the notify
     * characteristic.
     */
    private static final int CMD = 0;
    private static final int DATA = 1;
    private static final int NOTIFY = 2;

    /**
     * SLB: FED5 command, FED7 data, FED8 notify. SBH: FF02 command, FF03 notify, FF04 data; an app
     * mode device with only the 0000FF01 service uses its FF02 for commands and notifications.
     */
    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, DeviceType type, int role) {
        if (gatt == null || type == null) {
            return null;
        }
        switch (type) {
            case DEV_SLB:
                return find(gatt, SLB_SERVICE, role == CMD ? SLB_CMD : role == DATA ? SLB_DATA : SLB_NOTIFY);
            case DEV_SBH_OTA:
            case DEV_SBH_APP:
                BluetoothGattCharacteristic c = find(gatt, SBH_SERVICE, role == CMD ? SBH_CMD : role == DATA ? SBH_DATA : SBH_NOTIFY);
                // The fallback is taken only for DEV_SBH_APP and only when the SBH characteristic
                // is absent, and it returns the same characteristic for all three roles.
                if (c == null && type == DeviceType.DEV_SBH_APP) {
                    c = find(gatt, APP_SERVICE, APP_CMD);
                }
                return c;
            default:
                return null;
        }
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, String service, String characteristic) {
        BluetoothGattService s = gatt.getService(UUID.fromString(service));
        return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
    }

    private static boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic c, String hex, int writeType) {
        if (c == null) {
            return false;
        }
        // Write type and value are set on the characteristic object right before the write; the
        // gatt call returns false when the platform does not start the write, and the outcome
        // arrives later in onCharacteristicWrite.
        c.setWriteType(writeType);
        c.setValue(HexString.parseHexString(hex));
        return gatt.writeCharacteristic(c);
    }

    /**
     * Writes hex text as bytes to the command characteristic of the device type.
     */
    public static boolean sendCmd(BluetoothGatt gatt, String cmd, DeviceType type, boolean withResponse) {
        // With response, the device acknowledges each command before the next write completes;
        // without it, writes go out unacknowledged.
        return write(gatt, getCharacteristic(gatt, type, CMD), cmd, withResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    public static boolean sendCmd(BluetoothGatt gatt, String cmd, DeviceType type) {
        return sendCmd(gatt, cmd, type, true);
    }

    /**
     * Writes hex text as bytes, without response, to the data characteristic of the device type.
     */
    public static boolean sendData(BluetoothGatt gatt, String data, DeviceType type) {
        return write(gatt, getCharacteristic(gatt, type, DATA), data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Turns on notifications of the device type's notify characteristic; the descriptor write ends
     * in onDescriptorWrite.
     */
    public static boolean enableNotify(BluetoothGatt gatt, DeviceType type) {
        BluetoothGattCharacteristic c = getCharacteristic(gatt, type, NOTIFY);
        // Notifications need both the local flag and a write of the client configuration
        // descriptor on the device; either step failing returns false.
        if (c == null || !gatt.setCharacteristicNotification(c, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString(CLIENT_CONFIG));
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * @param value SLB message: MSG_ID, opcode, segment index, data length, data
     * @return the data, or null when the header is incomplete
     */
    public static byte[] getMessageData(byte[] value) {
        if (value == null || value.length < 4) {
            return null;
        }
        // The length byte value[3] is clipped to what arrived: header 01 02 00 03 followed only by
        // AA BB gives AA BB.
        return Arrays.copyOfRange(value, 4, Math.min(4 + (value[3] & 0xff), value.length));
    }

    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        // Walks from the last byte to the first, so bytes[0] ends lowest: {34, 12} gives 0x1234.
        // Bytes past the fourth are shifted out, and an empty array gives 0.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = value << 8 | bytes[i] & 0xff;
        }
        return value;
    }

    public static byte[] intToBytes(int value) {
        // 0x12345678 gives 78 56 34 12; each cast keeps only the low eight bits of its shift.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * @return up to length bytes from offset (fewer at the end of data) as upper-case hex, with a
     * space between bytes when space is set
     */
    public static String bytesToHex(byte[] data, int offset, int length, boolean space) {
        // An offset at or past the end gives an empty string; with space set, {0A, FF} at offset 0
        // and length 5 gives "0A FF".
        int end = Math.min(offset + length, data.length);
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < end; i++) {
            if (space && i > offset) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, MSB first) of data, starting from crc.
     */
    public static int calculateCRC16(int crc, byte[] data) {
        for (byte b : data) {
            // Each data byte is XORed into the high byte and then shifted out bit by bit. Example:
            // byte 01 from crc 0 becomes 0x0100, shifts to 0x8000 after seven steps, and the
            // eighth step gives 0x10000 ^ 0x1021, masked to 0x1021.
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
            // Bits pushed above bit 15 never reach the lower bits, so masking once per byte is
            // enough to keep the running value at 16 bits.
            crc &= 0xffff;
        }
        return crc;
    }

    /**
     * @return the version bytes as dotted decimal text, e.g. 1.2.3.0
     */
    public static String getVersionCode(byte[] version) {
        StringBuilder sb = new StringBuilder();
        for (byte b : version) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            // & 0xff reads each byte unsigned, so 0xFF prints as 255 rather than -1.
            sb.append(b & 0xff);
        }
        return sb.toString();
    }

    /**
     * @return dotted version text as a number with two decimal digits a part, e.g. 1.2.3.0 gives
     * 1020300
     */
    public static int versionStringToCode(String version) {
        int code = 0;
        for (String part : version.split("\\.")) {
            // This holds only while each part is 0 to 99, since a larger part overlaps the next
            // part's digits; non-numeric parts throw NumberFormatException.
            code = code * 100 + Integer.parseInt(part);
        }
        return code;
    }

    /**
     * @return sum of the partition's data bytes
     */
    public static int getPartitionCheckSum(Partition partition) {
        int sum = 0;
        for (List<String> block : partition.getBlocks()) {
            for (String cmd : block) {
                for (byte b : HexString.parseHexString(cmd)) {
                    // Re-parses every command's hex, so the sum covers exactly the partition's
                    // data bytes, each unsigned: 01 FF adds up to 256.
                    sum += b & 0xff;
                }
            }
        }
        return sum;
    }

    private static String le32(long value) {
        // The value is cut to 32 bits and written little endian: 0x1000 gives 00100000.
        return HexString.parseStringHex(intToBytes((int) value));
    }

    /**
     * Partition command: 02, index, flash address, run address, length (4 bytes each), checksum.
     */
    public static String makePartitionCmd(int index, long flashAddress, String runAddress, int length, int checkSum) {
        return makePartitionCmd(index, flashAddress, runAddress, length, le32(checkSum));
    }

    /**
     * @param checkSum four checksum bytes as 8 hex digits, sent as they are
     */
    public static String makePartitionCmd(int index, long flashAddress, String runAddress, int length, String checkSum) {
        // runAddress is hex text such as a Partition address, so 00010000 is sent as 00000100. The
        // command is 18 bytes, or 36 hex digits when checkSum has 8.
        return "02" + HexString.int2ByteString(index) + le32(flashAddress) + le32(Long.parseLong(runAddress, 16))
                + le32(length) + checkSum;
    }

    /**
     * Resource command: 03, length of the resource data and its checksum (4 bytes each).
     */
    public static String makeResourceCmd(FirmWareFile file) {
        // Uses only the first partition, while getLength sums all partitions; for a .res file the
        // two cover the same single partition. The file needs at least one partition, or get(0)
        // throws.
        return "03" + le32(file.getLength()) + le32(getPartitionCheckSum(file.getList().get(0)));
    }

    /**
     * @return 16 random bytes as hex, one AES block
     */
    public static String getRandomStr() {
        byte[] bytes = new byte[16];
        // A new SecureRandom serves each call, and the 32 hex digits fit AESTool's unpadded block
        // size.
        new SecureRandom().nextBytes(bytes);
        return HexString.parseStringHex(bytes);
    }

    /**
     * @return the address a device advertises in OTA mode: its own address plus one
     */
    public static String getOTAMac(String address) {
        // The 12 hex digits without colons are read as one 48-bit number and incremented, so a
        // last byte FF becomes 00 and carries into the byte before it; the mask wraps all-FF to
        // all-00.
        long value = Long.parseLong(address.replace(":", ""), 16) + 1;
        String hex = String.format("%012X", value & 0xFFFFFFFFFFFFL);
        StringBuilder sb = new StringBuilder();
        // Regroups the 12 digits into six colon-separated pairs.
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
