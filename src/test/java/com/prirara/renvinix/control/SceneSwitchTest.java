package com.prirara.renvinix.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.Scene;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class SceneSwitchTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    // the header's scene button opens the switch list; "Use" makes Night current, counts it and rewrites the light.
    @Test
    public void switchScene() {
        StandInLight device = Control.device("M2");
        Light saved = Control.saved("M2");
        // Day has one gear at brightness 10; Night has two at 70, so the light's gear map shows
        // which scene was written.
        saved.addOrUpdateScene(Control.scene(1, "Day", 1, 10));
        saved.addOrUpdateScene(Control.scene(2, "Night", 2, 70));
        MainActivity main = Control.start(saved);
        main.findViewById(R.id.road_name_btn).performClick();
        // The switcher is the next activity started, within 5000.
        Activity switcher = AppHost.follow(5000);
        ListView list = switcher.findViewById(R.id.enable_listview);
        // The first row's button is disabled, while the second row's reads "Use".
        assertFalse(list.getChildAt(0).findViewById(R.id.scene_swith_setting_btn).isEnabled());
        Button use = list.getChildAt(1).findViewById(R.id.scene_swith_setting_btn);
        assertEquals("Use", use.getText().toString());
        use.performClick();
        // Both conditions are needed: the light holding Night's two gears, and the header naming
        // it.
        AppHost.idleUntil(() -> device.getGears().size() == 2 && AppHost.texts(main).contains("Night"), 15000);
        assertTrue(switcher.isFinishing());
        Scene night = DataManager.getInstance().getData().currLight().currScene();
        assertEquals("Night", night.getName());
        // Each switch counts one use, so this first switch makes it 1.
        assertEquals(1, night.getUseCount());
        assertEquals(List.of(1, 2), List.copyOf(device.getGears().keySet()));
        // Gear 2 carries Night's brightness, 70, at byte 5.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 1, 70, 0, 0, 0, 0, 0, 0}, device.getGears().get(2));
        assertTrue(AppHost.texts(main).containsAll(List.of("Night", "1", "2")));
    }
}
