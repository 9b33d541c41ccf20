/*
 * Holds one order as String properties for its id, amounts, state and four server times, plus a
 * list of OrderItemDetail entries for its works. Each getter returns the stored value and each
 * setter replaces it, with no parsing, so readers must convert amounts and times themselves.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;
import java.util.List;

/**
 * An order as getOrderList gives it. price and trans are in fen; state is numeric text.
 * The times are the server's text. detail starts null.
 */
public class OrderItem implements Serializable {
    private String pid;
    /**
     * Text rather than a number, so the getter returns the server's digits unchanged; adding price
     * and trans needs parsing first.
     */
    private String price;
    private String trans;
    private String state;
    private String ctime;
    private String otime;
    private String ptime;
    private String stime;
    private List<OrderItemDetail> detail;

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

    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getOtime() {
        return otime;
    }

    public void setOtime(String otime) {
        this.otime = otime;
    }

    public String getPtime() {
        return ptime;
    }

    public void setPtime(String ptime) {
        this.ptime = ptime;
    }

    public String getStime() {
        return stime;
    }

    public void setStime(String stime) {
        this.stime = stime;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this order.
     */
    public List<OrderItemDetail> getDetail() {
        return detail;
    }

    public void setDetail(List<OrderItemDetail> detail) {
        this.detail = detail;
    }
}
