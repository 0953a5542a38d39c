/*
 * Upgrade stages as constants; declaration order fixes each ordinal, with INIT as zero.
 */
package com.galnodor.otalib.bean;

public enum UpgradeState {
    INIT, SCAN_DEVICE, IN_UPGRADE, REBOOT
}
