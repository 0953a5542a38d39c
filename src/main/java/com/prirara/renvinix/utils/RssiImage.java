/*
 * Maps a signal level from -1 to 4 to a drawable resource id.
 */
package com.prirara.renvinix.utils;

import com.prirara.renvinix.R;

import java.util.HashMap;
import java.util.Map;

public class RssiImage {
    /**
     * 信号管图片
     */
    public static int getRssiMap(int rssi) {

        Map<Integer, Integer> rssi_image = new HashMap<Integer, Integer>();

        rssi_image.put(-1, R.drawable.icon_nosigna__1);
        rssi_image.put(0, R.drawable.icon_nosigna_0);
        rssi_image.put(1, R.drawable.icon_nosigna_1);
        rssi_image.put(2, R.drawable.icon_nosigna_2);
        rssi_image.put(3, R.drawable.icon_nosigna_3);
        rssi_image.put(4, R.drawable.icon_nosigna_4);

        // Levels 1 and 2 both give the _2 drawable. Any value outside -1..4 returns 0.
        switch (rssi) {
            case -1:
                return R.drawable.icon_nosigna__1;
            case 0:
                return R.drawable.icon_nosigna_0;
            case 1:
            case 2:
                return R.drawable.icon_nosigna_2;
            case 3:
                return R.drawable.icon_nosigna_3;
            case 4:
                return R.drawable.icon_nosigna_4;
        }
        return 0;
    }

}
