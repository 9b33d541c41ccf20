/*
 * Mutable holder for one purchase request: three string identifiers plus a list of BuyItemDetail
 * lines, exposed only through plain getters and setters with no checks.
 */
package com.fenritra.mkmy.model;

import java.util.List;

public class BuyItem {
    String addrid;
    String discountid;
    String trans;
    /**
     * Holds whatever list the setter was given, so later edits to that list show through here; it
     * stays null until set.
     */
    List<BuyItemDetail> detail;

    public String getAddrid() {
        return addrid;
    }

    public void setAddrid(String addrid) {
        this.addrid = addrid;
    }

    public String getDiscountid() {
        return discountid;
    }

    public void setDiscountid(String discountid) {
        this.discountid = discountid;
    }

    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }

    public List<BuyItemDetail> getDetail() {
        return detail;
    }

    public void setDetail(List<BuyItemDetail> detail) {
        this.detail = detail;
    }
}
