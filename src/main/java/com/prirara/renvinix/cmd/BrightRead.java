/*
 * Sends an empty type 0xa5 request and decodes the reply: content byte 0 goes into whitch, then
 * three bytes for each of four Pwm entries, and byte 13 goes into totalGear.
 */
package com.prirara.renvinix.cmd;

public class BrightRead extends BaseModel {

    private int whitch;
    private Pwm pwms[] = new Pwm[]{new Pwm(), new Pwm(), new Pwm(), new Pwm()};
    private int totalGear;

    @Override
    public byte[] toByte() {
        this.setType((byte) 0xa5);
        this.setStatus((byte) 0x00);
        return super.toByte();
    }

    @Override
    public BrightRead toModel(byte[] data) {
        super.toModel(data);
        whitch = getContent()[0];
        // Pwm i reads index, model and bright from bytes 3i+1 to 3i+3, so Pwm 2 reads bytes 7, 8
        // and 9. The payload needs at least 14 bytes or these reads throw.
        for (int i = 0; i < pwms.length; i++) {
            pwms[i].setIndex(getContent()[i * 3 + 1]);
            pwms[i].setModel(getContent()[i * 3 + 2]);
            pwms[i].setBright(getContent()[i * 3 + 3]);
        }
        totalGear = getContent()[13];
        return this;
    }

    public int getWhitch() {
        return whitch;
    }

    public void setWhitch(int whitch) {
        this.whitch = whitch;
    }

    public Pwm[] getPwms() {
        return pwms;
    }

    public void setPwms(Pwm[] pwms) {
        this.pwms = pwms;
    }

    public int getTotalGear() {
        return totalGear;
    }

    public void setTotalGear(int totalGear) {
        this.totalGear = totalGear;
    }
}
