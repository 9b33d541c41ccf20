package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * One cart line. pid is the work's uploaded JSON id; num is the quantity, or the change
 * ("-1") when sent through cartChange. title, type and coverurl come only from getCartList.
 */
public class CartItem implements Serializable {
    private String pid;
    private String num;
    private String foldid;
    private String page;
    private String title;
    private String type;
    private String coverurl;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getFoldid() {
        return foldid;
    }

    public void setFoldid(String foldid) {
        this.foldid = foldid;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCoverurl() {
        return coverurl;
    }

    public void setCoverurl(String coverurl) {
        this.coverurl = coverurl;
    }
}
