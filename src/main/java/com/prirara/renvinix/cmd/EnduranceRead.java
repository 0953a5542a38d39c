/*
 * Sends an empty type 0xa9 request and decodes the reply into leaveHour, leaveMinute and
 * briPercent; ReceiveManager copies these into Endurance when a type 0xba frame arrives.
 */
package com.prirara.renvinix.cmd;

public class EnduranceRead extends BaseModel {

    private int leaveHour;
    private int leaveMinute;
    private int briPercent;

    @Override
    public byte[] toByte() {
        this.setType((byte) 0xa9);
        this.setStatus((byte) 0x00);
        return super.toByte();
    }

    @Override
    public EnduranceRead toModel(byte[] data) {
        super.toModel(data);
        leaveHour = getContent()[0];
        leaveMinute = getContent()[1];
        // Content byte 2 is skipped, and the payload needs at least four bytes.
        briPercent = getContent()[3];
        return this;
    }

    public int getLeaveHour() {
        return leaveHour;
    }

    public void setLeaveHour(int leaveHour) {
        this.leaveHour = leaveHour;
    }

    public int getLeaveMinute() {
        return leaveMinute;
    }

    public void setLeaveMinute(int leaveMinute) {
        this.leaveMinute = leaveMinute;
    }

    public int getBriPercent() {
        return briPercent;
    }

    public void setBriPercent(int briPercent) {
        this.briPercent = briPercent;
    }
}
