package com.prirara.renvinix.scenes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.StartActivity;
import com.prirara.renvinix.data.Data;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.Scene;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {
    static final String MAC = "C0:FF:EE:00:12:01";

    @After
    public void tearDown() {
        AppHost.reset();
    }

    static MainActivity scenes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StandInLight.setBluetooth(true);
        StandInLight.add("M2", MAC);
        Light light = new Light();
        light.setMac(MAC);
        light.setName("M2");
        Data data = DataManager.getInstance().getData();
        data.addOrUpdateLight(light);
        data.setLastConnMac(MAC);
        Scene night = new Scene();
        night.setId(5);
        night.setName("Night");
        light.currScene();
        light.addOrUpdateScene(night);
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        while (!(a instanceof MainActivity)) {
            a = AppHost.follow(30000);
        }
        ((RadioButton) a.findViewById(R.id.menu_scene_manager)).performClick();
        AppHost.idle(200);
        return (MainActivity) a;
    }

    @Test
    public void explore() {
        MainActivity main = scenes();
        System.out.println("TEXTS " + AppHost.texts(main) + " " + ShadowToast.getTextOfLatestToast());
    }
}
