package com.prirara.renvinix.listener;

import com.prirara.renvinix.data.Gear;

/**
 * Callbacks for one Gear item; the row height accompanies only the open event.
 */
public interface LightControClickListener {
    void onOpenViewClick(Gear gear, int rowHeight);
    void onDeleteGear(Gear gear);
}
