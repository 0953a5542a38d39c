/*
 * Enum of OTA modes with a single constant, MULTIPLE_DEVICES.
 */
package com.galnodor.otalib.bean;

public enum OtaType {
    MULTIPLE_DEVICES
}
