/*
 * FirmWareFile builds one Partition per contiguous run, and BleHelper reads it to build partition
 * commands and checksums. The blocks list is kept as passed in, not copied.
 */
package com.galnodor.otalib.bean;

import java.util.List;

/**
 * One contiguous run of firmware data: its address (8 hex digits), length in bytes and the data as
 * blocks of hex commands.
 */
public class Partition {
    private final String address;
    /**
     * Equals the total bytes across all commands in blocks.
     */
    private final int partitionLength;
    private final List<List<String>> blocks;

    public Partition(String address, int partitionLength, List<List<String>> blocks) {
        this.address = address;
        this.partitionLength = partitionLength;
        this.blocks = blocks;
    }

    public String getAddress() {
        return address;
    }

    public int getPartitionLength() {
        return partitionLength;
    }

    public List<List<String>> getBlocks() {
        return blocks;
    }
}
