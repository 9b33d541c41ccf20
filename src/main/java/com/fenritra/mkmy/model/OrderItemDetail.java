/*
 * Holds one work line of an order as five String properties with plain getters and setters; every
 * value is null until set and is stored exactly as given.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * One work of an order; trans_method and trans_type are the query of getExpress.
 */
public class OrderItemDetail implements Serializable {
    private String pid;
    private String coverurl;
    /**
     * Kept side by side and as text, so the pair can be handed on without conversion.
     */
    private String trans_method;
    private String trans_type;
    private String type;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCoverurl() {
        return coverurl;
    }

    public void setCoverurl(String coverurl) {
        this.coverurl = coverurl;
    }

    public String getTrans_method() {
        return trans_method;
    }

    public void setTrans_method(String trans_method) {
        this.trans_method = trans_method;
    }

    public String getTrans_type() {
        return trans_type;
    }

    public void setTrans_type(String trans_type) {
        this.trans_type = trans_type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
