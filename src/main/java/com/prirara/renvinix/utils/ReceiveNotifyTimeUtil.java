/*
 * Static flags shared with ReceiveInfoPackageService: a need flag, a start flag and received flags
 * for query and battery info. Setting the start flag to true starts that service through
 * MainActivity.instance. The service's countdown later reads the other three flags and clears them
 * all through resetData.
 */
package com.prirara.renvinix.utils;

import android.content.Intent;

import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.service.ReceiveInfoPackageService;

public class ReceiveNotifyTimeUtil {



    private static boolean isNeedTime;

    private static boolean isStartTime;

    private static boolean isQueryInfoReceived;
    private static boolean isBatteryInfoReceived ;

    public static boolean isNeedTime() {
        return isNeedTime;
    }

    public static void setNeedTime(boolean needTime) {
        isNeedTime = needTime;
    }


    public static boolean isStartTime() {
        return isStartTime;
    }

    public static void setStartTime(boolean startTime) {
        isStartTime = startTime;
        // Setting false only stores the value; it neither stops the service nor clears other
        // flags.
        if (isStartTime) {
            // Without a MainActivity instance, all four flags are cleared, including the start
            // flag just set.
            if (MainActivity.instance == null) {
                resetData();
            }else{
                Intent intent = new Intent(MainActivity.instance, ReceiveInfoPackageService.class);
                MainActivity.instance.startService(intent);
            }

        }
    }

    public static boolean isQueryInfoReceived() {
        return isQueryInfoReceived;
    }

    public static void setQueryInfoReceived(boolean queryInfoReceived) {
        isQueryInfoReceived = queryInfoReceived;
    }

    public static boolean isBatteryInfoReceived() {
        return isBatteryInfoReceived;
    }

    public static void setBatteryInfoReceived(boolean batteryInfoReceived) {
        isBatteryInfoReceived = batteryInfoReceived;
    }

    /**
     * ReceiveInfoPackageService calls this when its countdown finishes or is cut short.
     */
    public static void resetData(){
        isNeedTime = false;
        isStartTime = false;
        isQueryInfoReceived = false;
        isBatteryInfoReceived = false;
    }

}
