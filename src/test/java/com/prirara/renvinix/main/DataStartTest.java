package com.prirara.renvinix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.DataStartedActivity;
import com.prirara.renvinix.activity.StartActivity;
import com.prirara.renvinix.data.Data;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.data.UserHelper;
import com.prirara.renvinix.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class DataStartTest {

    static final String SEEN = "C0:FF:EE:00:00:01", UNSEEN = "C0:FF:EE:00:00:02";

    @After
    public void tearDown() {
        AppHost.reset();
    }

    // permissions granted, Bluetooth on, light SEEN saved with the given last mac, guest login up to data start
    static StandInLight launch(String last) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the start flow asks for, so no permission dialog stops it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        StandInLight.setBluetooth(true);
        StandInLight light = StandInLight.add("M2", SEEN);
        save(SEEN, last);
        AppHost.start(new Intent(app, StartActivity.class));
        // Follows the start screen's chain of started screens up to the data-start screen, waiting
        // up to 20 s.
        AppHost.follow(20000);
        return light;
    }

    static void save(String mac, String last) {
        Data data = DataManager.getInstance().getData();
        Light light = new Light();
        light.setMac(mac);
        light.setName("M2");
        light.setRealName("M2");
        data.addOrUpdateLight(light);
        // The last-connected MAC decides which light the start flow tries to reconnect; "" means
        // none.
        data.setLastConnMac(last);
    }

    private static int landing() {
        // A one-slot array holds the intent because a lambda cannot assign a local variable.
        // getNextStartedActivity consumes what it returns, so each call sees a new start. If the
        // extra is missing, the default 0 matches no R.id and the assert fails.
        Intent[] next = new Intent[1];
        AppHost.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, 20000);
        return next[0].getIntExtra("home_show_index", 0);
    }

    @Test // the last light, seen in the scan, is reconnected and the main screen opens on light control
    public void reconnectsLastLight() {
        StandInLight light = launch(SEEN);
        // The last light was found in the scan, so the flow goes on to the main screen and
        // reconnects it.
        Activity main = AppHost.follow(20000);
        assertTrue(light.isConnected());
        assertTrue(((RadioButton) main.findViewById(R.id.menu_light_control)).isChecked());
    }

    @Test // missing permissions show the CommonDialog; cancel closes the screen
    public void asksForPermissions() {
        // No permissions are granted here, so the screen shows its permission dialog at once.
        Activity activity = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), DataStartedActivity.class));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.apply_permission_tips),
                ((TextView) dialog.findViewById(R.id.dialog_desc_txt)).getText().toString());
        // The left button is cancel; it finishes the screen.
        dialog.findViewById(R.id.dialog_left_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test // OK opens the permission screen; a denial offers the settings page, a grant goes on to the main screen
    public void requestsPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = AppHost.start(new Intent(app, DataStartedActivity.class));
        // The right button is OK; it starts the screen that requests the permissions.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
        Activity screen = AppHost.follow(5000);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Request code 1 with every result PERMISSION_DENIED makes the screen offer the settings
        // page.
        screen.onRequestPermissionsResult(1, asked, denied);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.apply_permission_location_tip),
                ((TextView) dialog.findViewById(R.id.dialog_desc_txt)).getText().toString());
        AppHost.settingsWithOtherDetailsPage();
        dialog.findViewById(R.id.dialog_right_btn).performClick();
        // The data-start screen, not the permission screen, starts the settings page for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // With the activity check off, Robolectric does not throw on started intents that no
        // activity resolves.
        shadowOf(app).checkActivities(false);
        // Coming back from settings makes the permission screen open and ask again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        screen = AppHost.follow(5000);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // new int[] is all zeros, and 0 is PERMISSION_GRANTED, so every permission counts as
        // granted.
        screen.onRequestPermissionsResult(1, asked, new int[asked.length]);
        // No light was saved in this test, so the main screen opens on my lights.
        assertEquals(R.id.menu_my_light, landing());
    }

    @Test // rule: no saved mac, Bluetooth off, light not saved, not seen in scan, sync failure -> my lights
    public void fallsBackToMyLights() {
        // Case "no saved MAC": launch("") leaves no light to reconnect.
        launch("");
        assertEquals(R.id.menu_my_light, landing());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DataStartedActivity.class);
        // In order: Bluetooth off (only i == 0); the last MAC is not among the saved lights; saved
        // but not found in the scan; sync failure, made by uid -1 below.
        String[][] cases = {{SEEN, SEEN}, {SEEN, UNSEEN}, {UNSEEN, UNSEEN}, {SEEN, SEEN}};
        for (int i = 0; i < cases.length; i++) {
            StandInLight.setBluetooth(i != 0);
            save(cases[i][0], cases[i][1]);
            if (i == 3) {
                User user = UserHelper.getUser();
                user.setUid(-1);
                // Saving the user with uid -1 makes the sync in case 3 fail.
                PreferenceUtils.setSerializable("userInfo", user);
            }
            AppHost.start(start);
            assertEquals("case " + i, R.id.menu_my_light, landing());
        }
    }
}
