/*
 * Represents a device identified by its MAC. Name, model name, type, connection count, selected
 * scene id and the scene list are saved with the model. Live readings such as rssi, temperature,
 * battery, states, version and connection are transient, so Gson skips them and they reset after a
 * reload. Scene changes, setName and connCountPlus persist through DataManager.cache(), while the
 * other setters wait for a later write.
 */
package com.prirara.renvinix.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.prirara.renvinix.R;
import com.prirara.renvinix.application.AppApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Light implements Serializable {
    private String modelName;
    private String mac;
    /**
     * The JSON key names are fixed here, so renaming these fields does not change the stored
     * format.
     */
    @SerializedName("current_scene")
    private long currScene;
    @SerializedName("conn_count")
    private int connCount;
    private String name;
    private String realName;
    private String type;

    /**
     * Starts at -1 until a reading is set.
     */
    private transient int rssi = -1;
    private transient int temperature;
    private transient int battery;
    private transient int lightState;
    private transient int speedState;
    private transient int ver;

    private transient boolean connected;

    private transient boolean isCheck;

    private List<Scene> scenes = new ArrayList<>();


    /**
     * Returns a scene even when the list is empty. With no scenes it first adds a default one
     * whose id is the current time in milliseconds. It then looks up the scene whose id is
     * currScene and falls back to the first scene. Example: with an empty list and currScene 0 it
     * returns the new default, since no scene has id 0; the currScene field itself is not updated.
     */
    public Scene currScene() {

        if (getScenes().isEmpty()) {
            Scene scene = new Scene();
            scene.setId(System.currentTimeMillis());
            // A new Scene has a null name, so this branch always runs, and userCount() sets its
            // use count to 1.
            if (TextUtils.isEmpty(scene.getName())) {
                scene.setName(AppApplication.mApplicationContext.getResources().getString(R.string.activity_secene_name_default));
                scene.userCount();
            }

            addOrUpdateScene(scene);
        }

        Scene obj = findScene(currScene);
        return obj == null ? getScenes().get(0) : obj;
    }

    /**
     * Matches by id. For an existing scene only the name is copied; the gears and use count of the
     * argument are ignored.
     */
    public void addOrUpdateScene(Scene scene) {

        Scene oldScene = findScene(scene.getId());
        if (oldScene == null) {
            scenes.add(scene);
        } else {
            oldScene.setName(scene.getName());
        }
        DataManager.getInstance().cache();
    }

    public void removeScene(Scene scene){

        Scene oldScene = findScene(scene.getId());
        if (oldScene != null){
            scenes.remove(oldScene);
        }
        DataManager.getInstance().cache();
    }

    /**
     * Linear search that returns the first scene with this id, or null.
     */
    public Scene findScene(long id) {

        for (Scene obj : getScenes()) {
            if (obj.getId() == id) return obj;
        }
        return null;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modename) {
        this.modelName = modename;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getCurrScene() {
        return currScene;
    }

    /**
     * Does not call cache(), so the selection is saved only with the next write.
     */
    public void setCurrScene(long currScene) {
        this.currScene = currScene;
    }

    public int getConnCount() {
        return connCount;
    }

    public void setConnCount(int connCount) {
        this.connCount = connCount;
    }

    /**
     * Unlike setConnCount, this persists at once.
     */
    public void connCountPlus() {
        this.connCount = connCount + 1;
        DataManager.getInstance().cache();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;

        DataManager.getInstance().cache();
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public List<Scene> getScenes() {


        return scenes;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getLightState() {
        return lightState;
    }

    public void setLightState(int lightState) {
        this.lightState = lightState;
    }

    public int getSpeedState() {
        return speedState;
    }

    public void setSpeedState(int speedState) {
        this.speedState = speedState;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Copies into the existing list in place, so references from getScenes() see the new contents.
     */
    public void setScenes(List<Scene> scenes) {
        this.scenes.clear();
        this.scenes.addAll(scenes);
    }

    public boolean getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean check) {
        isCheck = check;
    }

    /**
     * Includes the transient live fields but leaves out modelName.
     */
    @Override
    public String toString() {
        return "Light{" +
                "mac='" + mac + '\'' +
                ", currScene=" + currScene +
                ", connCount=" + connCount +
                ", name='" + name + '\'' +
                ", realName='" + realName + '\'' +
                ", type='" + type + '\'' +
                ", rssi=" + rssi +
                ", temperature=" + temperature +
                ", battery=" + battery +
                ", ver=" + ver +
                ", connected=" + connected +
                ", isCheck=" + isCheck +
                ", scenes=" + scenes +
                '}';
    }
}
