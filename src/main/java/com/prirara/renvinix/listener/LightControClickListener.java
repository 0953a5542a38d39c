package com.prirara.renvinix.listener;

import com.prirara.renvinix.data.Gear;

/**
 * Callbacks for one Gear item; position accompanies only the open event.
 */
public interface LightControClickListener {
    void onOpenViewClick(Gear gear, int position);
    void onDeleteGear(Gear gear);
}
