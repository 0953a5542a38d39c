package com.prirara.renvinix.control;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.StartActivity;
import com.prirara.renvinix.data.Data;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Gear;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.Scene;

import org.robolectric.RuntimeEnvironment;

import stubs.light.StandInLight;

/** The light control area's start: one stand-in light, saved as the last one, which data start reconnects. */
final class Control {
    static final String MAC = "C0:FF:EE:00:00:10";

    private Control() {
    }

    static StandInLight device(String name) {
        // Bluetooth is turned on before the device is added, so the app's scan and connect see it.
        StandInLight.setBluetooth(true);
        return StandInLight.add(name, MAC);
    }

    /** A light as Find lights saves it. */
    static Light saved(String name) {
        Light light = new Light();
        light.setMac(MAC);
        light.setName(name);
        // The name and the real name both start out the same.
        light.setRealName(name);
        return light;
    }

    /**
     * Gears are numbered 1..gears and each gets the same brightness, model 1 and type 1; for
     * example scene(7, "Long", 19, 30) gives nineteen gears at brightness 30.
     */
    static Scene scene(long id, String name, int gears, int bright) {
        Scene scene = new Scene();
        scene.setId(id);
        scene.setName(name);
        for (int i = 1; i <= gears; i++) {
            Gear gear = new Gear();
            gear.setNumber(i);
            gear.setBright(bright);
            gear.setModel(1);
            gear.setType(1);
            scene.addOrUpdateGear(gear);
        }
        return scene;
    }

    /** From the launcher activity to MainActivity, which data start opens on light control once the light is connected. */
    static MainActivity start(Light saved) {
        // Location and Bluetooth scan/connect permissions are granted through the Robolectric
        // shadow, so the launch path already holds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        Data data = DataManager.getInstance().getData();
        data.addOrUpdateLight(saved);
        data.setLastConnMac(MAC);
        // Each AppHost.follow returns the next activity started, waiting up to 30000 for it, until
        // MainActivity is reached.
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        while (!(a instanceof MainActivity)) {
            a = AppHost.follow(30000);
        }
        TextView model = a.findViewById(R.id.tvModelName);
        // An empty model-name field means the light has not answered yet; once it has text, the
        // light is connected and has replied.
        AppHost.idleUntil(() -> model.length() > 0, 15000);
        return (MainActivity) a;
    }

    /** A finger pressed at (x, y), moved by dy and lifted. */
    static void touch(View view, float x, float y, float dy) {
        // All three events share one timestamp, and metaState is 0.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
