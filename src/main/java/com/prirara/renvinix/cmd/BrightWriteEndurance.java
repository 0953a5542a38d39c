/*
 * Builds a type 0xaa, status 1 frame with the same 14-byte Pwm layout as BrightWrite. Here byte 0
 * is fixed at 0x01 and byte 13 at 0xCC, the code BrightWrite uses for PREVIEW.
 */
package com.prirara.renvinix.cmd;

public class BrightWriteEndurance extends BaseModel {

    private Pwm pwms[] = new Pwm[]{new Pwm(), new Pwm(), new Pwm(), new Pwm()};

    public byte[] toByte() {
        this.setType((byte) 0xaa);
        this.setStatus((byte) 0x01);
        byte[] content = new byte[14];
        content[0] = (byte) 0x01; // target Light
        for (int i = 0; i < pwms.length; i++) {
            content[i * 3 + 1] = (byte) pwms[i].getIndex();
            content[i * 3 + 2] = (byte) pwms[i].getModel();
            content[i * 3 + 3] = (byte) pwms[i].getBright();
        }
        content[13] = (byte) 0xCC;
        this.setContent(content);
        return super.toByte();
    }

    /**
     * Both setters also set that Pwm's index to 1; pwmNum must be 0 to 3.
     */
    public BrightWriteEndurance PwmModel(int pwmNum, int pwmModel) {
        pwms[pwmNum].setIndex(0x01);
        pwms[pwmNum].setModel(pwmModel);
        return this;
    }

    public BrightWriteEndurance PwmBright(int pwmNum, int pwmBright) {
        pwms[pwmNum].setIndex(0x01);
        pwms[pwmNum].setBright(pwmBright);
        return this;
    }
}
