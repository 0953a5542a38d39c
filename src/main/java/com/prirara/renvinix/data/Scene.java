/*
 * Represents a scene: an id, a name, a use count and its gears. getGears sorts the gears and
 * renumbers them 1..n, and toBytes turns each gear into a BrightWrite command. The add, remove,
 * rename and use-count methods persist through DataManager.cache().
 */
package com.prirara.renvinix.data;

import com.google.gson.annotations.SerializedName;
import com.prirara.renvinix.R;
import com.prirara.renvinix.application.AppApplication;
import com.prirara.renvinix.cmd.BrightWrite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Scene implements Serializable , Comparable<Scene>{
    private long id;
    private String name;
    private List<Gear> gears = new ArrayList<>();
    @SerializedName("use_count")
    private int useCount;
    private transient boolean isCheck;

    public void addOrUpdateGear(Gear gear) {
        // A gear numbered 0 is ignored, and nothing is cached.
        if(gear.getNumber()==0){
            return;
        }
        // Gears are matched by number. An update copies fields through setters, and setBright and
        // setModel each call cache() too, so one update writes preferences three times.
        Gear oldGear = findGear(gear.getNumber());
        if (oldGear == null) {

            gears.add(gear);
        } else {

            oldGear.setBright(gear.getBright());
            oldGear.setName(gear.getName());
            oldGear.setModel(gear.getModel());
            oldGear.setType(gear.getType());
        }
        DataManager.getInstance().cache();
    }
    public void removeGear(Gear gear){
        Gear oldGear = findGear(gear.getNumber());
        if (oldGear != null){
            gears.remove(oldGear);
        }
        DataManager.getInstance().cache();
    }

    /**
     * Builds one byte array per gear in the list's current order. It reads the field directly, so
     * it neither sorts nor renumbers.
     */
    public List<byte[]> toBytes(){

        List<byte[]> list = new ArrayList<>();

        for (int i=0;i<gears.size();i++){

            Gear gear = gears.get(i);
            list.add(new BrightWrite().flag(BrightWrite.FLAG.ADD_UPDATE)
                    .whitch(gear.getNumber())
                    .PwmBright(gear.getType(),1,gear.getBright(),gear.getModel()).toByte());
        }

        return list;
    }

    public Gear findGear(int number) {
        for (Gear obj : gears) {
            if (obj.getNumber() == number) return obj;
        }
        return null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;

        DataManager.getInstance().cache();
    }


    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public void userCount() {
        this.useCount++;
        DataManager.getInstance().cache();
    }

    /**
     * Sorts in place by number, then brightness, then model. It then renumbers any gear whose
     * number differs from its position and renames that gear. Example: numbers 1, 3, 5 become 1,
     * 2, 3, and the last two get new names. Neither setNumber nor Gear.setName caches, so these
     * changes are saved only with the next write.
     */
    public List<Gear> getGears() {

        Collections.sort(gears);

        // 按排序结果将挡位重新编号为 1..n，并同步更新名称
        int preIndex = 0;
        for (int i=0;i<gears.size();i++){
            if(preIndex+1 != gears.get(i).getNumber()) {
                gears.get(i).setNumber(i+ 1);
                gears.get(i).setName(String.format(AppApplication.mApplicationContext.getResources().getString(R.string.fragment_light_control_gear_name), (i + 1)));
            }
            preIndex = i+1;
        }

        return gears;
    }

    public void setGears(List<Gear> gears) {
        this.gears.clear();
        this.gears.addAll(gears);
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    /**
     * Orders by id ascending.
     */
    @Override
    public int compareTo(Scene scene) {

        if(getId()==scene.getId()){
            return 0;
        }
        return getId()>scene.getId()?1:-1;
    }
}
