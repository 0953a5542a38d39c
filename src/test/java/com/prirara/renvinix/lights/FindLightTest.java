/*
 * Robolectric tests for FindLightActivity. One checks that a scan lists only lights not yet saved,
 * with their signal icon, and that checking a row saves it and closes the screen. The other checks
 * that with Bluetooth off the refresh on resume stops, and that a denied location permission sends
 * the user to the app's details settings page. Lights.light supplies a saved light and
 * StandInLight adds unsaved ones.
 */
package com.prirara.renvinix.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.FindLightActivity;
import com.prirara.renvinix.data.DataManager;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class FindLightTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    // the scan lists each unsaved light once (saved ones left out), check saves it
    @Test
    public void findAndSave() throws Exception {
        Lights.light();
        // An unsaved light next to the saved one, so a count of 1 shows the saved one is left out.
        StandInLight.add("T2-C", "C0:FF:EE:00:00:02");
        FindLightActivity find = Lights.start(FindLightActivity.class, new Intent());
        Lights.run(5000);
        ListView list = find.findViewById(R.id.find_light_listview);
        assertEquals(1, list.getAdapter().getCount());
        // A row shows the name followed by the last three bytes of the MAC.
        assertTrue(AppHost.texts(find).contains("T2-C 00:00:02"));
        assertEquals(R.drawable.icon_nosigna_4, Lights.image(find, R.id.find_light_listview, R.id.secene_iv));
        Lights.row(find, R.id.find_light_listview, R.id.light_check_btn).performClick();
        AppHost.idle(100);
        assertNotNull(DataManager.getInstance().getData().findLight("C0:FF:EE:00:00:02"));
        // Two lights: the one from Lights.light plus the one just checked.
        assertEquals(2, DataManager.getInstance().getData().getLights().size());
        assertTrue(find.isFinishing());
    }

    // Rules: with Bluetooth off the refresh on resume ends; a denied location permission opens the app's details page
    @Test
    public void bluetoothOffAndPermissionDenied() throws Exception {
        Lights.light();
        // Bluetooth is off before the activity starts, so the refresh on resume has nothing to
        // scan.
        StandInLight.setBluetooth(false);
        FindLightActivity find = Lights.start(FindLightActivity.class, new Intent());
        Lights.run(2000);
        assertFalse(((PtrFrameLayout) find.findViewById(R.id.ptr_main)).isRefreshing());
        AppHost.settingsWithOtherDetailsPage();
        // The result for request code 1 is passed straight in, as a denial of fine location.
        find.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The settings page is started for a result, so it is read from the started-for-result
        // queue.
        Intent details = shadowOf(find).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    }
}
