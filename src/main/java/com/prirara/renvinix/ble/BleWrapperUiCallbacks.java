/*
 * Events that BleWrapper sends from its scan callback and its GATT callback; every GATT event
 * carries the gatt and device, so implementations need not keep their own references.
 */
package com.prirara.renvinix.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Events BleWrapper reports from scanning and from its GATT callback.
 */
public interface BleWrapperUiCallbacks {

    /**
     * scanRecord holds the raw advertisement bytes of the scan result, and rssi is in dBm.
     */
    void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Called before service discovery is requested.
     */
    void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

    void uiDeviceConnecting(BluetoothGatt gatt, BluetoothDevice device);

    void uiDeviceDisconnecting(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * By the time this arrives, BleWrapper has closed the gatt and emptied its service cache.
     */
    void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

    void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

    void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                    List<BluetoothGattCharacteristic> chars);

    void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic characteristic);

    /**
     * strValue is the value as hex text, intValue its first byte unsigned (0 when empty), and
     * timestamp the local time as HH:mm:ss.SSS.
     */
    void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                     BluetoothGattCharacteristic ch, String strValue, int intValue,
                                     byte[] rawValue, String timestamp);

    /**
     * Carries no value of its own; the new value is read from characteristic.getValue().
     */
    void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                           BluetoothGattCharacteristic characteristic);

    /**
     * description is the written value as hex text, in both the successful and the failed case.
     */
    void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                           BluetoothGattCharacteristic ch, String description);

    void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                       BluetoothGattCharacteristic ch, String description);

    void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi);
}
