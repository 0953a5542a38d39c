/*
 * Walks the real start path once, from StartActivity to MainActivity, printing the visible texts
 * of each screen it starts. It first grants the location and Bluetooth permissions and puts one
 * light in place, so that those parts of the path find what they ask for. It then follows each
 * started activity in turn.
 */
package com.prirara.renvinix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.light.StandInLight;

/**
 * Starts the app in its host (README: mvn test -Dtest=AppLauncher; not part of the test run):
 * the stand-in API server on loopback, one stand-in light, the launcher activity through
 * AppApplication, then splash, login and data start up to MainActivity; prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        System.out.println("API stand-in at http://" + AppHost.SERVER.getHost() + "/api/");
        // Location and Bluetooth permissions are granted before the first screen, so checks for
        // them pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        // The Bluetooth adapter is switched on and a light with this name and address is added,
        // before any screen starts.
        StandInLight.setBluetooth(true);
        StandInLight.add("M2-B", "C0:FF:EE:00:00:01");
        Activity activity = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        print(activity);
        // Each pass starts the next activity the current one started; follow fails after 20 s if
        // none starts before MainActivity.
        while (!(activity instanceof MainActivity)) {
            activity = AppHost.follow(20000);
            print(activity);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + AppHost.texts(activity));
    }
}
