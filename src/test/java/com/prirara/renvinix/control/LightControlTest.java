package com.prirara.renvinix.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.service.ReceiveInfoPackageService;
import com.prirara.renvinix.utils.ReceiveNotifyTimeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class LightControlTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static Light curr() {
        return DataManager.getInstance().getData().currLight();
    }

    private static View row(MainActivity main) {
        // Child n of the list is gear n, so child 1 is the first gear.
        return ((ListView) main.findViewById(R.id.light_gear_listview)).getChildAt(1);
    }

    // header from the light's replies; add gear, both sensor switches, delete gear reach the light.
    @Test
    public void lightControl() {
        StandInLight device = Control.device("M2");
        device.setTemperature(31);
        device.setBattery(75);
        device.setModelName("M2 Pro");
        MainActivity main = Control.start(Control.saved("M2"));
        List<String> texts = AppHost.texts(main);
        // Temperature is shown with °C and battery with %; "Scene 1" is the name of the default
        // scene.
        assertTrue(texts.toString(), texts.containsAll(List.of("Scene 1", "31°C", "75%", "M2 Pro")));

        main.findViewById(R.id.add_gear_tbn).performClick();
        main.findViewById(R.id.btLight).performClick();
        main.findViewById(R.id.btSpeed).performClick();
        AppHost.idleUntil(() -> curr().getLightState() == 2 && curr().getSpeedState() == 2, 15000);
        // A new gear reaches the light as twelve bytes with a default brightness of 10 at index 5.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 1, 10, 0, 0, 0, 0, 0, 0}, device.getGears().get(1));
        assertEquals(2, device.getLightState());
        assertEquals(2, device.getSpeedState());
        assertTrue(AppHost.texts(main).contains("Gear 1"));

        // Deleting the only gear empties both the light's gear map and the app's scene.
        row(main).findViewById(R.id.light_control_delete_gear_btn).performClick();
        AppHost.idleUntil(() -> device.getGears().isEmpty(), 15000);
        assertTrue(curr().currScene().getGears().isEmpty());
    }

    // a gear row's brightness dial, mode and channel buttons rewrite that gear in the light.
    @Test
    public void gearRow() {
        StandInLight device = Control.device("M2");
        MainActivity main = Control.start(Control.saved("M2"));
        main.findViewById(R.id.add_gear_tbn).performClick();
        AppHost.idleUntil(() -> row(main) != null, 15000);
        View dial = row(main).findViewById(R.id.brightProgressView);
        // A tap straight above the dial's center, 0.35 of its width up, sets brightness 50.
        Control.touch(dial, dial.getWidth() / 2f, dial.getHeight() / 2f - dial.getWidth() * 0.35f, 0);
        AppHost.idleUntil(() -> device.getGears().get(1)[5] == 50, 15000);
        row(main).findViewById(R.id.sos_iv).performClick();
        row(main).findViewById(R.id.light_rb1).performClick();
        // The mode and channel buttons set bytes 0 and 1; the wait watches byte 0 because the
        // channel write comes last.
        AppHost.idleUntil(() -> device.getGears().get(1)[0] == 1, 15000);
        assertArrayEquals(new byte[]{1, 2, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0}, device.getGears().get(1));
        assertEquals(50, curr().currScene().getGears().get(0).getBright());
    }

    // after a middle gear is deleted and one added, the light and the app both hold gears 1..3.
    @Test
    public void deleteMiddleGear() {
        StandInLight device = Control.device("M2");
        MainActivity main = Control.start(Control.saved("M2"));
        for (int i = 1; i <= 3; i++) {
            // A copy the lambda can capture, because i changes.
            int count = i;
            main.findViewById(R.id.add_gear_tbn).performClick();
            AppHost.idleUntil(() -> curr().currScene().getGears().size() == count, 15000);
        }
        ((ListView) main.findViewById(R.id.light_gear_listview)).getChildAt(2)
                .findViewById(R.id.light_control_delete_gear_btn).performClick();
        AppHost.idleUntil(() -> device.getGears().size() == 2, 15000);
        main.findViewById(R.id.add_gear_tbn).performClick();
        AppHost.idleUntil(() -> curr().currScene().getGears().size() == 3, 15000);
        // After deleting gear 2 and adding one, the light holds 1, 2, 3 again, so the gears were
        // renumbered rather than leaving a gap.
        assertEquals(List.of(1, 2, 3), List.copyOf(device.getGears().keySet()));
    }

    // at 20 gears adding is refused with a toast; 19 take a 20th.
    @Test
    public void gearLimit() {
        StandInLight device = Control.device("M2");
        Light saved = Control.saved("M2");
        // Scene id 7 with 19 gears, so one more add reaches the limit of 20.
        saved.addOrUpdateScene(Control.scene(7, "Long", 19, 30));
        MainActivity main = Control.start(saved);
        main.findViewById(R.id.add_gear_tbn).performClick();
        AppHost.idleUntil(() -> device.getGears().containsKey(20), 15000);
        AppHost.idle(1000);
        assertEquals(20, curr().currScene().getGears().size());
        int frames = device.getFrames().size();
        main.findViewById(R.id.add_gear_tbn).performClick();
        AppHost.idle(1000);
        assertEquals("A scene holds at most 20 gears", ShadowToast.getTextOfLatestToast());
        // An unchanged frame count shows the refused add sent nothing to the light.
        assertEquals(frames, device.getFrames().size());
        assertEquals(20, curr().currScene().getGears().size());
    }

    // the refresh button and the 60 s re-query bring the light's new state into the header.
    @Test
    public void requery() {
        StandInLight device = Control.device("M2");
        MainActivity main = Control.start(Control.saved("M2"));
        device.setTemperature(33);
        ViewGroup right = main.findViewById(R.id.right_btn);
        // The first child of the right button group is the refresh control.
        right.getChildAt(0).performClick();
        AppHost.idleUntil(() -> AppHost.texts(main).contains("33°C"), 15000);
        device.setTemperature(-4);
        device.setBattery(20);
        // Advancing the main looper by 60 s fires the timed re-query, with no click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppHost.idleUntil(() -> AppHost.texts(main).containsAll(List.of("-4°C", "20%")), 15000);
    }

    // once light control is removed, a late reply to its refresh and the 60 s re-query leave it alone.
    @Test
    public void removedControl() {
        StandInLight device = Control.device("M2");
        MainActivity main = Control.start(Control.saved("M2"));
        ((ViewGroup) main.findViewById(R.id.right_btn)).getChildAt(0).performClick();
        // The fragment is found by the tag made from the menu id; commitNow removes it at once,
        // while the refresh reply is still pending.
        main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(R.id.menu_light_control))).commitNow();
        AppHost.idle(5000);
        int frames = device.getFrames().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppHost.idle(5000);
        // Neither the late reply nor the 60 s re-query may cause any frame once the fragment is
        // gone.
        assertEquals(frames, device.getFrames().size());
    }

    // ReceiveInfoPackageService, started by the first reply, re-queries (event 14) when 0xb1 was lost, not when all came (15);
    // a finished countdown starts again at the next start command.
    @Test
    public void replyTimeout() {
        StandInLight device = Control.device("M2");
        Control.start(Control.saved("M2"));
        // The first service that Control.start launched is the reply-timeout service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReceiveInfoPackageService.class.getName(), started.getComponent().getClassName());
        int frames = device.getFrames().size();
        ServiceController<ReceiveInfoPackageService> service =
                Robolectric.buildService(ReceiveInfoPackageService.class, started).create().startCommand(0, 1);
        AppHost.idle(7000);
        assertEquals(frames, device.getFrames().size());
        // A second start command on the same service, id 3.
        service.startCommand(0, 3);
        AppHost.idle(200);

        // Battery flagged as received but 0xb1 not, so this countdown finds a reply missing.
        ReceiveNotifyTimeUtil.setNeedTime(true);
        ReceiveNotifyTimeUtil.setBatteryInfoReceived(true);
        Robolectric.buildService(ReceiveInfoPackageService.class, started).create().startCommand(0, 2);
        AppHost.idleUntil(() -> device.getFrames().size() > frames, 15000);
        // Byte 2 of the first new frame is its type; 0xa1 is QueryInfo, as FrameRulesTest's frame
        // layout shows.
        assertEquals(0xa1, device.getFrames().get(frames)[2] & 0xff);
    }
}
