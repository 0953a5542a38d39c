/*
 * Represents one numbered gear of a scene, with brightness, model and type. setBright and setModel
 * persist through DataManager.cache(), while changes to number, name and type wait for a later
 * write. isCheck is transient and never saved.
 */
package com.prirara.renvinix.data;

import java.io.Serializable;

public class Gear implements Serializable,Comparable<Gear> {
    private String name;
    private int number;
    private int bright;

    private int model;
    private transient boolean isCheck;
    private int type;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBright() {
        return bright;
    }

    public void setBright(int bright) {
        this.bright = bright;

        DataManager.getInstance().cache();
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;

        DataManager.getInstance().cache();
    }


    /**
     * Searches every scene of every light for this exact object, so a copy or a detached gear
     * gives null. It calls getGears(), which sorts and renumbers each scene along the way.
     */
    public Scene getParent(){
        for(Light light : DataManager.getInstance().getData().getLights()){
            for(Scene scene : light.getScenes()){
                for(Gear gear : scene.getGears()){
                    if(gear == this){
                        return scene;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Orders by number, then brightness, then model, ascending. For example, number 2 with bright
     * 50 against number 2 with bright 80 returns -1. Equal fields return 0 earlier, so the <=
     * tests act as <.
     */
    @Override
    public int compareTo(Gear gear) {
        if (getNumber() == gear.getNumber()){

            if (getBright() == gear.getBright()){
                if (getModel() == gear.getModel()){
                    return 0;
                }else {
                    return getModel() <= gear.getModel() ? -1 : 1;
                }
            }else {
                return getBright() <= gear.getBright() ? -1 : 1;
            }
        }else {
            return getNumber() <= gear.getNumber() ? -1 : 1;
        }

    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
