/*
 * Immutable value object: the device name, address and failure code are strings fixed once in the
 * constructor.
 */
package com.galnodor.otalib.bean;

/**
 * The device an upgrade failed on, with the failure code.
 */
public class BasePhyDevice {
    private final String name;
    private final String address;
    private final String code;

    public BasePhyDevice(String name, String address, String code) {
        this.name = name;
        this.address = address;
        this.code = code;
    }
}
