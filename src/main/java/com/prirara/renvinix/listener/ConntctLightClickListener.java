/*
 * Single-method callback that passes one Light to its implementer's connectLight.
 */
package com.prirara.renvinix.listener;

import com.prirara.renvinix.data.Light;

public interface ConntctLightClickListener {
    void connectLight(Light light);
}
