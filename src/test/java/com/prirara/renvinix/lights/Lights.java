package com.prirara.renvinix.lights;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;

import org.robolectric.RuntimeEnvironment;

import stubs.light.StandInLight;

/** Shared set-up of the lights tests: Bluetooth on, a stand-in light, optionally saved. */
final class Lights {
    static final String MAC = "C0:FF:EE:00:00:01";

    static StandInLight light(boolean saved) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StandInLight.setBluetooth(true);
        StandInLight light = StandInLight.add("M2-B", MAC);
        if (saved) {
            Light l = new Light();
            l.setMac(MAC);
            l.setName("M2-B");
            l.setRealName("M2-B");
            DataManager.getInstance().getData().addOrUpdateLight(l);
        }
        return light;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return cls.cast(AppHost.start(intent.setClass(RuntimeEnvironment.getApplication(), cls)));
    }

    static View row(Activity a, int listId, int viewId) {
        return ((ListView) a.findViewById(listId)).getChildAt(0).findViewById(viewId);
    }
}
