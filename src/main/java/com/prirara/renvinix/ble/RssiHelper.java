package com.prirara.renvinix.ble;

public class RssiHelper {
    /**
     * Maps RSSI in dBm to a 0-4 level; below -90 gives 0, -80 gives 2, -70 gives 3.
     */
    public static int rssiToInt(int rssi) {
        return rssi < -90 ? 0 :
                rssi > -89 && rssi < -83 ? 1 :
                        rssi > -82 && rssi < -75 ? 2 :
                                rssi > -74 && rssi < -66 ? 3 : 4;
    }
}
