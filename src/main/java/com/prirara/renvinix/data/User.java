/*
 * User profile held as an int id and text fields; being Serializable, it can be put whole into a
 * Bundle or Intent.
 */
package com.prirara.renvinix.data;

import java.io.Serializable;

public class User implements Serializable {
    /**
     * uid defaults to 0 and the strings to null until set.
     */
    private int uid;
    private String nickname;
    private String header;
    private String sex;
    /**
     * phone has a getter but no setter, unlike the other fields.
     */
    private String phone;
    private String country;
    private String city;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
