package com.prirara.renvinix.ble;

public interface BleScanCallback {

    /**
     * when scan end it will call this method
     * please add your logic here
     */
    void end();

}
