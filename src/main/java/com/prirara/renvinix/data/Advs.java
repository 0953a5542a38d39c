/*
 * Gson model of an advert entry, filled from img_url and forward_url and read through getters
 * only.
 */
package com.prirara.renvinix.data;

import com.google.gson.annotations.SerializedName;

public class Advs {
    @SerializedName("img_url")
    private String imgUrl;
    @SerializedName("forward_url")
    private String forwardUrl;

    public String getImgUrl() {
        return imgUrl;
    }

    public String getForwardUrl() {
        return forwardUrl;
    }
}
