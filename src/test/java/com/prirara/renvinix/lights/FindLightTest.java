package com.prirara.renvinix.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.FindLightActivity;
import com.prirara.renvinix.data.DataManager;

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

    // Job 8 and its rules: the scan lists each unsaved light once (saved ones left out), check saves it
    @Test
    public void findAndSave() throws Exception {
        Lights.light();
        StandInLight.add("T2-C", "C0:FF:EE:00:00:02");
        FindLightActivity find = Lights.start(FindLightActivity.class, new Intent());
        Lights.run(5000);
        ListView list = find.findViewById(R.id.find_light_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppHost.texts(find).contains("T2-C 00:00:02"));
        assertEquals(R.drawable.icon_nosigna_4, Lights.image(find, R.id.find_light_listview, R.id.secene_iv));
        Lights.row(find, R.id.find_light_listview, R.id.light_check_btn).performClick();
        AppHost.idle(100);
        assertNotNull(DataManager.getInstance().getData().findLight("C0:FF:EE:00:00:02"));
        assertEquals(2, DataManager.getInstance().getData().getLights().size());
        assertTrue(find.isFinishing());
    }
}
