/*
 * Holds the whole persisted model: a save timestamp, the MAC of the last connected light and the
 * list of lights. Methods that change the lights or the last MAC call DataManager.cache(), which
 * rewrites the full tree to preferences. A removed light is also saved under its own MAC, so
 * adding it again brings back its scenes.
 */
package com.prirara.renvinix.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.prirara.renvinix.utils.PreferenceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Data implements Serializable {
    private long timestamp;
    @SerializedName("last_conn_mac")
    private String lastConnMac = "";
    private List<Light> lights = new ArrayList<>();

    public Light currLight() {
        // Returns null when no MAC is set or there are no lights, and also when the MAC matches
        // none of them.
        if (TextUtils.isEmpty(lastConnMac) || getLights().isEmpty()) return null;
        return findLight(lastConnMac);
    }

    public void addOrUpdateLight(Light light) {

        Light oldLight = findLight(light.getMac());
        // A light already in the list is left unchanged, and only a new MAC adds an entry; cache()
        // runs either way.
        if (oldLight == null) {
            // 恢复该灯之前保存的场景
            Gson gson = new Gson();
            String lightStr = PreferenceUtils.getPrefString(light.getMac(), "");
            if (TextUtils.isEmpty(lightStr)) {
                lights.add(light);
            }else {
                // Only the scenes come from the saved copy. All other fields are taken from the
                // light passed in.
                Light savedLight=gson.fromJson(lightStr,Light.class);
                light.setScenes(savedLight.getScenes());
                lights.add(light);
            }
        }

        DataManager.getInstance().cache();
    }

    public void removeLight(Light light) {

        Light oldLight = findLight(light.getMac());
        if (oldLight != null) {
            lights.remove(oldLight);
            Gson gson = new Gson();
            PreferenceUtils.setPrefString(light.getMac(), gson.toJson(oldLight));
        }

        DataManager.getInstance().cache();
    }

    public long getTimestamp() {

        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLastConnMac() {
        return lastConnMac;
    }
    public void setLastConnMac(String lastConnMac) {
        this.lastConnMac = lastConnMac;
        DataManager.getInstance().cache();
    }
    /**
     * Skips cache(), so the change is saved only by whoever writes the data next.
     */
    public void setLastConnMacNoSync(String lastConnMac) {
        this.lastConnMac = lastConnMac;
    }

    public List<Light> getLights() {
        return lights;
    }

    /**
     * Fills the existing list in place, so references from getLights() see the new contents.
     */
    public void setLights(List<Light> lights) {
        this.lights.clear();
        this.lights.addAll(lights);
    }

    public Light findLight(String mac) {

        for (Light obj : lights) {
            if (TextUtils.equals(obj.getMac(), mac)) return obj;
        }
        return null;
    }
}
