/*
 * Mutable holder for three int values with plain getters and setters; the setters store any int as
 * given, with no check on the one-byte range.
 */
package com.prirara.renvinix.cmd;

/**
 * One PWM channel of a gear frame: index, model and bright, one byte each.
 */
public class Pwm {

    private int index;
    private int model;
    private int bright;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getBright() {
        return bright;
    }

    public void setBright(int bright) {
        this.bright = bright;
    }
}
