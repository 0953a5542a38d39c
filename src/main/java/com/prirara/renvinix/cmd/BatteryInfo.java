/*
 * Battery frame: toByte sends a type 0xa4 request with no payload, and toModel decodes content
 * bytes 2 and 3 into temperature and byte 4 into battery.
 */
package com.prirara.renvinix.cmd;

import android.util.Log;

public class BatteryInfo extends BaseModel {

    private int temperature, battery;

    @Override
    public byte[] toByte() {
        this.setType((byte) 0xa4);
        this.setStatus((byte) 0x00);
        return super.toByte();
    }

    @Override
    public BatteryInfo toModel(byte[] data) {
        super.toModel(data);
        // Example: bytes 2 and 3 of 2 and 5 give 25. Bytes are signed, so values above 127 count
        // as negative.
        temperature = getContent()[2] * 10 + getContent()[3];
        battery = getContent()[4];
        Log.e("bat===", battery + "");

        return this;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getBattery() {
        return battery;
    }

    public enum BatteryLeft {
        Low, Middle, High
    }
}
