/*
 * Bridges BLE events from a BleWrapper to the rest of the app and sends commands and firmware to
 * the connected light. The wrapper invokes the ui* callbacks, which update DataManager's light
 * list, find the read/write and OTA characteristics once services are known, and report state
 * through one app-wide broadcast action tagged with an event code. Writes, reads and incoming
 * notifications are queued on the application's single-thread executors, so they run in order off
 * the callback thread. getBleApi must run first to create the singleton, and startOta blocks its
 * calling thread while it streams the firmware.
 */
package com.prirara.renvinix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.prirara.renvinix.R;
import com.prirara.renvinix.application.AppApplication;
import com.prirara.renvinix.callback.UpgradeCallback;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.utils.ByteUtil;
import com.prirara.renvinix.utils.ReceiveNotifyTimeUtil;
import com.renvinix.znlib.common.MyLogger;
import com.renvinix.znlib.common.MyToast;

import java.util.List;
import java.util.UUID;

/**
 * helper for ble
 */
public class BleHepler implements BleWrapperUiCallbacks {

    /**
     * Each command is sent as two bytes, low byte first: OTA_START becomes {0x01, 0xFF} and
     * OTA_END becomes {0x02, 0xFF}.
     */
    public static final int OTA_START = 0xff01;
    public static final int OTA_END = 0xff02;

    private static BleHepler bleHepler;
    private BleWrapper bleWrapper;
    private static MyLogger logger = MyLogger.getLogger("BleHepler");
    /**
     * Both characteristics are cleared and found again in uiAvailableServices on each connection,
     * and they are read later from executor threads. While either one is null, the matching read
     * or write does nothing.
     */
    private BluetoothGattCharacteristic ReadAndWriteCharacteristic;
    private BluetoothGattCharacteristic OTACharacteristic;
    private String filters[] = new String[]{""};
    /**
     * Holds the firmware set by startOta and the position of the next packet, which
     * sendNextOtaPacketCommand and the progress reports read.
     */
    private final OtaPacketParser mOtaParser;
    /**
     * Bound to the main looper so that UpgradeCallback methods and toasts from startOta run on the
     * UI thread, whatever thread started the update.
     */
    private Handler handler;

    private BleHepler() {
        mOtaParser = new OtaPacketParser();
        handler = new Handler(Looper.getMainLooper());
    }

    public static BleHepler getSelf() {
        return bleHepler;
    }

    /**
     * Lazily creates the singleton and its wrapper on the first call. The helper is set as the
     * wrapper's UI callback only if initialize succeeds, and later calls return the same wrapper
     * without retrying initialize.
     */
    public static BleWrapper getBleApi() {
        if (bleHepler == null) {
            bleHepler = new BleHepler();
            bleHepler.bleWrapper = new BleWrapper(AppApplication.mApplicationContext);
            if (bleHepler.bleWrapper.initialize()) {
                bleHepler.bleWrapper.setmUiCallback(bleHepler);
            }
        }
        return bleHepler.bleWrapper;
    }

    /**
     * destory method
     */
    public static void destory() {
        // Goes through getBleApi, so calling this before setup creates the helper first.
        getBleApi().disconnect();
    }

    @Override
    public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Devices with no name are skipped. A device whose name matches several filters is
        // broadcast once per match, with its name, MAC and converted signal value stored under
        // "name", "mac" and "rssi".
        String deviceName = device.getName();
        logger.d("found device:" + deviceName);
        logger.d("rssi:" + rssi);
        for (String mFilter : filters) {
            if (!TextUtils.isEmpty(deviceName) && deviceName.contains(mFilter)) {
                logger.d("filters found device:" + deviceName + " " + device.getAddress());
                Bundle bundle = new Bundle();
                bundle.putString("name", deviceName);
                bundle.putString("mac", device.getAddress());
                bundle.putInt("rssi", RssiHelper.rssiToInt(rssi));
                sendDataChangeBroadcast(BroadType.FOUND_DEVICE, bundle);
            }
        }
    }

    @Override
    public void uiDeviceConnected(final BluetoothGatt gatt, final BluetoothDevice device) {
        // Only records the connection here. BLE_CONNECTED is broadcast later from
        // uiAvailableServices, once a usable characteristic is found. Every stored light with this
        // MAC is marked connected and its connection count is increased.
        DataManager.getInstance().getData().setLastConnMac(device.getAddress());
        for (Light light : DataManager.getInstance().getData().getLights()) {
            if (TextUtils.equals(light.getMac(), device.getAddress())) {
                light.setConnected(true);
                light.connCountPlus();
            }
        }
    }

    @Override
    public void uiDeviceConnecting(final BluetoothGatt gatt, final BluetoothDevice device) {
        sendDataChangeBroadcast(BroadType.BLE_CONNECTING, null);
    }

    @Override
    public void uiDeviceDisconnecting(final BluetoothGatt gatt, final BluetoothDevice device) {
        sendDataChangeBroadcast(BroadType.BLE_DISCONNECTING, null);
    }

    @Override
    public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
        // The null check covers callbacks that arrive without a device. The BLE_DISCONNECTED
        // broadcast goes out in every case.
        if (DataManager.getInstance().getData().getLights().size() > 0 && device != null) {
            for (Light light : DataManager.getInstance().getData().getLights()) {
                if (TextUtils.equals(light.getMac(), device.getAddress())) {
                    light.setConnected(false);
                }
            }
        }
        sendDataChangeBroadcast(BroadType.BLE_DISCONNECTED, null);
    }

    @Override
    public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
        ReadAndWriteCharacteristic = OTACharacteristic = null;
        // Walks the wrapper's cached services rather than the list passed in. A characteristic
        // matching either read/write UUID becomes the command channel with notifications turned
        // on, and BLE_CONNECTED is broadcast for each such match. The single-command UUID becomes
        // the OTA channel. If several characteristics match, the last one found wins.
        List<BluetoothGattService> bluetoothGattServices = bleWrapper.getCachedServices();
        for (BluetoothGattService service : bluetoothGattServices) {
            List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristics) {
                UUID uuid = bluetoothGattCharacteristic.getUuid();
                logger.debug("uiAvailableServices service.chart uuid = " + uuid);
                Log.e("uuid", "" + uuid);
                if (uuid != null && uuid.compareTo(BleDefinedUUIDs.ReadWriteCharacteristicUUID) == 0
                        || (uuid != null && uuid.compareTo(BleDefinedUUIDs.ReadWriteCharacteristicUUID3) == 0)) {
                    ReadAndWriteCharacteristic = bluetoothGattCharacteristic;
                    ReadAndWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    bleWrapper.setNotificationForCharacteristic(ReadAndWriteCharacteristic, true);
                    sendDataChangeBroadcast(BroadType.BLE_CONNECTED, null);
                }
                if (uuid != null && uuid.compareTo(BleDefinedUUIDs.CHARACTERISTIC_UUID_SINGLE_COMMAND) == 0) {
                    OTACharacteristic = bluetoothGattCharacteristic;
                    OTACharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
            }
        }
        // No read/write characteristic in any service: drop the connection.
        if (ReadAndWriteCharacteristic == null) {
            bleWrapper.disconnect();
        }
    }

    @Override
    public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, List<BluetoothGattCharacteristic> chars) {
    }

    @Override
    public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void uiNewValueForCharacteristic(final BluetoothGatt gatt,
                                            final BluetoothDevice device,
                                            final BluetoothGattService
                                                    service, final BluetoothGattCharacteristic ch,
                                            final String strValue, int intValue,
                                            final byte[] rawValue, final String timestamp) {
    }

    @Override
    public void uiGotNotification(final BluetoothGatt gatt,
                                  final BluetoothDevice device,
                                  final BluetoothGattService service,
                                  final BluetoothGattCharacteristic ch) {
        // Taken now: the characteristic's value is overwritten by the next notification.
        final byte[] data = ch.getValue();
        // Parsing runs on the shared single-thread pool, so notifications are handled one at a
        // time in arrival order, in the same queue as ordinary reads and writes. The timing start
        // flag is set on the first notification after timing has been requested.
        AppApplication.getInstance().exec(new Runnable() {
            @Override
            public void run() {
                if (ReceiveNotifyTimeUtil.isNeedTime() && !ReceiveNotifyTimeUtil.isStartTime()) {
                    ReceiveNotifyTimeUtil.setStartTime(true);
                }
                logger.e("received data:" + ByteUtil.toHexString(data));
                ReceiveManager.handler(data, device.getAddress());
            }
        });
    }

    @Override
    public void uiSuccessfulWrite(final BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService
            service, final BluetoothGattCharacteristic ch, final String strValue) {
    }

    @Override
    public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic ch, String strValue) {
    }

    @Override
    public void uiNewRssiAvailable(BluetoothGatt gatt, final BluetoothDevice device, final int rssi) {

    }

    /**
     * read data
     */
    public void readData() {
        AppApplication.getInstance().exec(new Runnable() {
            @Override
            public void run() {
                // The connection and the characteristic are checked when the task runs, not when
                // it is queued, so requests queued before a disconnect are dropped without notice.
                if (bleWrapper.isConnected() && ReadAndWriteCharacteristic != null) {
                    bleWrapper.requestCharacteristicValue(ReadAndWriteCharacteristic);
                }
            }
        });
    }

    /**
     * write data
     */
    public void writeData(final byte[] data) {
        logger.error("send_data_BaseModel:" + ByteUtil.toHexString(data));
        AppApplication.getInstance().exec(new Runnable() {
            @Override
            public void run() {
                if (bleWrapper.isConnected() && ReadAndWriteCharacteristic != null) {
                    bleWrapper.writeDataToCharacteristic(ReadAndWriteCharacteristic, data);
                }
            }
        });
    }

    /**
     * Uses the separate OTA pool, so firmware packets queue independently of ordinary commands.
     */
    public void writeOtaData(final byte[] data) {
        AppApplication.getInstance().execOta(new Runnable() {
            @Override
            public void run() {
                if (bleWrapper.isConnected() && OTACharacteristic != null) {
                    bleWrapper.writeDataToCharacteristic(OTACharacteristic, data);
                }
            }
        });
    }

    public void startOta(String rompFile, final UpgradeCallback callback) {

        Log.e("startOta: ", rompFile);

        // Each precondition check posts fail and a toast to the main thread, then returns before
        // anything is written to the device.
        if (!bleWrapper.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.fail();
                    MyToast.showLong(R.string.activity_scene_manager_light_disconnent);
                }
            });
            return;
        }

        if (OTACharacteristic == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.fail();
                    MyToast.showLong("");
                }
            });
            return;
        }

        // read from firmware file.
        final byte[] fw = FileHelper.readFirmware(rompFile);
        if (fw == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.fail();
                    MyToast.showLong("");
                }
            });
            return;
        }
        mOtaParser.set(fw);
        // start ota, send start command (0xff01, little-endian as the packet numbers).
        writeOtaData(new byte[]{(byte) OTA_START, (byte) (OTA_START >> 8)});
        sleep();

        // writeOtaData only queues work, so the 80 ms sleeps space out packet submissions. For N
        // packets there are N-1 progress posts and N+1 sleeps, so 100 packets take at least about
        // 8.1 seconds before the end command is sent.
        while (!sendNextOtaPacketCommand()) {
            // progress
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.progress(mOtaParser.getProgress());
                }
            });
            sleep();
        }
        sleep();

        // end ota, send end command (0xff02).
        writeOtaData(new byte[]{(byte) OTA_END, (byte) (OTA_END >> 8)});
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.success();
                logger.debug("");
            }
        });
    }

    /**
     * Returns true only after writing the packet the parser marks as last. Any other packet is
     * written and false is returned, so the loop in startOta continues. If the parser has no
     * packet left, nothing is written and false is returned.
     */
    private boolean sendNextOtaPacketCommand() {
        if (mOtaParser.hasNextPacket()) {
            final byte[] nextPacket = mOtaParser.getNextPacket();
            if (mOtaParser.isLast()) {
                writeOtaData(nextPacket); // last packet
                return true;
            } else {
                writeOtaData(nextPacket);
            }
        }
        return false;
    }

    /**
     * An interrupt is caught and printed, so the transfer carries on.
     */
    private void sleep() {
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps only the fully-on and fully-off adapter states to BLE_OPENED and BLE_CLOSE. The
     * turning-on and turning-off states, and a missing extra (-1), send nothing.
     */
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        sendDataChangeBroadcast(BroadType.BLE_OPENED, null);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        sendDataChangeBroadcast(BroadType.BLE_CLOSE, null);
                        break;
                }
            }
        }
    };

    /**
     * 主动发送广播，告知Activity或者Service，数据有变化
     */
    public final void sendDataChangeBroadcast(int code, Bundle bundle) {
        // Every event shares one action, with the event code stored under "tag". A bundle passed
        // in gets the tag added to it, and null is replaced by a new empty bundle.
        Intent intent = new Intent();
        //设置广播的action，之后，组册广播时，再设置这一个action
        intent.setAction("com.renvinix.datachange.broadcast.BroadcastAction");
        if (null == bundle) {
            bundle = new Bundle();
        }
        bundle.putInt("tag", code);
        //保存Intent的数据到Intent
        intent.putExtras(bundle);
        //发送隐式广播。
        AppApplication.mApplicationContext.sendBroadcast(intent);
    }

    public void regeditBluetoothStatus() {
        // The receiver is registered against the application context, so it lasts until
        // unRegeditBluetoothStatus removes it, which the application does in onTerminate.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        AppApplication.mApplicationContext.registerReceiver(stateChangeReceiver, filter);
    }

    public void unRegeditBluetoothStatus() {
        AppApplication.mApplicationContext.unregisterReceiver(stateChangeReceiver);
    }
}
