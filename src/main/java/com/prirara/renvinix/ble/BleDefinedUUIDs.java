/*
 * Constant UUIDs of the light's GATT layout, parsed once when the class loads so callers can
 * compare them with UUID.equals.
 */
package com.prirara.renvinix.ble;

import java.util.UUID;

/**
 * UUIDs of the light's GATT service: the read/write (notifying) frame characteristic, its
 * alternative on other hardware, the single-command characteristic used by BleHepler.startOta,
 * and the standard client configuration descriptor.
 */
public class BleDefinedUUIDs {
    public static final UUID ServiceUUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID ReadWriteCharacteristicUUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID ReadWriteCharacteristicUUID3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_SINGLE_COMMAND = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    /**
     * The standard 2902 client configuration descriptor, which BleWrapper writes to turn
     * notifications on and off.
     */
    public static final UUID ClientCharacteristicConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
