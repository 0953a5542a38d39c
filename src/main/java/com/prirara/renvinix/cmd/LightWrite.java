/*
 * Builds a 7-byte frame with type 0xaf, status 1 and one content byte: 0xFF for OPEN or 0x00 for
 * CLOSE.
 */
package com.prirara.renvinix.cmd;

public class LightWrite extends BaseModel {

    private int flag;

    public enum FLAG {CLOSE, OPEN}

    @Override
    public byte[] toByte() {
        this.setType((byte) 0xaf);
        this.setStatus((byte) 0x01);
        // Without an earlier flag call the byte is 0, the CLOSE value.
        this.setContent(new byte[]{(byte) (flag)});
        return super.toByte();
    }

    public LightWrite flag(FLAG flag) {
        switch (flag) {
            case OPEN: {
                this.flag = 0xFF;
                break;
            }
            case CLOSE: {
                this.flag = 0x00;
                break;
            }
        }
        return this;
    }
}
