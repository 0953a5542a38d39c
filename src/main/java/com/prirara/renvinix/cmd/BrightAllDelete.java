/*
 * Builds a 7-byte frame with type 0xa6, status 1 and one content byte, 239 (0xEF).
 */
package com.prirara.renvinix.cmd;

public class BrightAllDelete extends BaseModel {

    private int flag = 239;

    public byte[] toByte() {
        this.setType((byte) 0xa6);
        this.setStatus((byte) 0x01);
        this.setContent(new byte[]{(byte) (flag)});
        return super.toByte();
    }
}
