/*
 * Builds a type 0xa2, status 1 frame with a 14-byte payload. Byte 0 is whitch, bytes 1 to 12 hold
 * index, model and bright for four Pwm entries, and byte 13 holds the code picked by flag. Callers
 * chain whitch, the PwmModel and PwmBright setters and flag, then call toByte.
 */
package com.prirara.renvinix.cmd;

public class BrightWrite extends BaseModel {

    private int whitch;//场景几
    private Pwm pwms[] = new Pwm[]{new Pwm(), new Pwm(), new Pwm(), new Pwm()};
    private int flag;

    public enum FLAG {PREVIEW, ADD_UPDATE, DELETE, SCENE_START, SCENE_END}

    public byte[] toByte() {
        this.setType((byte) 0xa2);
        this.setStatus((byte) 0x01);
        // If flag was never called, byte 13 is 0, the same code as SCENE_START.
        byte[] content = new byte[14];
        content[0] = (byte) whitch;
        for (int i = 0; i < pwms.length; i++) {
            content[i * 3 + 1] = (byte) pwms[i].getIndex();
            content[i * 3 + 2] = (byte) pwms[i].getModel();
            content[i * 3 + 3] = (byte) pwms[i].getBright();
        }
        content[13] = (byte) flag;
        this.setContent(content);
        return super.toByte();
    }

    public BrightWrite whitch(int whitch) {
        this.whitch = whitch;
        return this;
    }

    /**
     * The two-argument setters also set that Pwm's index to 1. pwmNum must be 0 to 3 or the array
     * access throws.
     */
    public BrightWrite PwmModel(int pwmNum, int pwmModel) {
        pwms[pwmNum].setIndex(0x01);
        pwms[pwmNum].setModel(pwmModel);
        return this;
    }

    public BrightWrite PwmBright(int pwmNum, int pwmBright) {
        pwms[pwmNum].setIndex(0x01);
        pwms[pwmNum].setBright(pwmBright);
        return this;
    }
    //pwmNum, index, pwmBright, pwmModel;
    public BrightWrite PwmBright(int pwmNum, int pwmModelIndex, int pwmBright, int pwmModel) {
        // Unlike the two-argument setters, this one writes the caller's index as given.
        pwms[pwmNum].setIndex(pwmModelIndex);
        pwms[pwmNum].setBright(pwmBright);
        pwms[pwmNum].setModel(pwmModel);
        return this;
    }

    public BrightWrite flag(FLAG flag) {
        switch (flag) {
            case PREVIEW: {
                this.flag = 0xcc;
                break;
            }
            case ADD_UPDATE: {
                this.flag = 0xbb;
                break;
            }
            case DELETE: {
                this.flag = 0xaa;
                break;
            }
            case SCENE_START:
                this.flag = 0x00;
                break;
            case SCENE_END:
                this.flag = 0xFF;
                break;
        }
        return this;
    }
}
