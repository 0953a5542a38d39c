package com.prirara.renvinix.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import android.content.Intent;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.GroupNetAdjustActivity;
import com.prirara.renvinix.activity.MainActivity;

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

    private static int signal(MainActivity main) {
        return Lights.image(main, R.id.fragment_group_network_set_listview, R.id.item_networking_set_signal);
    }

    // Job 15: menu -> group networking list, pull to refresh RSSI (-90 dBm is a weak signal), set button opens
    // GroupNetAdjustActivity; with Bluetooth off a pull ends at once
    @Test
    public void groupNetworking() throws Exception {
        Lights.light();
        MainActivity main = Lights.start(MainActivity.class, new Intent());
        main.findViewById(R.id.menu_networking).performClick();
        AppHost.idle(100);
        assertTrue(AppHost.texts(main).contains("M1 00:00:01"));
        assertEquals(R.drawable.icon_nosigna__1, signal(main));
        ((PtrFrameLayout) main.findViewById(R.id.fragment_group_network_set_ptr)).autoRefresh(true);
        Lights.run(4500);
        assertEquals(R.drawable.icon_nosigna_4, signal(main));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(Lights.MAC),
                ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -90, 0));
        PtrFrameLayout ptr = main.findViewById(R.id.fragment_group_network_set_ptr);
        ptr.autoRefresh(true);
        Lights.run(4500);
        assertEquals(R.drawable.icon_nosigna_2, signal(main));
        main.findViewById(R.id.fragment_group_network_set_btn).performClick();
        assertTrue(AppHost.follow(1000) instanceof GroupNetAdjustActivity);
        StandInLight.setBluetooth(false);
        ptr.autoRefresh(true);
        Lights.run(1500);
        assertFalse(ptr.isRefreshing());
    }
}
