/*
 * Bundles three String properties of a desk calendar template behind plain getters and setters
 * that store values as given; each starts null, and the class can be written with Java
 * serialization.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * One desk calendar template (older list form). detail is the template id.
 */
public class DeskCalendarModel implements Serializable {
    private String detail;
    private String name;
    private String imgurl;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }
}
