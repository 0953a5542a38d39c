/*
 * Pins down the light's frame format and the cmd parsers, with no UI involved. frame wraps content
 * in a BaseModel and serializes it, so the parsers see real frames; bytes builds expected arrays
 * from ints. The tests cover the encoders' exact bytes, parsing by position, and
 * ReceiveManager.handler, which sends each frame type to the light whose MAC sent it and sets the
 * reply-timing flags in ReceiveNotifyTimeUtil.
 */
package com.prirara.renvinix.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.ble.ReceiveManager;
import com.prirara.renvinix.cmd.BaseModel;
import com.prirara.renvinix.cmd.BatteryInfo;
import com.prirara.renvinix.cmd.BrightAllDelete;
import com.prirara.renvinix.cmd.BrightRead;
import com.prirara.renvinix.cmd.BrightWrite;
import com.prirara.renvinix.cmd.EnduranceRead;
import com.prirara.renvinix.cmd.ModelHelper;
import com.prirara.renvinix.cmd.ProductModelInfo;
import com.prirara.renvinix.cmd.QueryInfo;
import com.prirara.renvinix.cmd.SenSiLumLightInfo;
import com.prirara.renvinix.cmd.SenSiLumSpeedInfo;
import com.prirara.renvinix.cmd.SpeedWrite;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Endurance;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.utils.ReceiveNotifyTimeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /**
     * Status is always 0; the ints are narrowed to bytes, so values like 0xff fit.
     */
    private static byte[] frame(int type, int... content) {
        byte[] c = new byte[content.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (byte) content[i];
        }
        return new BaseModel((byte) type, (byte) 0, c).toByte();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    // Rule: DE len type status content cs ED, len counting the whole frame, cs the XOR of len..content.
    @Test
    public void frameLayout() {
        // Checksum worked: 0x06 ^ 0xa1 ^ 0x00 = 0xa7; len 6 counts DE and ED too.
        assertArrayEquals(bytes(0xde, 6, 0xa1, 0, 0xa7, 0xed), new QueryInfo().toByte());
        assertArrayEquals(new QueryInfo().toByte(), ModelHelper.queryProcInfo());
        // 0x07 ^ 0xa6 ^ 0x01 ^ 0xef = 0x4f.
        assertArrayEquals(bytes(0xde, 7, 0xa6, 1, 0xef, 0x4f, 0xed), new BrightAllDelete().toByte());
        // 0x07 ^ 0xae ^ 0x01 ^ 0x00 = 0xa8.
        assertArrayEquals(bytes(0xde, 7, 0xae, 1, 0, 0xa8, 0xed), new SpeedWrite().flag(SpeedWrite.FLAG.CLOSE).toByte());
        byte[] gear = new BrightWrite().flag(BrightWrite.FLAG.DELETE).whitch(3).PwmBright(2, 1, 60, 4).toByte();
        assertArrayEquals(bytes(0xde, 20, 0xa2, 1, 3, 0, 0, 0, 0, 0, 0, 1, 4, 60, 0, 0, 0, 0xaa, 0x27, 0xed), gear);
        byte[] bad = frame(0xb4, 1, 2, 3);
        // Overwrites the checksum byte, just before ED.
        bad[bad.length - 2] = 0;
        // A frame with a wrong checksum is still parsed: type and content come through, and cs
        // reads back as the 0 that was written.
        BaseModel m = new BaseModel().toModel(bad);
        assertEquals((byte) 0xb4, m.getType());
        assertArrayEquals(bytes(1, 2, 3), m.getContent());
        assertEquals(0, m.getCs());
        // A frame with no content gives an empty content array, not null.
        assertEquals(0, new BaseModel().toModel(frame(0xb4)).getContent().length);
    }

    // Rule: each cmd/ parser reads its fields by position, whatever the type; short content throws.
    @Test
    public void parsers() {
        QueryInfo q = new QueryInfo().toModel(frame(0xb1, 0, 0, 0, 0, 12, 0, 7));
        // Content[4] is the magnitude and content[5] the sign: 0 gives -12 and 1 gives +12;
        // content[6] is the version.
        assertEquals(-12, q.getTemperature());
        assertEquals(7, q.getVer());
        // The frame type does not matter; a 0xb4 frame parses as QueryInfo just the same.
        assertEquals(12, new QueryInfo().toModel(frame(0xb4, 0, 0, 0, 0, 12, 1, 7)).getTemperature());
        BatteryInfo b = new BatteryInfo().toModel(frame(0xb4, 0, 0, 3, 1, 45));
        // Content bytes 3 and 1 read as 31, and content[4] is the battery.
        assertEquals(31, b.getTemperature());
        assertEquals(45, b.getBattery());
        EnduranceRead e = new EnduranceRead().toModel(frame(0xba, 2, 30, 80, 40));
        // Content[2] (80) is skipped; the percent comes from content[3].
        assertEquals(2, e.getLeaveHour());
        assertEquals(30, e.getLeaveMinute());
        assertEquals(40, e.getBriPercent());
        // Whether the 0xff comes first decides the state: 0, 0xff gives 0 and 0xff, 0 gives 1.
        assertEquals(0, new SenSiLumLightInfo().toModel(frame(0xbc, 0, 0xff)).getLightState());
        assertEquals(1, new SenSiLumLightInfo().toModel(frame(0xbc, 0xff, 0)).getLightState());
        // 0xff, 1 gives speed state 2, while 1, 1 gives 0.
        assertEquals(2, new SenSiLumSpeedInfo().toModel(frame(0xbb, 0xff, 1)).getSpeedState());
        assertEquals(0, new SenSiLumSpeedInfo().toModel(frame(0xbb, 1, 1)).getSpeedState());
        // The trailing space and NUL are dropped from the name.
        assertEquals("M2-B", new ProductModelInfo().toModel(frame(0xbd, 'M', '2', '-', 'B', ' ', 0)).getModelName());
        // Content[0] is the gear number and content[13] the total; pwms[1] takes its model and
        // brightness from content[5] and [6].
        BrightRead r = new BrightRead().toModel(frame(0xb5, 5, 0, 0, 0, 1, 2, 30, 0, 0, 0, 0, 0, 0, 7));
        assertEquals(5, r.getWhitch());
        assertEquals(30, r.getPwms()[1].getBright());
        assertEquals(2, r.getPwms()[1].getModel());
        assertEquals(7, r.getTotalGear());
        // Parsers do not check the length, so content that is too short throws instead of giving
        // defaults.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new QueryInfo().toModel(frame(0xb1, 1, 2, 3)));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new BatteryInfo().toModel(frame(0xb4)));
    }

    // Rule: ReceiveManager dispatch by type to the sending MAC's light (endurance from any MAC), timing flags of 0xb1 / 0xbd.
    @Test
    public void dispatch() {
        // Saved under Control.MAC only, so frames from other shows which types ignore the sender.
        Light light = Control.saved("M2");
        DataManager.getInstance().getData().addOrUpdateLight(light);
        String other = "C0:FF:EE:00:00:99";
        ReceiveManager.handler(frame(0xb4, 0, 0, 2, 2, 55), other);
        ReceiveManager.handler(frame(0xbc, 0xff, 1), other);
        ReceiveManager.handler(frame(0xba, 3, 15, 80, 60), other);
        // Battery and light state from another MAC never reach this light.
        assertEquals(0, light.getBattery());
        assertEquals(0, light.getLightState());
        // Endurance is a singleton filled from any sender.
        assertEquals(3, Endurance.getInstance().getHour());
        assertEquals(60, Endurance.getInstance().getBriPercent());

        ReceiveManager.handler(frame(0xb1, 0, 0, 0, 0, 5, 1, 9), Control.MAC);
        ReceiveManager.handler(frame(0xb4, 0, 0, 2, 2, 55), Control.MAC);
        ReceiveManager.handler(frame(0xbb, 0xff, 1), Control.MAC);
        ReceiveManager.handler(frame(0xbc, 0xff, 0), Control.MAC);
        ReceiveManager.handler(frame(0xb5, 0xff, 0), Control.MAC);
        // The timing flags stay false while needTime is off, even though 0xb1 and 0xb4 have both
        // arrived.
        assertFalse(ReceiveNotifyTimeUtil.isQueryInfoReceived() || ReceiveNotifyTimeUtil.isBatteryInfoReceived());
        ReceiveNotifyTimeUtil.setNeedTime(true);
        ReceiveManager.handler(frame(0xbd, 'T', '2'), Control.MAC);
        // With needTime on, 0xbd sets the battery flag, not the query flag.
        assertTrue(ReceiveNotifyTimeUtil.isBatteryInfoReceived());
        assertFalse(ReceiveNotifyTimeUtil.isQueryInfoReceived());
        ReceiveManager.handler(frame(0xb1, 0, 0, 0, 0, 5, 0, 9), Control.MAC);
        assertTrue(ReceiveNotifyTimeUtil.isQueryInfoReceived());
        // The second 0xb1 with sign byte 0 turns the earlier +5 into -5.
        assertEquals(-5, light.getTemperature());
        assertEquals(9, light.getVer());
        assertEquals(55, light.getBattery());
        assertEquals(2, light.getSpeedState());
        assertEquals(1, light.getLightState());
        assertEquals("T2", light.getModelName());
    }
}
