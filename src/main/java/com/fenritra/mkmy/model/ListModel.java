/*
 * Holds one catalogue entry as plain bean properties: two strings, a list of strings and a
 * string-to-string map, each null until set and returned by its getter as the same object that was
 * stored.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A catalogue entry with its template id (detail). info is a real JSON object here.
 */
public class ListModel implements Serializable {
    private String detail;
    private String imgurl;
    private List<String> content;
    /**
     * These are parsed pairs, unlike ListModel1.DetailsBean.info and Tetui.info, which hold
     * unparsed text.
     */
    private Map<String, String> info;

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

    public Map<String, String> getInfo() {
        return info;
    }

    public void setInfo(Map<String, String> info) {
        this.info = info;
    }
}
