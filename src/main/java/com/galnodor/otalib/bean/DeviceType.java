/*
 * Device kinds that BleHelper maps to GATT services; UNKNOWN maps to none.
 */
package com.galnodor.otalib.bean;

public enum DeviceType {
    DEV_SLB, DEV_SBH_APP, DEV_SBH_OTA, UNKNOWN
}
