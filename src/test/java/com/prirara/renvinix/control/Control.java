package com.prirara.renvinix.control;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.StartActivity;
import com.prirara.renvinix.data.Data;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;

import org.robolectric.RuntimeEnvironment;

import stubs.light.StandInLight;

/** Starts the app with one saved stand-in light that data start reconnects: MainActivity on light control. */
final class Control {
    static final String MAC = "C0:FF:EE:00:00:10";
    static StandInLight light;

    static MainActivity start(String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        StandInLight.setBluetooth(true);
        light = StandInLight.add(name, MAC);
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        Light saved = new Light();
        saved.setMac(MAC);
        saved.setName(name);
        saved.setRealName(name);
        Data data = DataManager.getInstance().getData();
        data.addOrUpdateLight(saved);
        data.setLastConnMac(MAC);
        while (!(a instanceof MainActivity)) {
            a = AppHost.follow(30000);
        }
        return (MainActivity) a;
    }
}
