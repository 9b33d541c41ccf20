/*
 * Describes one photo book template as String properties and one list of strings, each behind a
 * getter and setter that store and return the value unchanged. Every property starts null, and
 * paper, size, pages and price are text, so any arithmetic on them is left to the reader.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;
import java.util.List;

/**
 * One photo book template (older list form). detail is the template id "<bytes>-<sha256>".
 */
public class PhotoBookListItem implements Serializable {
    private String detail;
    private String imgurl;
    /**
     * Held as given: the getter hands back this same list in its original order.
     */
    private List<String> content;
    private String name;
    private String paper;
    private String size;
    /**
     * Text, so a page count must be parsed before it is compared or summed.
     */
    private String pages;
    private String type;
    private String price;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public List<String> getContent() {
        return content;
    }

    public void setContent(List<String> content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPaper() {
        return paper;
    }

    public void setPaper(String paper) {
        this.paper = paper;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPages() {
        return pages;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
