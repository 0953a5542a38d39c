/*
 * Sends the empty type 0xa1 query and decodes the reply's temperature and ver; ReceiveManager
 * passes type 0xb1 frames here.
 */
package com.prirara.renvinix.cmd;

public class QueryInfo extends BaseModel {

    private int temperature;
    private int ver;
    private String productType;
    private String YYYYMM;

    @Override
    public byte[] toByte() {
        this.setType((byte) 0xa1);
        this.setStatus((byte) 0x00);
        return super.toByte();
    }

    @Override
    public QueryInfo toModel(byte[] data) {
        super.toModel(data);
        // Content byte 5 acts as the sign: 0 negates byte 4. So bytes 4 and 5 of 12 and 0 give
        // -12, while 12 and 1 give 12. The payload needs at least seven bytes.
        if (getContent()[5] == 0) {
            temperature = getContent()[4] * -1;
        } else {
            temperature = getContent()[4];
        }
        setVer(getContent()[6]);
        return this;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }
}
