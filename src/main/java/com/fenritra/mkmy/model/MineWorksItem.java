/*
 * Describes one uploaded work of the user through five String properties with plain getters and
 * setters; all start null, and nothing here parses or checks them.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * One uploaded work of the user: cid is its JSON id; is_check is "1" once checked.
 */
public class MineWorksItem implements Serializable {
    private String cid;
    private String coverurl;
    /**
     * The underscore stays in getIs_check and setIs_check, so bean introspection names the
     * property is_check rather than check.
     */
    private String is_check;
    private String title;
    private String type;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCoverurl() {
        return coverurl;
    }

    public void setCoverurl(String coverurl) {
        this.coverurl = coverurl;
    }

    public String getIs_check() {
        return is_check;
    }

    public void setIs_check(String is_check) {
        this.is_check = is_check;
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
}
