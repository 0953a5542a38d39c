/*
 * Tests the firmware-update paths: the app's BleHepler.startOta, the otalib PhyCore and its
 * BleGattCallback engine, FirmWareFile's Intel-HEX parsing, and OtaPacketParser's packet
 * numbering. Engine tests bypass a real device. engineGatt builds a shadow gatt whose writes are
 * logged as hex strings into sent, and light replies are fed straight into
 * onCharacteristicChanged. Callback interfaces are filled by recorder, a proxy that appends each
 * call to the shared events list, so tests can assert on the exact order of callbacks.
 */
package com.prirara.renvinix.firmware;

import static com.galnodor.otalib.utils.HexString.parseHexString;
import static com.galnodor.otalib.utils.HexString.parseStringHex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.galnodor.otalib.PhyCore;
import com.galnodor.otalib.UpgradeCallback;
import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FileType;
import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.bean.Partition;
import com.galnodor.otalib.ble.BleGattCallback;
import com.galnodor.otalib.ble.BleGattCallbackImpl;
import com.galnodor.otalib.ble.BleHelper;
import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.ble.OtaPacketParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    private static final String MAC = "C0:FF:EE:00:00:22";
    /**
     * Recorded callback calls in order, e.g. "onProgress[48.0]"; one list per test instance.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Every interface method returns null, and onStatus is left out of events so the lists
        // stay short.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (!m.getName().equals("onStatus")) {
                events.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            }
            return null;
        });
    }

    private static File file(String name, byte[] content) throws Exception {
        // Written into the app's cache dir; the file name's extension picks how the file is read,
        // as the .hex, .bin and .res cases show.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] range(int from, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast wraps past 255, so range(256, 16) holds the same bytes as range(0, 16).
            b[i] = (byte) (from + i);
        }
        return b;
    }

    // BleHepler.startOta and PhyCore.startUpgradeMulti called against the light.
    @Test
    public void otaHelpersAsPublicCalls() throws Exception {
        StandInLight.setBluetooth(true);
        StandInLight light = StandInLight.add("M2", MAC);
        // Connects through the app's BLE API and waits until it reports connected before starting
        // the update.
        BleHepler.getBleApi().connect(MAC);
        AppHost.idleUntil(() -> BleHepler.getBleApi().isConnected(), 5000);
        AppHost.idle(200);
        byte[] small = range(1, 40);
        List<Object> got = new ArrayList<>();
        BleHepler.getSelf().startOta(file("fw", small).getPath(), new com.prirara.renvinix.callback.UpgradeCallback() {
            public void progress(int progress) {
                got.add(progress);
            }

            public void success() {
                got.add("success");
            }

            public void fail() {
                got.add("fail");
            }
        });
        AppHost.idleUntil(() -> got.contains("success"), 5000);
        assertArrayEquals(small, light.getImage());
        // The callback just before "success" is a progress of 100.
        assertEquals(100, got.get(got.size() - 2));

        byte[] big = range(7, 2000);
        PhyCore core = PhyCore.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        core.setUpgradeCallback(recorder(UpgradeCallback.class));
        // The 2000-byte image arrives whole and progress goes 48, 96, 100 before onSuccess.
        core.startUpgradeMulti(MAC, file("fw.bin", big).getPath());
        AppHost.idleUntil(() -> events.contains("onSuccess"), 10000);
        assertArrayEquals(big, light.getImage());
        assertEquals(Arrays.asList("onProgress[48.0]", "onProgress[96.0]", "onProgress[100.0]", "onSuccess"), events);
        assertEquals(3, light.getVersion());
        events.clear();
        // The same bytes named .hex end in onSpecialExceptionHandling with 2004 instead of a
        // success.
        core.startUpgradeMulti(MAC, file("fw.hex", big).getPath());
        AppHost.idleUntil(() -> events.contains("onSpecialExceptionHandling[2004]"), 5000);
    }

    // SLB engine (MTU 23): version, request with length and CRC16, start and next addresses from the light, segments, completion.
    @Test
    public void slbEngineAddressesSegmentsAndCrc() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleGattCallback engine = new BleGattCallback(activity);
        engine.setBleGattCallback(recorder(BleGattCallbackImpl.class));
        List<String> sent = new ArrayList<>();
        BluetoothGatt gatt = engineGatt(activity, engine, sent, true, uuid("feb3"), uuid("fed5"), uuid("fed7"), uuid("fed8"));
        // A static, set before data flows: an MTU of 23 leaves a 20-byte ATT payload, which is a
        // 4-byte header plus 16 data bytes per segment.
        PhyCore.MTU_SIZE = 23;
        byte[] bin = range(0, 100);
        engine.setBinData(bin);
        engine.sendGetDeviceVersionCmd(gatt);
        // Light replies in order: version, request acknowledgements, start address 0x14 = 20, next
        // addresses 0x28 = 40, 0x60 = 96, 0x64 = 100, then completion.
        for (String reply : new String[]{"0021000400010203", "002300060000000000" + "01", "00230006016500000001",
                "00230006011400000001", "002400050028000000", "002400050060000000", "002400050064000000", "0026000101"}) {
            BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(uuid("fed8"), 0, 0);
            n.setValue(parseHexString(reply));
            engine.onCharacteristicChanged(gatt, n);
        }
        // The first byte of each write counts up 00..07; the request carries the length 100 as
        // 64000000 little-endian, and segments start at each address the light gave, ending with 4
        // bytes from 96.
        assertEquals(Arrays.asList("0020000100", "0122000C000000000064000000AA4400",
                "022F1010" + parseStringHex(range(20, 16)), "032F1110" + parseStringHex(range(36, 16)),
                "042F1010" + parseStringHex(range(40, 16)), "052F1110" + parseStringHex(range(56, 16)),
                "062F0004" + parseStringHex(range(96, 4)), "0725000101"), sent);
        // Progress is address over length: 40 / 100 and 96 / 100, then 100.
        assertEquals(Arrays.asList("onSpecialExceptionHandling[2003]", "onProgress[40.0]", "onProgress[96.0]",
                "onProgress[100.0]", "onSlbUpgradeSuccess"), events.subList(events.indexOf("onSpecialExceptionHandling[2003]"), events.size()));
    }

    // SBH engine (write callbacks handed on by the test): a 0089 reply sends the partition once; a new file
    // after a failed one gets its retries again.
    @Test
    public void sbhEngineReplyAndRetries() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleGattCallback engine = new BleGattCallback(activity);
        engine.setBleGattCallback(recorder(BleGattCallbackImpl.class));
        List<String> sent = new ArrayList<>();
        // handOn is false, so the engine sees only the write callbacks the test passes on below.
        BluetoothGatt gatt = engineGatt(activity, engine, sent, false, sbh("ff01"), sbh("ff02"), sbh("ff03"), sbh("ff04"));
        BluetoothGattService ota = gatt.getService(sbh("ff01"));
        // An extended address 0x1100, one 16-byte data record, and the end-of-file record.
        String text = record(4, 0, new byte[]{0x11, 0}) + record(0, 0, range(0, 16)) + ":00000001FF\n";
        FirmWareFile hex = new FirmWareFile(file("sbh.hex", text.getBytes(StandardCharsets.US_ASCII)).getPath());
        engine.setFirmWareFile(hex, FileType.FILE_HEX);
        // This command write is the first entry in sent.
        BleHelper.sendCmd(gatt, "010100", DeviceType.DEV_SBH_OTA);
        BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(sbh("ff03"), 0, 0);
        reply.setValue(parseHexString("0089"));
        engine.onCharacteristicChanged(gatt, reply);
        for (int i = 0; i < 2; i++) {
            // Two write confirmations passed by hand let the 0089 reply finish; sent then holds 2
            // entries.
            engine.onCharacteristicWrite(gatt, ota.getCharacteristic(sbh("ff02")), BluetoothGatt.GATT_SUCCESS);
        }
        assertEquals(2, sent.size());
        reply.setValue(parseHexString("6887"));
        for (int i = 0; i < 4; i++) {
            engine.onCharacteristicChanged(gatt, reply);
        }
        // Four 6887 replies add only 3 writes, so the fourth went unanswered.
        assertEquals(5, sent.size());
        // Setting the file again makes 6887 answer once more, with the first 16 data bytes.
        engine.setFirmWareFile(hex, FileType.FILE_HEX);
        engine.onCharacteristicChanged(gatt, reply);
        assertEquals(parseStringHex(range(0, 16)), sent.get(5));
    }

    // PhyCore: connecting again closes the gatt of the earlier connect.
    @Test
    public void connectAgainClosesEarlierGatt() {
        PhyCore core = new PhyCore(Robolectric.buildActivity(Activity.class).setup().get());
        core.setUpgradeCallback(recorder(UpgradeCallback.class));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        core.connect(device);
        core.connect(device);
        // The first gatt is closed by the second connect, and the second stays open.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        assertFalse(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());
    }

    /** A gatt to the light offering the service with these characteristics; writes are recorded (and handed on). */
    private static BluetoothGatt engineGatt(Activity activity, BleGattCallback engine, List<String> sent, boolean handOn,
            UUID service, UUID... characteristics) {
        // Every write is logged as hex; with handOn true it is also passed to the engine, as a
        // real stack would report it.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).connectGatt(activity, false,
                new BluetoothGattCallback() {
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        sent.add(parseStringHex(c.getValue()));
                        if (handOn) {
                            engine.onCharacteristicWrite(g, c, status);
                        }
                    }
                });
        BluetoothGattService ota = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            ota.addCharacteristic(new BluetoothGattCharacteristic(c, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        // The service is discovered on the shadow gatt, then onServicesDiscovered is called
        // directly so the engine finds its characteristics.
        shadowOf(gatt).addDiscoverableService(ota);
        gatt.discoverServices();
        engine.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        return gatt;
    }

    private static UUID sbh(String short16) {
        // A 16-bit short id set into a fixed 128-bit base.
        return UUID.fromString("5833" + short16 + "-9b8b-5191-6142-22a4536ef123");
    }

    private static UUID uuid(String short16) {
        // The standard Bluetooth base UUID with a 16-bit short id.
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Builds an Intel-HEX record: byte count, big-endian address, type, data and a checksum, the
     * two's complement of the byte sum.
     */
    private static String record(int type, int address, byte[] data) {
        byte[] r = new byte[5 + data.length];
        r[0] = (byte) data.length;
        r[1] = (byte) (address >> 8);
        r[2] = (byte) address;
        r[3] = (byte) type;
        System.arraycopy(data, 0, r, 4, data.length);
        int sum = 0;
        for (byte b : r) {
            sum += b;
        }
        // The last slot is still 0 while summing, so it does not count toward its own checksum.
        r[r.length - 1] = (byte) -sum;
        return ":" + parseStringHex(r) + "\n";
    }

    // FirmWareFile: Intel-HEX to partitions (extended addresses, gaps), blocks of 16 commands of 16 bytes; .res; unreadable.
    @Test
    public void firmwareFilePartitions() throws Exception {
        // Type 4 sets the upper address 0x1100, so data at 0 lands at 0x11000000.
        StringBuilder text = new StringBuilder(record(4, 0, new byte[]{0x11, 0}));
        for (int i = 0; i < 17; i++) {
            // Seventeen 16-byte records back to back give 272 bytes in one partition.
            text.append(record(0, i * 16, range(i * 16, 16)));
        }
        // The gap at 0x200 starts a new partition; type 2 sets a segment of 0x2000, so 0x2000 × 16
        // + 0x10 = 0x20010.
        text.append(record(0, 0x200, range(0, 4))).append(record(2, 0, new byte[]{0x20, 0}))
                .append(record(0, 0x10, range(0, 2))).append(":00000001FF\n");
        FirmWareFile f = new FirmWareFile(file("fw.hex", text.toString().getBytes(StandardCharsets.US_ASCII)).getPath());
        assertEquals(200, f.getCode());
        // 272 + 4 + 2 = 278 bytes.
        assertEquals(278, f.getLength());
        List<String> parts = new ArrayList<>();
        for (Partition p : f.getList()) {
            parts.add(p.getAddress() + ":" + p.getPartitionLength() + ":" + p.getBlocks().size());
        }
        assertEquals(Arrays.asList("11000000:272:2", "11000200:4:1", "00020010:2:1"), parts);
        List<List<String>> blocks = f.getList().get(0).getBlocks();
        // Seventeen lines give one full block of 16 commands and a second block with 1.
        assertEquals(16, blocks.get(0).size());
        assertEquals(parseStringHex(range(0, 16)), blocks.get(0).get(0));
        assertEquals(Arrays.asList(parseStringHex(range(256, 16))), blocks.get(1));

        // A .res file is taken as raw bytes at address 0.
        FirmWareFile res = new FirmWareFile(file("fw.res", range(0, 20)).getPath());
        assertEquals("00000000", res.getList().get(0).getAddress());
        assertEquals(20, res.getLength());
        // A file that cannot be read leaves the code at something other than 200.
        assertNotEquals(200, new FirmWareFile("/nowhere/fw.hex").getCode());
    }

    // OtaPacketParser: 2-byte little-endian numbers, 16-byte packets, last packet, progress; an empty image still ends.
    @Test
    public void otaPacketNumberingAndProgress() {
        OtaPacketParser parser = new OtaPacketParser();
        // 4805 bytes: 300 full 16-byte packets and a tail of 5.
        byte[] image = new byte[16 * 300 + 5];
        // The first byte of packet 256.
        image[16 * 256] = 9;
        parser.set(image);
        List<byte[]> packets = new ArrayList<>();
        while (parser.hasNextPacket()) {
            packets.add(parser.getNextPacket());
            if (packets.size() == 150) {
                // After 150 of 301 packets the fraction is about 49.8, which reads as 49.
                assertEquals(49, parser.getProgress());
            }
        }
        assertEquals(301, packets.size());
        // Packet 256 begins with its index, little-endian 00 01, followed by its data.
        assertArrayEquals(new byte[]{0, 1, 9}, Arrays.copyOf(packets.get(256), 3));
        // The tail packet is a 2-byte index plus 5 data bytes.
        assertEquals(7, packets.get(300).length);
        assertTrue(parser.isLast());
        assertEquals(100, parser.getProgress());
        parser.set(new byte[0]);
        // An empty image still gives one packet, the index 0 with no data, and it is marked last.
        assertArrayEquals(new byte[]{0, 0}, parser.getNextPacket());
        assertTrue(parser.isLast());
    }
}
