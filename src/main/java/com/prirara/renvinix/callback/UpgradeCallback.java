/*
 * Callback with an integer progress report and separate success and failure notifications.
 */
package com.prirara.renvinix.callback;

public interface UpgradeCallback {
    void progress(int progress);

    void success();

    void fail();
}
