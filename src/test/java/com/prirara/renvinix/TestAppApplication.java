package com.prirara.renvinix;

import com.prirara.renvinix.application.AppApplication;

/**
 * The app's own application for tests (robolectric.properties): each test's app start begins with the
 * process-wide singletons cleared, as a new process would have them, then runs AppApplication.
 */
public class TestAppApplication extends AppApplication {

    @Override
    public void onCreate() {
        AppHost.clear();
        super.onCreate();
    }
}
