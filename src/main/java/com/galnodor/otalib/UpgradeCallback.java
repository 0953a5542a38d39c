/*
 * Receives upgrade events; a failure carries a BasePhyDevice whose name, address and failure code
 * are plain strings.
 */
package com.galnodor.otalib;

import com.galnodor.otalib.bean.BasePhyDevice;

/**
 * Status, progress and result of an upgrade run by PhyCore.
 */
public interface UpgradeCallback {
    void onStatus(String msg);

    void onProgress(double progress);

    void onFailed(BasePhyDevice device);

    void onSuccess();

    void onSpecialExceptionHandling(int resultCode);
}
