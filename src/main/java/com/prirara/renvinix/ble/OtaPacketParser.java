/*
 * A parser is loaded with set and then drained by calling getNextPacket only while hasNextPacket
 * is true, with isLast and getProgress describing the packet just returned. index starts at -1, so
 * the first packet is number 0 and progress reads 0 before any packet.
 */
package com.prirara.renvinix.ble;

/**
 * Cuts a firmware image into packets of a 2-byte little-endian packet number followed by up to
 * 16 bytes of the image; an empty image gives one packet without data, so a last packet is
 * always reached.
 */
public class OtaPacketParser {

    private static final int DATA_SIZE = 16;
    private byte[] data;
    private int total;
    private int index;

    public void set(byte[] data) {
        this.data = data;
        // Ceiling division: a 40-byte image gives (40 + 15) / 16 = 3 packets carrying 16, 16 and 8
        // bytes, and getProgress then reads 33, 66 and 100.
        total = Math.max(1, (data.length + DATA_SIZE - 1) / DATA_SIZE);
        index = -1;
    }

    public boolean hasNextPacket() {
        return index + 1 < total;
    }

    /**
     * True when the packet last returned by getNextPacket is the final one.
     */
    public boolean isLast() {
        return index == total - 1;
    }

    public byte[] getNextPacket() {
        index++;
        int offset = index * DATA_SIZE;
        int len = Math.min(DATA_SIZE, data.length - offset);
        byte[] packet = new byte[2 + len];
        // The packet number goes low byte first, then high byte.
        packet[0] = (byte) index;
        packet[1] = (byte) (index >> 8);
        System.arraycopy(data, offset, packet, 2, len);
        return packet;
    }

    /**
     * Percent of packets handed out so far.
     */
    public int getProgress() {
        return (index + 1) * 100 / total;
    }
}
