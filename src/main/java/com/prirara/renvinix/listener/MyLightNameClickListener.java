/*
 * Single-method callback that passes one Light to setLightNameClick.
 */
package com.prirara.renvinix.listener;

import com.prirara.renvinix.data.Light;

public interface MyLightNameClickListener {
    void setLightNameClick(Light light);
}
