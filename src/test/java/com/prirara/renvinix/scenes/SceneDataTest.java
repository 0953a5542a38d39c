/*
 * Checks the scene and gear rules of the data model, and how saved data survives. gearNumbering
 * and currentScene work on plain Scene and Light objects. savedAcrossNewStart and
 * lightsSurviveLogout build a light through SceneManagerTest.saved, then call the application's
 * onCreate again to reload the data from storage. lightsSurviveLogout also clears the stored data
 * and goes through the start screens, so the lights come back from the user's sync.
 */
package com.prirara.renvinix.scenes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.StartActivity;
import com.prirara.renvinix.data.Data;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Gear;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.Scene;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.data.UserHelper;
import com.prirara.renvinix.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneDataTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static Data data() {
        return DataManager.getInstance().getData();
    }

    /** A new start of the app (the test application clears the singletons first). */
    private static void restart() {
        // onCreate reloads the data from what was stored, so values survive only if they were
        // persisted.
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static Gear gear(Scene scene, int number, int bright) {
        Gear gear = new Gear();
        gear.setNumber(number);
        gear.setBright(bright);
        // Added through addOrUpdateGear, so the scene's numbering rules apply.
        scene.addOrUpdateGear(gear);
        return gear;
    }

    // rule: gears kept in order and numbered 1..n; number 0 refused; same number updates
    @Test
    public void gearNumbering() {
        Scene scene = new Scene();
        gear(scene, 0, 10);
        gear(scene, 7, 70);
        Gear two = gear(scene, 2, 20);
        gear(scene, 7, 75);
        gear(scene, 4, 40);
        List<String> seen = new ArrayList<>();
        for (Gear g : scene.getGears()) {
            seen.add(g.getNumber() + " " + g.getName() + " " + g.getBright());
        }
        // Gear 0 was refused, and the second 7 updated the first, so 2, 4 and 7 are renumbered 1
        // to 3 with names "Gear n" and brightness 20, 40, 75.
        assertEquals(asList("1 Gear 1 20", "2 Gear 2 40", "3 Gear 3 75"), seen);
        scene.removeGear(two);
        assertEquals(2, scene.getGears().size());
        // After the old gear 2 is removed the rest renumber, so the old gear 7 (75) is now gear 2.
        assertEquals(75, scene.findGear(2).getBright());
    }

    // rule: current scene: a default one when none, the chosen id, else the first; update by id
    @Test
    public void currentScene() {
        Light light = new Light();
        // A light with no scenes makes a default "Scene 1", used once, and keeps it, so the next
        // call returns the same object.
        Scene first = light.currScene();
        assertEquals("Scene 1", first.getName());
        assertEquals(1, first.getUseCount());
        assertSame(first, light.currScene());
        Scene night = new Scene();
        night.setId(5);
        light.addOrUpdateScene(night);
        light.setCurrScene(5);
        assertSame(night, light.currScene());
        Scene renamed = new Scene();
        renamed.setId(5);
        renamed.setName("Ride");
        light.addOrUpdateScene(renamed);
        // Updating by id changes the scene already held, so the object in night gets the new name.
        assertEquals("Ride", night.getName());
        light.setCurrScene(9);
        // An id with no scene falls back to the first scene.
        assertSame(first, light.currScene());
        light.removeScene(renamed);
        assertEquals(asList(first), light.getScenes());
        light.setCurrScene(5);
        light.removeScene(first);
        // With every scene removed, a new default "Scene 1" is made.
        assertEquals("Scene 1", light.currScene().getName());
    }

    // rule: data persists through DataManager.cache and a new start; a removed light's scenes come back
    @Test
    public void savedAcrossNewStart() {
        // A saved light whose current scene has a gear 2 and which holds a scene with id 5.
        Light light = SceneManagerTest.saved();
        light.currScene().findGear(2).setBright(90);
        data().removeLight(light);
        assertNull(data().currLight());
        Light other = new Light();
        other.setMac("C0:FF:EE:00:12:02");
        data().addOrUpdateLight(other);
        // Only the other light is stored now, so one light comes back.
        restart();
        assertEquals(1, data().getLights().size());
        Light again = new Light();
        again.setMac(light.getMac());
        // A new Light with the same MAC brings back the removed light's scenes and gear values
        // after the next start.
        data().addOrUpdateLight(again);
        restart();
        Light back = data().currLight();
        assertEquals(2, data().getLights().size());
        assertEquals("Night", back.findScene(5).getName());
        assertEquals(90, back.currScene().findGear(2).getBright());
        // Saving sets a timestamp above zero.
        assertTrue(data().getTimestamp() > 0);
    }

    // saved lights survive a logout and a new start (app data cleared) through user/sync
    @Test
    public void lightsSurviveLogout() {
        // READ_PHONE_STATE and a device id let the app read the phone identity it needs to sign
        // in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        SceneManagerTest.saved();
        // The first start goes all the way to the main screen, which syncs the saved light.
        start();
        User user = UserHelper.getUser();
        // Storing uid 0 and clearing the stored data makes the next start behave like a new login
        // with no local data.
        user.setUid(0);
        PreferenceUtils.setSerializable("userInfo", user);
        PreferenceUtils.clear(DataManager.K_DATA);
        restart();
        assertTrue(data().getLights().isEmpty());
        // The second start restores the light from the sync, and its row shows the MAC's last
        // three octets.
        assertTrue(AppHost.texts(start()).contains("M2 00:12:01"));
        assertEquals("Night", data().currLight().findScene(5).getName());
    }

    private static Activity start() {
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        // Keeps following the started screens, up to 30 s each, until the main screen is reached.
        while (!(a instanceof MainActivity)) {
            a = AppHost.follow(30000);
        }
        return a;
    }
}
