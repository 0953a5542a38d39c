/*
 * Robolectric test of the group networking list that MainActivity shows from its menu. Each saved
 * light becomes a row, and a signal icon is chosen from the RSSI that a pull-to-refresh scan
 * reports. The set button opens GroupNetAdjustActivity. The test adds a second saved light that is
 * seen only through Robolectric's shadow LE scanner at -90 dBm, so the two rows end with different
 * icons. With Bluetooth off, a pull ends without a scan.
 */
package com.prirara.renvinix.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.GroupNetAdjustActivity;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class GroupNetworkingTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /**
     * Returns the resource id the row's signal ImageView was set from. row indexes the ListView's
     * child views, so it only works for rows already laid out.
     */
    private static int signal(MainActivity main, int row) {
        View view = ((ListView) main.findViewById(R.id.fragment_group_network_set_listview)).getChildAt(row);
        return shadowOf(((ImageView) view.findViewById(R.id.item_networking_set_signal)).getDrawable()).getCreatedFromResId();
    }

    // menu -> group networking list, pull to refresh RSSI (-90 dBm is a weak signal), set button opens
    // GroupNetAdjustActivity; with Bluetooth off a pull ends at once
    @Test
    public void groupNetworking() throws Exception {
        Lights.light();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice weak = adapter.getRemoteDevice("C0:FF:EE:00:00:09");
        shadowOf(weak).setName("M2-W");
        // The weak light exists only as a scan result on the shadow scanner, with RSSI -90 and a
        // minimal scan record.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(weak, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -90, 0));
        Light light = new Light();
        light.setMac(weak.getAddress());
        light.setName("M2-W");
        light.setRealName("M2-W");
        // Saved as well, so it gets a row in the list next to the light from Lights.light.
        DataManager.getInstance().getData().addOrUpdateLight(light);
        MainActivity main = Lights.start(MainActivity.class, new Intent());
        main.findViewById(R.id.menu_networking).performClick();
        AppHost.idle(100);
        assertTrue(AppHost.texts(main).contains("M1 00:00:01"));
        // Before any refresh no RSSI is known, so the first row shows the no-signal icon.
        assertEquals(R.drawable.icon_nosigna__1, signal(main, 0));
        PtrFrameLayout ptr = main.findViewById(R.id.fragment_group_network_set_ptr);
        ptr.autoRefresh(true);
        // The 4.5 s run lets the pulled refresh scan and update both rows' icons.
        Lights.run(4500);
        assertEquals(R.drawable.icon_nosigna_4, signal(main, 0));
        // The second row, the -90 dBm device, gets a weaker icon than the first.
        assertEquals(R.drawable.icon_nosigna_2, signal(main, 1));
        main.findViewById(R.id.fragment_group_network_set_btn).performClick();
        // Waits up to 1 s for the next activity and checks that it is the adjust screen.
        assertTrue(AppHost.follow(1000) instanceof GroupNetAdjustActivity);
        StandInLight.setBluetooth(false);
        ptr.autoRefresh(true);
        // With Bluetooth off, 1.5 s is enough for the pull to end.
        Lights.run(1500);
        assertFalse(ptr.isRefreshing());
    }
}
