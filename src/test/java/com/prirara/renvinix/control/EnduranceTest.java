package com.prirara.renvinix.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;
import stubs.light.StandInLight;

@RunWith(RobolectricTestRunner.class)
public class EnduranceTest {

    private MainActivity main;

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /**
     * Byte 2 of a frame is its type, so this waits until the last frame sent to the light is type
     * 0xa9; the idle that follows lets the light's reply fill the pickers.
     */
    private void open(StandInLight device) {
        main = Control.start(Control.saved("M2"));
        View entry = main.findViewById(R.id.menu_endurance);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        AppHost.idleUntil(() -> device.getFrames().get(device.getFrames().size() - 1)[2] == (byte) 0xa9, 15000);
        AppHost.idle(2000);
    }

    private String pick(int id, int rows) {
        NumberPickerView picker = main.findViewById(id);
        // One row is 36 sp converted to pixels, so a drag of rows × row moves the picker that many
        // values.
        float row = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, picker.getResources().getDisplayMetrics());
        // A negative dy drags upward, which moves the picker to later values; rows = 0 just reads
        // the current value.
        Control.touch(picker, 10, picker.getHeight() / 2f, -rows * row);
        return picker.getContentByCurrValue();
    }

    private String confirm() {
        main.findViewById(R.id.endurance_on_btn).performClick();
        // The message of the newest dialog, e.g. "The light will run at 50% brightness.
        // Continue?".
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_content)).getText().toString();
    }

    // the light's 2 h 30 min at 40 % read, 2 h picked, confirmed: the light runs at 50 % for 2 h.
    @Test
    public void endurance() {
        StandInLight device = Control.device("M2");
        open(device);
        // The pickers open at 01:00 before any scroll.
        assertEquals(List.of("01", "00"), List.of(pick(R.id.endurance_hour_numpicker, 0), pick(R.id.endurance_minute_numpicker, 0)));
        // A budget of 150 min × 40 % = 6000 spread over 120 minutes gives 50 %.
        assertEquals("02", pick(R.id.endurance_hour_numpicker, 1));
        assertEquals("The light will run at 50% brightness. Continue?", confirm());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok_btn).performClick();
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertEquals("Run time set", ShadowToast.getTextOfLatestToast());
        List<byte[]> frames = device.getFrames();
        byte[] last = frames.get(frames.size() - 1);
        // Bytes 4..17 are the content of the write frame; the picked 50 % appears twice in it.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 1, 50, 0, 0, 0, 1, 1, 50, (byte) 0xcc},
                Arrays.copyOfRange(last, 4, 18));
        assertEquals(50, device.getEndurancePercent());
        assertEquals(120, device.getEnduranceMinutes());
    }

    // Rule: picker ranges run from the 100 % to the 1 % run time (4950 minute-percent: 0:40 to 82:30), brightness capped at 100.
    @Test
    public void pickerRanges() {
        StandInLight device = Control.device("M2");
        // 2 h 30 min at 33 % is a budget of 150 × 33 = 4950 minute-percent.
        device.setEndurance(2, 30, 33);
        open(device);
        // Scrolling past the start stops at hour 00, where the minute picker's lowest value is 40.
        assertEquals("00", pick(R.id.endurance_hour_numpicker, -5));
        assertEquals("40", pick(R.id.endurance_minute_numpicker, -5));
        // 4950 / 40 is about 123, which is capped at 100 %.
        assertEquals("The light will run at 100% brightness. Continue?", confirm());
        // In hour 0 the minute picker stops at 50.
        assertEquals("50", pick(R.id.endurance_minute_numpicker, 5));
        // The hour picker stops at 82, since 4950 minutes is 82:30.
        assertEquals("82", pick(R.id.endurance_hour_numpicker, 200));
        assertEquals("00", pick(R.id.endurance_minute_numpicker, -5));
        // In hour 82 the minutes go no further than 30; 82:30 is 4950 minutes, which gives 4950 /
        // 4950 = 1 %.
        assertEquals("30", pick(R.id.endurance_minute_numpicker, 5));
        assertEquals("The light will run at 1% brightness. Continue?", confirm());
        assertEquals("81", pick(R.id.endurance_hour_numpicker, -1));
        // Back in hour 81, the minute picker reaches 50 again.
        assertEquals("50", pick(R.id.endurance_minute_numpicker, 5));
    }
}
