package com.prirara.renvinix.control;

import static org.junit.Assert.assertEquals;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.utils.ByteUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightControlTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void explore() {
        MainActivity main = Control.start("M2");
        AppHost.idle(5000);
        System.out.println("TEXTS " + AppHost.texts(main));
        for (byte[] f : Control.light.getFrames()) System.out.println("FRAME " + ByteUtil.toHexString(f));
    }
}
