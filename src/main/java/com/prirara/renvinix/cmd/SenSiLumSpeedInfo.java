/*
 * Sends an empty type 0xab request and maps the first two content bytes of the reply to
 * speedState.
 */
package com.prirara.renvinix.cmd;

public class SenSiLumSpeedInfo extends BaseModel {
    private int speedState;//高速、低速、关

    @Override
    public byte[] toByte() {
        this.setType((byte) 0xab);
        this.setStatus((byte) 0x00);
        return super.toByte();
    }

    @Override
    public SenSiLumSpeedInfo toModel(byte[] data) {
        super.toModel(data);
        byte first_byte = getContent()[0];
        byte last_byte = getContent()[1];
        // Pairs 00 FF give 0, FF 00 give 1 and FF 01 give 2; the masks handle signed bytes. Any
        // other pair leaves speedState unchanged, which is 0 on a new instance.
        if ((first_byte & 0xff) == 0x00 && (last_byte & 0xff) == 0xff) {
            speedState = 0;
        }
        else if ((first_byte & 0xff) == 0xff && (last_byte & 0xff) == 0x00) {
            speedState = 1;
        }
        else if ((first_byte & 0xff) == 0xff && (last_byte & 0xff) == 0x01) {
            speedState = 2;
        }
        return this;
    }

    public int getSpeedState() {
        return speedState;
    }
}
