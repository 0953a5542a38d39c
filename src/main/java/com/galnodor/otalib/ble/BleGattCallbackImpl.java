/*
 * Callback contract for a Bluetooth LE firmware-upgrade session, which reports device type,
 * readiness, MTU, progress, status text, security-data start, connection changes and success,
 * failure or finish of the upgrade.
 */
package com.galnodor.otalib.ble;

import android.bluetooth.BluetoothGatt;

import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.DeviceType;

public interface BleGattCallbackImpl {
    void onDeviceType(DeviceType type);
    void onDeviceReady(boolean upgrading);
    void onMtuChanged(int mtu);
    void onProgress(float progress);
    void onFailed(BasePhyDevice bleDevice);
    void onFinish(BluetoothGatt gatt);
    void onStartSecurityData();
    void onStatus(String string);
    void onSlbUpgradeSuccess();
    void onConnectionStateChange(boolean connected, int status, int newState);
    void onSpecialExceptionHandling(int type);
}
