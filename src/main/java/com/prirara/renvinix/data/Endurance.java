/*
 * Lazily created single instance shared across the app; getInstance is synchronized so only one
 * object is made, while the getters and setters are not, and every value reads 0 until first set.
 */
package com.prirara.renvinix.data;

/**
 * Remaining run time (hours, minutes) and brightness percent last read from the light (0xba).
 */
public class Endurance {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Endurance endurance;

    private int hour;
    private int min;
    private int briPercent;

    private Endurance() {
    }

    public static synchronized Endurance getInstance() {
        if (endurance == null) {
            endurance = new Endurance();
        }
        return endurance;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getBriPercent() {
        return briPercent;
    }

    public void setBriPercent(int briPercent) {
        this.briPercent = briPercent;
    }
}
