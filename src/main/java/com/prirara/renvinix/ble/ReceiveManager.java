/*
 * Turns frames received from a device, found by its MAC, into state updates. handler reads the
 * header once with BaseModel, picks the frame type, parses the bytes again with the matching cmd
 * subclass and copies the values onto the matching Light or the Endurance singleton. It also sets
 * ReceiveNotifyTimeUtil flags while that utility asks for them. Separately, the static tempScene
 * gathers gears that localContainer and compare match against the current light's scenes, and
 * getSceneName, getWhitch and isNumber build a default name ending in the lowest free number.
 */
package com.prirara.renvinix.ble;

import com.prirara.renvinix.R;
import com.prirara.renvinix.application.AppApplication;
import com.prirara.renvinix.cmd.BaseModel;
import com.prirara.renvinix.cmd.BatteryInfo;
import com.prirara.renvinix.cmd.EnduranceRead;
import com.prirara.renvinix.cmd.ProductModelInfo;
import com.prirara.renvinix.cmd.QueryInfo;
import com.prirara.renvinix.cmd.SenSiLumLightInfo;
import com.prirara.renvinix.cmd.SenSiLumSpeedInfo;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Endurance;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.Scene;
import com.prirara.renvinix.utils.AppUtils;
import com.prirara.renvinix.utils.ReceiveNotifyTimeUtil;
import com.renvinix.znlib.common.MyLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceiveManager {
    //含缓存的Scene
    public static Scene tempScene = new Scene();
    private static MyLogger logger = MyLogger.getLogger("ReceiveManager");

    /**
     * Frames need at least six bytes for BaseModel.toModel to read. When no Light matches the MAC,
     * per-light values are dropped but the flags are still set. Types not listed here change
     * nothing.
     */
    public static void handler(byte[] value, String MAC) {
        Light light = DataManager.getInstance().getData().findLight(MAC);
        BaseModel baseModel = new BaseModel().toModel(value);
        // The type byte is signed, so it is masked with 0xff first; 0xb1 read as a byte is -79 and
        // would never equal the int 0xb1 without the mask.
        if ((baseModel.getType() & 0xff) == 0xb1) {
            QueryInfo queryInfo = new QueryInfo().toModel(value);
            if (light != null) {
                light.setTemperature(queryInfo.getTemperature());
                light.setVer(queryInfo.getVer());
            }
            if (value.length >= 6) {
                // Received flags are set only while ReceiveNotifyTimeUtil.isNeedTime() returns
                // true.
                if (ReceiveNotifyTimeUtil.isNeedTime()) {
                    ReceiveNotifyTimeUtil.setQueryInfoReceived(true);
                }
            }
        }
        //电池信息
        else if ((baseModel.getType() & 0xff) == 0xb4) {
            BatteryInfo batteryInfo = new BatteryInfo().toModel(value);
            if (light != null) {
                light.setBattery(batteryInfo.getBattery());
            }
            if (ReceiveNotifyTimeUtil.isNeedTime()) {
                ReceiveNotifyTimeUtil.setBatteryInfoReceived(true);
            }
        }
        //亮度参数读取
        else if ((baseModel.getType() & 0xff) == 0xb5) {
        }
        else if ((baseModel.getType() & 0xff) == 0xba) {
            //电量倍率及leaveHour leaveMinute
            EnduranceRead enduranceRead = new EnduranceRead().toModel(value);
            // Endurance is a singleton and is updated even when no Light matches the MAC.
            Endurance.getInstance().setHour(enduranceRead.getLeaveHour());
            Endurance.getInstance().setMin(enduranceRead.getLeaveMinute());
            Endurance.getInstance().setBriPercent(enduranceRead.getBriPercent());
        } else if ((baseModel.getType() & 0xff) == 0xbb) {
            //4路风阻风速标记节点
            SenSiLumSpeedInfo senSiLumSpeedInfo = new SenSiLumSpeedInfo().toModel(value);
            if (light != null) {
                light.setSpeedState(senSiLumSpeedInfo.getSpeedState());
            }
            // This reply, like 0xbc and 0xbd below, sets the same battery-info received flag as
            // type 0xb4.
            if (ReceiveNotifyTimeUtil.isNeedTime()) {
                ReceiveNotifyTimeUtil.setBatteryInfoReceived(true);
            }
        } else if ((baseModel.getType() & 0xff) == 0xbc) {
            //4路风阻主控亮灭标记节点
            SenSiLumLightInfo senSiLumLightInfo = new SenSiLumLightInfo().toModel(value);
            if (light != null) {
                light.setLightState(senSiLumLightInfo.getLightState());
            }
            if (ReceiveNotifyTimeUtil.isNeedTime()) {
                ReceiveNotifyTimeUtil.setBatteryInfoReceived(true);
            }
        } else if ((baseModel.getType() & 0xff) == 0xbd) {
            //type 0xbd 产品相关信息获取
            ProductModelInfo productModelInfo = new ProductModelInfo().toModel(value);
            if (light != null) {
                light.setModelName(productModelInfo.getModelName());
            }
            if (ReceiveNotifyTimeUtil.isNeedTime()) {
                ReceiveNotifyTimeUtil.setBatteryInfoReceived(true);
            }
        }
    }

    public static void reset() {
        // Only the gear list is emptied; an id copied in by localContainer stays on tempScene.
        tempScene.getGears().clear();
    }

    /**
     * 若当前灯的场景中已有与tempScene档位相同的场景，则把其id赋给tempScene并返回true
     */
    private static boolean localContainer() {
        // currLight() must return a light here. compare sorts each stored scene's gear list in
        // place as it goes, and the first equal scene's id is copied into tempScene.
        List<Scene> scenes = DataManager.getInstance().getData().currLight().getScenes();
        Collections.sort(tempScene.getGears());
        for (Scene scene : scenes) {
            if (compare(tempScene.getGears(), scene.getGears())) {
                tempScene.setId(scene.getId());
                return true;
            }
        }
        return false;
    }

    //比较机制
    public static <T extends Comparable<T>> boolean compare(List<T> lsA, List<T> lsB) {
        //首先比较它们的长度
        if (lsA.size() != lsB.size())
            return false;
        //如果长度一样，则我们给它们都排序，这样之后就可以快速比较两个相同位置的元素
        Collections.sort(lsA);
        // Both lists are sorted in place, so callers see their own lists reordered.
        Collections.sort(lsB);
        //然后我们来比较它们的元素
        int count = lsA.size();
        // Example: [3,1,2] and [2,3,1] both become [1,2,3] and match, while [1,1,2] and [1,2,2]
        // differ at index 1, so a duplicate must appear equally often in both lists.
        for (int i = 0; i < count; i++) {
            T a = lsA.get(i);
            T b = lsB.get(i);
            //我们只要发现一个元素不一样了，我们就返回false
            if (a.compareTo(b) != 0)
                return false;
        }
        //在上面都没返回的情况下，说明两者的元素都是一样的，因此我们返回true
        return true;
    }

    private static String getSceneName() {
        // The default name loses its last character and gets getWhitch's number appended; for
        // example, a default of 'abc_0' becomes 'abc_3' when 3 is free.
        String name = AppApplication.mApplicationContext.getString(R.string.activity_secene_name_default);
        name = name.substring(0, name.length() - 1) + getWhitch();
        return name;
    }

    private static int getWhitch() {
        List<Scene> scenes = DataManager.getInstance().getData().currLight().getScenes();
        // Sorting reorders the current light's stored scene list in place.
        Collections.sort(scenes);
        List<Integer> whitch = new ArrayList<>();
        for (int i = 0; i < scenes.size(); i++) {
            String name = scenes.get(i).getName();
            if (isNumber(name)) {
                // Only the last character is parsed, so 'a_12' marks 2 as taken. Example: names
                // ending in 1, 2 and 4 make the loop below return 3.
                whitch.add(Integer.parseInt(scenes.get(i).getName().substring(name.length() - 1
                        , name.length())));
            }
        }
        for (int i = 1; i < 255; i++) {
            if (!whitch.contains(i)) {
                return i;
            }
        }
        return 1;
    }

    //Scene_name为数字
    private static boolean isNumber(String name) {
        // name must not be empty for this substring. A name counts as numbered when its second
        // '_'-separated segment passes AppUtils.isNumString.
        String param = name.substring(0, name.length() - 1);
        String[] arr = name.split("_");
        if (arr != null && arr.length > 1) {
            String last = name.split("_")[1];
            if (name.contains(param)
                    && AppUtils.isNumString(last)) {
                return true;
            }
        }
        return false;
    }
}
