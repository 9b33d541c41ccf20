/*
 * Holds one home-screen banner as four String properties with plain getters and setters, each null
 * until set.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * One banner of the home screen. info is JSON text, not an object.
 */
public class Tetui implements Serializable {
    private String type;
    private String imgurl;
    /**
     * A second image URL kept beside imgurl; neither is checked against or derived from the other.
     */
    private String imgurl_big;
    /**
     * Readers must parse it themselves, unlike ListModel.info, which arrives already as a map.
     */
    private String info;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getImgurl_big() {
        return imgurl_big;
    }

    public void setImgurl_big(String imgurl_big) {
        this.imgurl_big = imgurl_big;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
