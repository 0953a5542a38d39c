/*
 * Wraps one BluetoothAdapter and at most one current BluetoothGatt. initialize must succeed before
 * scanning or connecting, and the UI callback object must be set first, since every scan result
 * and GATT event is passed to it unchecked. connect opens the link, onConnectionStateChange starts
 * service discovery once connected, and onServicesDiscovered caches the services that
 * getCachedServices returns. Reads, writes and notification changes go through the current gatt,
 * and their results come back as events. Disconnecting is only a request; closing and cleanup
 * happen when the disconnected state arrives.
 */
package com.prirara.renvinix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prirara.renvinix.utils.ByteUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One LE connection at a time on the phone's Bluetooth adapter; scan results and GATT events go
 * to the BleWrapperUiCallbacks.
 */
public class BleWrapper {

    private static final long SCAN_PERIOD = 3000;

    private final Context mContext;
    /**
     * Used only to run the end-of-scan task on the main thread after SCAN_PERIOD.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BleWrapperUiCallbacks mUiCallback;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Set by connect and cleared on disconnect, so the read, write and notification methods need a
     * connection made first.
     */
    private BluetoothGatt mBluetoothGatt;
    private List<BluetoothGattService> mBluetoothGattServices = new ArrayList<>();
    /**
     * Follows connection state events, not connect calls: true only between the connected and
     * disconnected events.
     */
    private boolean mConnected;

    public BleWrapper(Context context) {
        mContext = context;
    }

    public void setmUiCallback(BleWrapperUiCallbacks callback) {
        mUiCallback = callback;
    }

    /**
     * Looks up the system BluetoothManager once but the adapter on every call, and returns false
     * when either lookup gives null.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean isBtEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void openBluetooth() {
        mBluetoothAdapter.enable();
    }

    /**
     * Scans for SCAN_PERIOD ms, then stops and calls end() on the main thread. With Bluetooth off
     * there is no scanner and end() follows without results.
     */
    public void startScanning(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = isBtEnabled() ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        // Each scan gets its own ScanCallback, so each delayed task stops exactly its own scan,
        // while results from overlapping scans all reach the same UI callback.
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                mUiCallback.uiDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        };
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stopping is skipped when Bluetooth was turned off during the scan, and end() is
                // called either way.
                if (scanner != null && isBtEnabled()) {
                    scanner.stopScan(scanCallback);
                }
                callback.end();
            }
        }, SCAN_PERIOD);
    }

    public void connect(String mac) {
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mac);
        // autoConnect false makes one direct connection attempt, whose outcome arrives in
        // onConnectionStateChange.
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBleCallback);
        // Reported as soon as the request is issued, before any connection state change.
        mUiCallback.uiDeviceConnecting(mBluetoothGatt, mBluetoothDevice);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mUiCallback.uiDeviceDisconnecting(mBluetoothGatt, mBluetoothDevice);
            // The gatt is closed and the fields are reset only when STATE_DISCONNECTED arrives in
            // onConnectionStateChange.
            mBluetoothGatt.disconnect();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    public List<BluetoothGattService> getCachedServices() {
        return mBluetoothGattServices;
    }

    public void setNotificationForCharacteristic(BluetoothGattCharacteristic ch, boolean enabled) {
        // Without a 2902 descriptor on the characteristic, only the local notification flag
        // changes.
        mBluetoothGatt.setCharacteristicNotification(ch, enabled);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(BleDefinedUUIDs.ClientCharacteristicConfigUUID);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Android runs one GATT request at a time, so the platform refuses this write while
            // another read or write is still pending.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void requestCharacteristicValue(BluetoothGattCharacteristic ch) {
        mBluetoothGatt.readCharacteristic(ch);
    }

    public void writeDataToCharacteristic(BluetoothGattCharacteristic ch, byte[] data) {
        ch.setValue(data);
        mBluetoothGatt.writeCharacteristic(ch);
    }

    private final BluetoothGattCallback mBleCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // GATT callbacks arrive on a Bluetooth binder thread, not the main thread, so the UI
            // callbacks called here must move UI work themselves.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                mUiCallback.uiDeviceConnected(gatt, gatt.getDevice());
                // Discovery starts only after the connected event, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                // Closing releases this client, so a later connect works on a new gatt.
                gatt.close();
                // A late disconnect of an older gatt leaves a newer connection's handle in place.
                if (gatt == mBluetoothGatt) {
                    mBluetoothGatt = null;
                }
                // A new empty list instead of clear(), so a list handed out earlier by
                // getCachedServices keeps its content.
                mBluetoothGattServices = new ArrayList<>();
                mUiCallback.uiDeviceDisconnected(gatt, gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery keeps the previous cache and sends no event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBluetoothGattServices = gatt.getServices();
                mUiCallback.uiAvailableServices(gatt, gatt.getDevice(), mBluetoothGattServices);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] raw = ch.getValue();
                // The first byte is read unsigned, and a null or empty value gives 0.
                int intValue = raw != null && raw.length > 0 ? raw[0] & 0xff : 0;
                // Local time of the callback to the millisecond, formatted with the US locale so
                // the digits stay ASCII.
                String timestamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
                mUiCallback.uiNewValueForCharacteristic(gatt, gatt.getDevice(), ch.getService(), ch,
                        ByteUtil.toHexString(raw), intValue, raw, timestamp);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            mUiCallback.uiGotNotification(gatt, gatt.getDevice(), ch.getService(), ch);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // The description is the characteristic's value, as hex, at the moment the callback
            // runs.
            String description = ByteUtil.toHexString(ch.getValue());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mUiCallback.uiSuccessfulWrite(gatt, gatt.getDevice(), ch.getService(), ch, description);
            } else {
                mUiCallback.uiFailedWrite(gatt, gatt.getDevice(), ch.getService(), ch, description);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // A failed RSSI read produces no event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mUiCallback.uiNewRssiAvailable(gatt, gatt.getDevice(), rssi);
            }
        }
    };
}
