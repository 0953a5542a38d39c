package com.prirara.renvinix.scenes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.EditSceneActivity;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.StartActivity;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Gear;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.Scene;
import com.prirara.renvinix.data.UserHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {
    private static final String MAC = "C0:FF:EE:00:12:01";
    private StandInLight stand;

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /** Saved light M2: "Scene 1" (current; gears 1 and 2) and "Night". */
    static Light saved() {
        Light light = new Light();
        light.setMac(MAC);
        light.setName("M2");
        light.setRealName("M2");
        DataManager.getInstance().getData().addOrUpdateLight(light);
        DataManager.getInstance().getData().setLastConnMac(MAC);
        for (int i = 1; i < 3; i++) {
            Gear gear = new Gear();
            gear.setNumber(i);
            gear.setBright(30 * i);
            gear.setModel(i);
            light.currScene().addOrUpdateGear(gear);
        }
        Scene night = new Scene();
        night.setId(5);
        night.setName("Night");
        light.addOrUpdateScene(night);
        return light;
    }

    /** App start with the saved light in reach: data start connects it; then the scenes tab. */
    private MainActivity scenes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        StandInLight.setBluetooth(true);
        stand = StandInLight.add("M2", MAC);
        saved();
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        while (!(a instanceof MainActivity)) {
            a = AppHost.follow(30000);
        }
        a.findViewById(R.id.menu_scene_manager).performClick();
        AppHost.idle(100);
        return (MainActivity) a;
    }

    private static void name(Activity edit, String name) {
        EditText text = edit.findViewById(R.id.scene_name_et);
        text.setText(name);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.idle(50);
    }

    private static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok_btn).performClick();
        AppHost.idle(50);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // list, long-press delete (current scene refused), add
    @Test
    public void sceneManager() {
        MainActivity main = scenes();
        assertEquals(asList("Scene 1", "In use", "Night", "Add scene"), AppHost.texts(main));
        ListView list = main.findViewById(R.id.scene_listview);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("The scene in use cannot be deleted", toast());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ok();
        assertEquals(asList("Scene 1", "In use", "Add scene"), AppHost.texts(main));
        main.findViewById(R.id.add_scene_btn).performClick();
        Activity add = AppHost.follow(1000);
        name(add, "Ride");
        assertEquals("Scene added", toast());
        assertTrue(add.isFinishing());
        assertEquals(asList("Scene 1", "In use", "Ride", "Add scene"), AppHost.texts(main));
    }

    // edit opens from the list; rename, delete a gear on the light, delete scenes
    @Test
    public void editScene() {
        MainActivity main = scenes();
        ListView list = main.findViewById(R.id.scene_listview);
        list.performItemClick(null, 0, 0);
        Activity edit = AppHost.follow(1000);
        assertEquals(asList("Edit scene", "Delete", "Scene 1", "Gear 1", "30%", "Steady", "Delete", "Gear 2", "60%",
                "SOS", "Delete"), AppHost.texts(edit));
        name(edit, "Ride");
        assertEquals("Scene renamed", toast());
        ((ListView) edit.findViewById(R.id.scene_gear_listview)).getChildAt(0)
                .findViewById(R.id.scene_delete_gear_btn).performClick();
        ok();
        int uid = UserHelper.getUser().getUid();
        AppHost.idleUntil(() -> AppHost.SERVER.getSyncData(uid).contains("\"Ride\""), 10000);
        assertEquals(asList("Edit scene", "Delete", "Ride", "Gear 1", "60%", "SOS", "Delete"), AppHost.texts(edit));
        List<byte[]> frames = stand.getFrames();
        byte[] delete = frames.get(frames.size() - 2);
        assertEquals(asList((byte) 0xa2, (byte) 1, (byte) 0xaa), asList(delete[2], delete[4], delete[17]));
        assertEquals((byte) 0xa6, frames.get(frames.size() - 1)[2]);
        ((ViewGroup) edit.findViewById(R.id.right_btn)).getChildAt(0).performClick();
        assertEquals("The scene in use cannot be deleted", toast());
        assertFalse(edit.isFinishing());
        list.performItemClick(null, 1, 1);
        edit = AppHost.follow(1000);
        ((ViewGroup) edit.findViewById(R.id.right_btn)).getChildAt(0).performClick();
        AppHost.idle(400);
        assertTrue(edit.isFinishing());
        assertEquals(asList("Ride", "In use", "Add scene"), AppHost.texts(main));
    }

    // rule: empty, duplicate (add and rename) and too long scene names are refused
    @Test
    public void nameRefusals() {
        Light light = saved();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSceneActivity.class);
        Activity add = AppHost.start(new Intent(intent).putExtra("scene_edit_type", "scene_edit_add"));
        name(add, " ");
        assertEquals("The scene name cannot be empty", toast());
        name(add, "Night");
        assertEquals("A scene with this name already exists", toast());
        assertFalse(add.isFinishing());
        assertEquals(2, light.getScenes().size());
        EditText text = add.findViewById(R.id.scene_name_et);
        text.setText("abcdefghijklmnopq");
        assertEquals("At most 16 characters", toast());
        assertEquals("abcdefghijklmnop", text.getText().toString());
        text.setText("一二三四五六七八九");
        assertEquals("At most 8 characters", toast());
        assertEquals("一二三四五六七八", text.getText().toString());
        Activity edit = AppHost.start(intent.putExtra("scene_edit_type", "scene_edit_edit").putExtra("scene_id", 5L));
        name(edit, "Scene 1");
        assertEquals("A scene with this name already exists", toast());
        assertEquals("Night", light.findScene(5).getName());
    }
}
