/*
 * Single-method callback that passes one Light to setDeleteLightClick.
 */
package com.prirara.renvinix.listener;

import com.prirara.renvinix.data.Light;

public interface DeleteClickListener {
    void setDeleteLightClick(Light light);
}
