/*
 * Utilities shared by the Robolectric tests, all static. Loading the class starts one API server
 * for the whole JVM and publishes its host in a system property. The idle methods step the main
 * looper's clock while sleeping in real time, so that work on real background threads can post
 * back. follow and start turn started intents into live activities. reset drains HTTP calls and
 * executors after a test, and clear nulls the singletons at each app start.
 */
package com.prirara.renvinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirara.renvinix.application.AppApplication;
import com.zhy.http.okhttp.OkHttpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import stubs.server.ApiServer;

/**
 * Test host: the stand-in API server on loopback (the app reaches it through the setting
 * renvinix.api.host), main-looper pumping while background threads work, following started
 * activities, and clearing the app's process-wide singletons between tests.
 */
public final class AppHost {

    /**
     * Created once when the class loads; every test in the JVM shares this server and the data it
     * holds.
     */
    public static final ApiServer SERVER;

    static {
        try {
            // Port 0 lets the server take any free port, so getHost carries the port actually
            // bound.
            SERVER = new ApiServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SERVER.start();
        // Set while the class loads, so it is in place before any test code that names AppHost
        // goes on to start the app.
        System.setProperty("renvinix.api.host", SERVER.getHost());
    }

    private AppHost() {
    }

    /** Runs the main looper (and its clock) in small steps until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline uses the wall clock, not the looper clock, which idle moves faster than
        // real time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            // Each round moves the looper clock 20 ms and sleeps about 10 ms in real time.
            idle(20);
        }
    }

    /** Lets the main looper's clock move on by the given time, while background threads run. */
    public static void idle(long millis) {
        // Steps of 10 ms of looper time and 5 ms of real sleep. For example, idle(100) runs 10
        // steps, moving the clock 100 ms while sleeping about 50 ms.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs whatever was posted during the last sleep without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts and starts it in turn. */
    public static Activity follow(long timeoutMillis) {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda. getNextStartedActivity takes
        // the intent off the list, so each started activity is seen once.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                timeoutMillis);
        return start(next[0]);
    }

    public static Activity start(Intent intent) {
        try {
            // The intent must name an explicit component; the class is loaded by that name and
            // must be an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup drives the activity through create, start and resume to visible. The short
            // idle then runs what those steps posted.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle(50);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A settings app whose app-details page has another class name than the one the app names, as on many devices;
     * starting an activity that nothing resolves then throws, as on a device.
     */
    public static void settingsWithOtherDetailsPage() {
        // The app-details action with a package scheme resolves to this class, which need not be
        // the one the app names.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(details, filter);
        // Makes starting an activity that no registered component resolves throw, as it would on a
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** Visible texts of the activity's views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown skips its whole subtree, so hidden texts never appear in the
        // list.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields extend TextView, so their texts are collected too; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * After a test: lets the app's worker threads and HTTP calls finish, so that nothing they post
     * reaches the next test (TestAppApplication clears the singletons at each app start).
     */
    public static void reset() {
        try {
            // Reads OkHttpUtils's static client by reflection. A client swapped in by initClient
            // is the one drained here.
            Field field = OkHttpUtils.class.getDeclaredField("client");
            field.setAccessible(true);
            Dispatcher dispatcher = ((OkHttpClient) field.get(null)).dispatcher();
            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 s for running and queued calls to reach zero; when time runs out, the
            // loop ends without an error.
            while (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0
                    && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Each named executor field of the application is shut down and given up to 20 s. A
        // missing field or an interrupt fails the test.
        for (String pool : new String[] {"pool", "pool1", "pool_ota"}) {
            try {
                Field field = AppApplication.class.getDeclaredField(pool);
                field.setAccessible(true);
                ExecutorService executor = (ExecutorService) field.get(RuntimeEnvironment.getApplication());
                executor.shutdown();
                executor.awaitTermination(20, TimeUnit.SECONDS);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Clears the process-wide singletons, as a new start of the app would find them. */
    public static void clear() {
        clear("com.prirara.renvinix.ble.BleHepler", "bleHepler");
        clear("com.prirara.renvinix.data.DataManager", "dataManager");
        clear("com.prirara.renvinix.data.Endurance", "endurance");
        clear("com.prirara.renvinix.activity.MainActivity", "instance");
        clear("com.prirara.renvinix.exception.CrashHandler", "crashHandler");
        clear("com.galnodor.otalib.PhyCore", "mInstance");
        clear("org.greenrobot.eventbus.EventBus", "defaultInstance");
        // These boolean flags are set back to false.
        for (String flag : new String[] {"isNeedTime", "isStartTime", "isQueryInfoReceived", "isBatteryInfoReceived"}) {
            clear("com.prirara.renvinix.utils.ReceiveNotifyTimeUtil", flag);
        }
    }

    private static void clear(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            // A primitive boolean can't take null, so it gets false; every other field gets null,
            // so only boolean and reference fields can be listed.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        } catch (ReflectiveOperationException e) {
            // A renamed class or field makes the test fail here instead of keeping stale state.
            throw new IllegalStateException(e);
        }
    }
}
