package com.prirara.renvinix.ble;

public class RssiHelper {
    /**
     * Maps RSSI in dBm to a 0-4 level; below -90 gives 0, -90 gives 1, -80 gives 2, -70 gives 3,
     * -66 and above give 4.
     */
    public static int rssiToInt(int rssi) {
        return rssi < -90 ? 0 :
                rssi >= -90 && rssi < -83 ? 1 :
                        rssi >= -83 && rssi < -75 ? 2 :
                                rssi >= -75 && rssi < -66 ? 3 : 4;
    }
}
