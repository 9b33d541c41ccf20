/*
 * Holds one delivery address as six String properties, each read and replaced through a plain
 * getter and setter with no checks or conversion; every property is null until set, and the class
 * is Serializable, so Java serialization can write it whole.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * A delivery address of the user; pid is its server id.
 */
public class AddressItem implements Serializable {
    private String pid;
    private String name;
    /**
     * Text rather than a number, so leading zeros and symbols are kept as given.
     */
    private String phone;
    private String city;
    private String detail;
    private String post;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }
}
