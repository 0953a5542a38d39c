package com.prirara.renvinix.lights;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import stubs.light.StandInLight;

/** Shared set-up of the lights tests: Bluetooth on, a stand-in light, saved. */
final class Lights {
    static final String MAC = "C0:FF:EE:00:00:01";

    static StandInLight light() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StandInLight.setBluetooth(true);
        StandInLight light = StandInLight.add("M2-B", MAC);
        Light l = new Light();
        l.setMac(MAC);
        l.setName("M2-B");
        l.setRealName("M2-B");
        DataManager.getInstance().getData().addOrUpdateLight(l);
        return light;
    }

    /**
     * Moves the clock on while running due tasks one by one: the pull-to-refresh scroller posts
     * itself again at once until the clock moves, which AppHost.idle's idleFor never lets it see.
     */
    static void run(long millis) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each 5 ms step runs at most 50 due tasks, so a task that reposts itself cannot hang the
        // loop; run(4500) takes 900 steps and moves the clock 4.5 s.
        for (long t = 0; t < millis; t += 5) {
            for (int i = 0; i < 50 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            Thread.sleep(2);
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setClass replaces any component the intent named, so callers pass a bare Intent;
        // cls.cast throws ClassCastException if AppHost.start returns another activity.
        return cls.cast(AppHost.start(intent.setClass(RuntimeEnvironment.getApplication(), cls)));
    }

    static View row(Activity a, int listId, int viewId) {
        // getChildAt(0) is the first laid-out row; with an empty list it returns null and
        // findViewById throws a NullPointerException.
        return ((ListView) a.findViewById(listId)).getChildAt(0).findViewById(viewId);
    }

    /** The resource the first row's image view was set from. */
    static int image(Activity a, int listId, int viewId) {
        // Reads the id from Robolectric's drawable shadow, so tests can compare it with an
        // R.drawable value.
        return shadowOf(((ImageView) row(a, listId, viewId)).getDrawable()).getCreatedFromResId();
    }
}
