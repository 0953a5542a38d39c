/*
 * Sends an empty type 0xac request and maps the first two content bytes of the reply to
 * lightState.
 */
package com.prirara.renvinix.cmd;

public class SenSiLumLightInfo extends BaseModel {

    private int lightState;//开 关 无动静

    @Override
    public byte[] toByte() {
        this.setType((byte) 0xac);
        this.setStatus((byte) 0x00);
        return super.toByte();
    }

    @Override
    public SenSiLumLightInfo toModel(byte[] data) {
        super.toModel(data);
        byte first_byte = getContent()[0];
        byte last_byte = getContent()[1];
        // Pairs 00 FF give 0, FF 00 give 1 and FF 01 give 2; the 0xff masks let signed bytes
        // compare with these values. Any other pair leaves lightState unchanged, which is 0 on a
        // new instance.
        if ((first_byte & 0xff) == 0x00 && (last_byte & 0xff) == 0xff) {
            lightState = 0;
        }
        else if ((first_byte & 0xff) == 0xff && (last_byte & 0xff) == 0x00) {
            lightState = 1;
        }
        else if ((first_byte & 0xff) == 0xff && (last_byte & 0xff) == 0x01) {
            lightState = 2;
        }
        return this;
    }

    public int getLightState() {
        return lightState;
    }
}
