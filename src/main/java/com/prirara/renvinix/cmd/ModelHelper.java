/*
 * Returns the 6-byte type 0xa1 query frame, byte for byte what QueryInfo.toByte produces.
 */
package com.prirara.renvinix.cmd;

public class ModelHelper {

    // type 0xa1 查询设备信息的命令
    public static byte[] queryProcInfo() {
        final byte type = (byte) 0xa1, status = 0x00;
        return new BaseModel(type, status).toByte();
    }
}
