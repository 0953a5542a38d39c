/*
 * Builds and parses the frame shared by the cmd classes: start byte 0xDE, a length byte holding
 * the whole frame length, type, status, a content payload, a checksum and end byte 0xED.
 * Subclasses either set type, status and content and call toByte, or call toModel on a received
 * frame and read their fields from getContent.
 */
package com.prirara.renvinix.cmd;

import com.renvinix.znlib.common.MyLogger;

import java.util.Arrays;

public class BaseModel {
    private byte start = (byte) 0xDE, len;
    private byte type, status;
    private byte[] content = {};
    private byte cs;
    private byte end = (byte) 0xED;

    private MyLogger logger = MyLogger.getLogger("BaseModel");

    public BaseModel() {
    }

    public BaseModel(byte type, byte status) {
        this(type, status, new byte[]{});
    }

    public BaseModel(byte type, byte status, byte[] content) {
        this.type = type;
        this.status = status;
        this.content = content;
    }

    public byte[] toByte() {
        // Six fixed bytes wrap the content, so an empty payload gives a 6-byte frame and a 14-byte
        // payload a 20-byte frame; a length above 255 does not fit the length byte.
        byte[] total = new byte[6 + content.length];
        total[0] = start;
        total[1] = (byte) total.length;
        total[2] = type;
        total[3] = status;
        if (content.length > 0) {
            System.arraycopy(content, 0, total, 4, content.length);
        }
        // 校验和：长度字节与type到内容末尾各字节异或
        cs = total[1];
        for (int i = 2; i < total.length - 2; i++) {
            cs ^= total[i];
        }
        total[total.length - 2] = cs;
        total[total.length - 1] = end;
        return total;
    }

    public BaseModel toModel(byte[] data) {
        // Start, end, length and checksum are not verified, and arrays shorter than six bytes
        // throw.
        len = data[1];
        type = data[2];
        status = data[3];
        if (data.length == 6) {
            content = new byte[]{};
        } else {
            // The content is every byte between status and the checksum.
            content = Arrays.copyOfRange(data, 4, data.length - 2);
        }
        cs = data[data.length - 2];
        return this;
    }

    public byte getLen() {
        return len;
    }

    public void setLen(byte len) {
        this.len = len;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte getCs() {
        return cs;
    }

    public void setCs(byte cs) {
        this.cs = cs;
    }
}
