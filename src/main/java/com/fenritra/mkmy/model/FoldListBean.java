/*
 * Plain bean of eight private String fields with a getter and setter each; it holds values exactly
 * as given and does no parsing, defaulting or checking.
 */
package com.fenritra.mkmy.model;

public class FoldListBean {
    private String title;
    private String foldid;
    private String ubase;
    private String upage;
    /**
     * minpage and maxpage are kept as text: nothing here ensures they are numeric or ordered, so
     * code that treats them as a page range must parse and check them itself.
     */
    private String minpage;
    private String maxpage;
    private String type;
    /**
     * num is text too, and like every field here it starts as null.
     */
    private String num;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFoldid() {
        return foldid;
    }

    public void setFoldid(String foldid) {
        this.foldid = foldid;
    }

    public String getUbase() {
        return ubase;
    }

    public void setUbase(String ubase) {
        this.ubase = ubase;
    }

    public String getUpage() {
        return upage;
    }

    public void setUpage(String upage) {
        this.upage = upage;
    }

    public String getMinpage() {
        return minpage;
    }

    public void setMinpage(String minpage) {
        this.minpage = minpage;
    }

    public String getMaxpage() {
        return maxpage;
    }

    public void setMaxpage(String maxpage) {
        this.maxpage = maxpage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
