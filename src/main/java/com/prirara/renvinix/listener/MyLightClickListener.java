/*
 * Single-method callback that passes one Light to setLightClick.
 */
package com.prirara.renvinix.listener;

import com.prirara.renvinix.data.Light;

public interface MyLightClickListener {
    void setLightClick(Light light);
}
