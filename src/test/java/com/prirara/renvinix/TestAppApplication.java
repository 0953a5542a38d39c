/*
 * The application class used under tests. It resets the process-wide state before each app start,
 * so a test sees the app as a fresh process would.
 */
package com.prirara.renvinix;

import com.blankj.utilcode.util.Utils;
import com.prirara.renvinix.application.AppApplication;

/**
 * The app's own application for tests (robolectric.properties): each test's app start begins with the
 * process-wide singletons cleared, as a new process would have them (utilcode's cached application
 * too), then runs AppApplication.
 */
public class TestAppApplication extends AppApplication {

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so AppApplication builds its singletons anew; Utils is given
        // this application before the app code runs.
        AppHost.clear();
        Utils.init(this);
        super.onCreate();
    }
}
