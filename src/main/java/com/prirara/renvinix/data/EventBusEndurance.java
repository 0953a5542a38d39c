/*
 * Immutable event carrying the int it was built with, read back through getType.
 */
package com.prirara.renvinix.data;

/**
 * EventBus event: type 1 shows the endurance menu entry, 0 hides it.
 */
public class EventBusEndurance {

    private int type;

    public EventBusEndurance(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
