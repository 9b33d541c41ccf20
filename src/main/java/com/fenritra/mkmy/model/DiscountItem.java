package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * A coupon. price and condition are in fen; state is "11" while usable and "12" once used;
 * type is a product type or "all"; stime and etime are "yyyy-MM-dd HH:mm:ss". checked is
 * the client's choice and is not sent.
 */
public class DiscountItem implements Serializable {
    private String pid;
    private String price;
    private String state;
    private String type;
    private String condition;
    private String stime;
    private String etime;
    private boolean checked;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getStime() {
        return stime;
    }

    public void setStime(String stime) {
        this.stime = stime;
    }

    public String getEtime() {
        return etime;
    }

    public void setEtime(String etime) {
        this.etime = etime;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
