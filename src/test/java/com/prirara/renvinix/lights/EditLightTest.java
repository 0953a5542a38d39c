/*
 * Robolectric tests for EditLightActivity, opened on the light whose MAC is passed as the "mac"
 * extra. Each test first calls Lights.light so that the saved light exists before the activity
 * reads it. One test renames the light and checks that the activity finishes. The other checks
 * that a blank name and deleting a connected light are refused, and that deleting works after a
 * disconnect.
 */
package com.prirara.renvinix.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.EditLightActivity;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.data.DataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class EditLightTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static EditLightActivity edit() {
        // Every edit screen in these tests targets Lights.MAC through the "mac" extra.
        return Lights.start(EditLightActivity.class, new Intent().putExtra("mac", Lights.MAC));
    }

    // rename the light given by "mac"
    @Test
    public void rename() {
        Lights.light();
        EditLightActivity edit = edit();
        EditText name = edit.findViewById(R.id.light_name);
        // The field starts filled with the saved light's name.
        assertEquals("M2-B", name.getText().toString());
        name.setText("Rear");
        edit.findViewById(R.id.edit_light_btn).performClick();
        // Gives the save and the finish time to run before the stored name is checked.
        AppHost.idle(400);
        assertEquals("Rear", DataManager.getInstance().getData().findLight(Lights.MAC).getName());
        assertTrue(edit.isFinishing());
    }

    // rules: empty name refused, connected light not deleted, deleted once disconnected
    @Test
    public void refusals() {
        StandInLight light = Lights.light();
        // Connected straight through the BLE API so that the delete guard sees a connected light.
        BleHepler.getBleApi().connect(Lights.MAC);
        AppHost.idleUntil(light::isConnected, 5000);
        EditLightActivity edit = edit();
        ((EditText) edit.findViewById(R.id.light_name)).setText("  ");
        edit.findViewById(R.id.edit_light_btn).performClick();
        assertEquals("The light name cannot be empty", ShadowToast.getTextOfLatestToast());
        ViewGroup right = edit.findViewById(R.id.right_btn);
        // The first child of right_btn is the delete control, as the later assertions on the light
        // list show.
        right.getChildAt(0).performClick();
        AppHost.idle(400);
        assertEquals("A connected light cannot be deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("M2-B", DataManager.getInstance().getData().findLight(Lights.MAC).getName());
        BleHepler.getBleApi().disconnect();
        AppHost.idleUntil(() -> !light.isConnected(), 5000);
        AppHost.idle(100);
        right.getChildAt(0).performClick();
        AppHost.idle(400);
        assertTrue(DataManager.getInstance().getData().getLights().isEmpty());
        assertTrue(edit.isFinishing());
    }
}
