/*
 * Plain bean for one line of a BuyItem: three string fields with a getter and setter each, and no
 * validation.
 */
package com.fenritra.mkmy.model;

public class BuyItemDetail {
    String cid;
    String foldid;
    /**
     * Package-private like its siblings, so same-package code can set it without the setter.
     */
    String m;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getFoldid() {
        return foldid;
    }

    public void setFoldid(String foldid) {
        this.foldid = foldid;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }
}
