/*
 * Robolectric tests that start the app at StartActivity, walk it into MainActivity and open
 * Settings from the left menu, then check the firmware update flow, the about and agreement pages,
 * logout and the guards in front of an update. openSettings grants permissions, mounts storage and
 * can register a StandInLight together with a saved Light under the last-connected MAC, so
 * start-up reconnects it. It then waits until that light is connected and reports a version above
 * zero before it clicks the menu. The small helpers all read or click views of main, so
 * openSettings must run first. runReplyTimer must follow a point where the app has started
 * ReceiveInfoPackageService.
 */
package com.prirara.renvinix.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.StartActivity;
import com.prirara.renvinix.activity.WebViewActivity;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.data.Data;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.service.ReceiveInfoPackageService;
import com.prirara.renvinix.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;

import stubs.light.StandInLight;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * MAC of the light that openSettings saves and reconnects. The firmware test later adds a
     * second light under a different MAC.
     */
    private static final String MAC = "C0:FF:EE:00:00:16";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings to the MainActivity that start-up reaches. text, redDot and update read
     * views from it.
     */
    private Activity main;

    @After
    public void tearDown() {
        // Runs after every test, even a failing one, so each test starts from the state
        // AppHost.reset leaves.
        AppHost.reset();
    }

    /** App start (a light saved under savedName is reconnected when lightName is given), then Settings from the left menu. */
    private StandInLight openSettings(String lightName, String savedName) {
        // All permissions are granted up front. updateGuards later denies only storage to reach
        // that one guard.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInLight light = null;
        if (lightName != null) {
            StandInLight.setBluetooth(true);
            light = save(lightName, savedName, MAC);
            data().setLastConnMac(MAC);
        }
        main = AppHost.start(new Intent(app, StartActivity.class));
        // StartActivity may pass through other screens, so each activity is followed in turn, up
        // to 20 s each, until MainActivity is reached.
        while (!(main instanceof MainActivity)) {
            main = AppHost.follow(20000);
        }
        if (light != null) {
            // The version must be above zero before Settings is read, because the firmware version
            // text and the red dot depend on what the light reported.
            AppHost.idleUntil(() -> data().currLight().isConnected() && data().currLight().getVer() > 0, 10000);
        }
        main.findViewById(R.id.menu_set).performClick();
        AppHost.idle(300);
        return light;
    }

    private static StandInLight save(String lightName, String savedName, String mac) {
        Light saved = new Light();
        saved.setName(savedName);
        saved.setRealName(savedName);
        saved.setMac(mac);
        data().addOrUpdateLight(saved);
        return StandInLight.add(lightName, mac);
    }

    /** Runs the reply timer service the app started, as Android would: its end (event 15) makes Settings take the light's firmware entry. */
    private void runReplyTimer() {
        // getNextStartedService takes the intent the app queued, so this works only after the app
        // has started the service. The service is created and given one start command, and the 6.5
        // s idle lets its timer end.
        Robolectric.buildService(ReceiveInfoPackageService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AppHost.idle(6500);
    }

    private static Data data() {
        return DataManager.getInstance().getData();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int redDot() {
        return main.findViewById(R.id.iv_reddot).getVisibility();
    }

    private void update() {
        // Toasts are cleared before each click, so assertToast and shownToastCount see only what
        // this click produced.
        ShadowToast.reset();
        main.findViewById(R.id.setting_firmware_update_btn).performClick();
        AppHost.idle(100);
    }

    private void confirm() {
        // Clicks OK in the most recent alert dialog, so a confirm dialog must already be showing.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_ok_btn).performClick();
        AppHost.idle(300);
    }

    private String loading() {
        // Reads the second message line of the latest dialog, which is where the update's progress
        // or failure text appears.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message2)).getText().toString();
    }

    private void assertToast(int res) {
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    // versions, red dot; after a switch to another light, that light's firmware goes to it over BLE.
    @Test
    public void firmwareUpdateRunsToSuccess() throws Exception {
        StandInLight first = openSettings("M2", "M2");
        assertEquals("v1.0.0", text(R.id.setting_version_txt));
        assertEquals("v1.0", text(R.id.tv_setting_firmware_version));
        AppHost.idleUntil(() -> redDot() == View.VISIBLE, 5000);
        // First reply timer, for the M2 that is connected at start.
        runReplyTimer();
        StandInLight light = save("T2", "T2", "C0:FF:EE:00:00:17");
        // Disconnect first and wait for it, so that the T2 becomes the current light before the
        // update.
        BleHepler.getBleApi().disconnect();
        AppHost.idleUntil(() -> !first.isConnected(), 5000);
        BleHepler.getBleApi().connect("C0:FF:EE:00:00:17");
        AppHost.idleUntil(() -> light.isConnected() && data().currLight().getVer() > 0, 10000);
        // A second reply timer, so that Settings takes the firmware entry for the newly connected
        // T2.
        runReplyTimer();
        update();
        confirm();
        AppHost.idleUntil(() -> light.getImage() != null, 40000);
        // Comparing against fw_t2.bin shows that the T2's own file was sent, and the next line
        // shows the first light received nothing.
        assertArrayEquals(ApiServer.class.getResourceAsStream("fw_t2.bin").readAllBytes(), light.getImage());
        assertEquals(null, first.getImage());
        assertEquals(2, light.getVersion());
        AppHost.idleUntil(() -> loading().equals(app.getString(R.string.fragment_setting_upgrade_progress_txt2)), 5000);
        // After the second progress text appears, 16 s of main-looper time let the app read back
        // the light's new version.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(2, data().currLight().getVer());
    }

    // error path: the light refuses the image.
    @Test
    public void firmwareUpdateFailureIsShown() {
        StandInLight light = openSettings("M2", "M2");
        light.failNextUpgrade();
        AppHost.idleUntil(() -> redDot() == View.VISIBLE, 5000);
        update();
        confirm();
        AppHost.idleUntil(() -> "升级失败".equals(ShadowToast.getTextOfLatestToast()), 40000);
        assertEquals(app.getString(R.string.device_upgrate_fail), loading());
        assertEquals(1, light.getVersion());
        assertEquals(null, light.getImage());
    }

    // about and agreement pages, logout (sync, uid cleared, exit).
    @Test
    public void pagesAndLogout() {
        // No light is involved, so start-up does not wait for a connection.
        openSettings(null, null);
        main.findViewById(R.id.setting_about_btn).performClick();
        // getNextStartedActivity consumes the queued intents in order, so the second call returns
        // the agreement page.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://vendor.example/art/contact-us-9.html", page.getStringExtra("webview_url"));
        main.findViewById(R.id.setting_xieyi_btn).performClick();
        page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("webview_url").contains("nd.jsp?id=35"));

        // The uid is read before logout because logout resets it to 0, as the end of the test
        // checks. The sync upload is looked up under this uid.
        int uid = ((User) PreferenceUtils.getSerializable("userInfo")).getUid();
        // A known last MAC, so the data synced to the server can be checked for it.
        data().setLastConnMac("AA:BB:CC:DD:EE:FF");
        main.findViewById(R.id.login_out_btn).performClick();
        AppHost.idle(100);
        // checkPermission allows everything, so that only System.exit is trapped, with its status
        // carried in the message.
        SecurityManager exit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        // Installed only around the confirm click. The finally block removes it so the runner
        // itself can still exit.
        System.setSecurityManager(exit);
        ShadowToast.reset();
        try {
            confirm();
            AppHost.idle(3000);
            // fail throws an AssertionError, not a SecurityException, so it escapes the catch and
            // fails the test when no exit happens within 3 s.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(AppHost.SERVER.getSyncData(uid).contains("AA:BB:CC:DD:EE:FF"));
        assertEquals(0, ((User) PreferenceUtils.getSerializable("userInfo")).getUid());
        // The trap's exception comes back into the app's catch, as a real exit never does, and a second toast follows.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.fragment_setting_login_out_upload_data_success)));
    }

    // Settings' guards: storage permission, nothing listed, already latest, low battery (M1 / other, 0 read as 50), not connected.
    @Test
    public void updateGuards() {
        // The saved name "My M1" differs from the advertised "M1". The guards below turn on that
        // difference.
        StandInLight light = openSettings("M1", "My M1");
        Light current = data().currLight();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        update();
        assertToast(R.string.allow_permission);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        update();
        // With storage allowed and the saved name "My M1", confirming leaves the red dot hidden.
        // This is the case where nothing is listed for the light.
        confirm();
        AppHost.idle(500);
        assertEquals(View.GONE, redDot());
        // Once the name matches "M1", confirming brings the red dot back with no toast.
        current.setName("M1");
        update();
        confirm();
        AppHost.idleUntil(() -> redDot() == View.VISIBLE, 5000);
        assertEquals(0, ShadowToast.shownToastCount());
        // Battery 0 is read as 50, so it does not trip the low-battery guard. Version 2 makes the
        // light count as up to date.
        current.setBattery(0);
        current.setVer(2);
        update();
        confirm();
        assertToast(R.string.is_the_latest_version);
        current.setBattery(10);
        // At 10% battery the real name is still "My M1", so the message for other lights is shown.
        update();
        assertToast(R.string.fragment_setting_low_electricity_M2);
        current.setRealName("M1");
        // The low-battery message is chosen by real name, not name: only with real name "M1" does
        // the M1 text appear.
        update();
        assertToast(R.string.fragment_setting_low_electricity_M1);
        current.setBattery(50);
        // Battery back at 50 leaves only the connection guard to trip.
        light.dropConnection();
        AppHost.idle(300);
        update();
        assertToast(R.string.connect_the_bicycle_light_tip);
    }
}
