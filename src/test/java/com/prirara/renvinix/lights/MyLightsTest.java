package com.prirara.renvinix.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Button;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.FindLightActivity;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.data.DataManager;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class MyLightsTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static Button connect(MainActivity main) {
        // The first row's connection-state view is a button; its text ("Offline", "Not connected",
        // "Connected") is the state the tests check, and clicking it connects or disconnects.
        return (Button) Lights.row(main, R.id.my_light_listview, R.id.my_light_setting_connection_state);
    }

    // list with ota/list names, pull to refresh RSSI (one report a light), connect, disconnect, add;
    // with Bluetooth off a pull ends at once
    @Test
    public void myLights() throws Exception {
        StandInLight light = Lights.light();
        MainActivity main = Lights.start(MainActivity.class, new Intent());
        // Waits up to 5 s for the list to fill; the row then shows the saved name with the MAC's
        // last three octets.
        AppHost.idleUntil(() -> AppHost.texts(main).contains("M2 bike light"), 5000);
        assertTrue(AppHost.texts(main).contains("M2-B 00:00:01"));
        assertEquals("Offline", connect(main).getText().toString());
        PtrFrameLayout ptr = main.findViewById(R.id.ptr_main);
        // The refresh goes through Lights.run and not AppHost.idle, because the scroller only ends
        // while the clock moves.
        ptr.autoRefresh(true);
        Lights.run(4500);
        assertEquals("Not connected", connect(main).getText().toString());
        Application app = RuntimeEnvironment.getApplication();
        // Exactly one broadcast carries tag 6 after the refresh, one for the one light.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getIntExtra("tag", 0) == 6).count());
        connect(main).performClick();
        AppHost.idleUntil(() -> "Light connected".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(light.isConnected());
        // Clicking the my-light tab again re-reads the list, so the button shows the new state.
        main.findViewById(R.id.menu_my_light).performClick();
        AppHost.idle(100);
        assertEquals("Connected", connect(main).getText().toString());
        connect(main).performClick();
        AppHost.idleUntil(() -> "Light disconnected".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(light.isConnected());
        main.findViewById(R.id.add_light_btn).performClick();
        assertEquals(FindLightActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // With Bluetooth off the refresh must have ended within 1.5 s of clock time.
        StandInLight.setBluetooth(false);
        ptr.autoRefresh(true);
        Lights.run(1500);
        assertFalse(ptr.isRefreshing());
    }

    // rules: empty name refused in ModifyNameDialog, connected light not deleted
    @Test
    public void renameAndDelete() {
        StandInLight light = Lights.light();
        // Connects before the screen opens, so the first row starts connected and the delete must
        // be refused.
        BleHepler.getBleApi().connect(Lights.MAC);
        AppHost.idleUntil(light::isConnected, 5000);
        MainActivity main = Lights.start(MainActivity.class, new Intent());
        Lights.row(main, R.id.my_light_listview, R.id.swipe_close).performClick();
        assertEquals("A connected light cannot be deleted", ShadowToast.getTextOfLatestToast());
        Lights.row(main, R.id.my_light_listview, R.id.my_light_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.light_name)).setText(" ");
        dialog.findViewById(R.id.edit_light_btn).performClick();
        assertEquals("The light name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.light_name)).setText("Front");
        dialog.findViewById(R.id.edit_light_btn).performClick();
        AppHost.idle(100);
        assertFalse(dialog.isShowing());
        assertTrue(AppHost.texts(main).contains("Front 00:00:01"));
        // Disconnecting first is what lets the later delete go through.
        connect(main).performClick();
        AppHost.idleUntil(() -> !light.isConnected(), 5000);
        AppHost.idle(100);
        Lights.row(main, R.id.my_light_listview, R.id.swipe_close).performClick();
        AppHost.idle(100);
        // Deleting the only light empties the saved data, and the list shows its empty text.
        assertTrue(DataManager.getInstance().getData().getLights().isEmpty());
        assertTrue(AppHost.texts(main).contains("No lights yet"));
    }
}
