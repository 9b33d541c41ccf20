/*
 * Carries one work's template data, thumbnails, sizes, page trees and making state as plain bean
 * properties, read and written through paired getters and setters that store values as given.
 * state moves through the STATE_ constants, while json and foldid alone decide equality and hash.
 * Collections keyed by Work therefore treat two instances with the same pair as one entry,
 * whatever else differs.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;
import java.util.List;

/**
 * A work: the main.json of a template, the work JSON uploaded and read back by loadJson, and one
 * row of the local ScWork table. Property names are the JSON names.
 * Every String starts as "", since every ScWork column is NOT NULL; the lists start null.
 * Two works are equal when their uploaded JSON id and fold id are: that is one cart line, the key
 * of ScApplication.buyItems.
 */
public class Work implements Serializable {
    /** Steps of making and submitting a work, kept in state. */
    public static final int STATE_INIT = 0;
    /**
     * The values run 0 to 6 in the listed order, so comparing state with < or >= orders the steps.
     */
    public static final int STATE_MAKED = 1;
    public static final int STATE_THUMBED = 2;
    public static final int STATE_JSONED = 3;
    public static final int STATE_ORIGINED = 4;
    public static final int STATE_SUBMITED = 5;
    public static final int STATE_CHECKED = 6;

    /**
     * Each setter stores exactly what it receives, so passing null replaces the empty default.
     */
    private String mid = "";
    private String wid = "";
    /**
     * The only int property: it starts at STATE_INIT, and the setter accepts any int, not just the
     * seven constants.
     */
    private int state = STATE_INIT;
    private String fatherzip = "";
    private String authname = "";
    private String type = "";
    private String name = "";
    private String time = "";
    private List<String> thumbs;
    /**
     * Elements are Image, whose equals compares paths, so contains or indexOf on this list matches
     * a photo by path alone.
     */
    private List<Image> thumbs_local;
    private List<String> thumbs_bottom;
    private String minSize = "";
    private String maxSize = "";
    private String width = "";
    private String height = "";
    /**
     * Half of the equality key with foldid; changing either after the Work is in a HashMap or
     * HashSet leaves it under its old hash, so lookups miss it.
     */
    private String json = "";
    private String namemodel = "";
    private String coverurl = "";
    /**
     * Two separate lists of page-tree roots; both start null and hold Model nodes whose parent
     * links are not serialized.
     */
    private List<Model> detail;
    private List<Model> detail_client;
    private MugModel mug_left;
    private MugModel mug_right;
    private String binding = "";
    /**
     * Second half of the equality key.
     */
    private String foldid = "";
    private List<String> widths;
    private List<String> heights;
    /**
     * Starts false; as a primitive it is never null.
     */
    private boolean initAffine;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getWid() {
        return wid;
    }

    public void setWid(String wid) {
        this.wid = wid;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getFatherzip() {
        return fatherzip;
    }

    public void setFatherzip(String fatherzip) {
        this.fatherzip = fatherzip;
    }

    public String getAuthname() {
        return authname;
    }

    public void setAuthname(String authname) {
        this.authname = authname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<String> getThumbs() {
        return thumbs;
    }

    public void setThumbs(List<String> thumbs) {
        this.thumbs = thumbs;
    }

    public List<Image> getThumbs_local() {
        return thumbs_local;
    }

    public void setThumbs_local(List<Image> thumbs_local) {
        this.thumbs_local = thumbs_local;
    }

    public List<String> getThumbs_bottom() {
        return thumbs_bottom;
    }

    public void setThumbs_bottom(List<String> thumbs_bottom) {
        this.thumbs_bottom = thumbs_bottom;
    }

    public String getMinSize() {
        return minSize;
    }

    public void setMinSize(String minSize) {
        this.minSize = minSize;
    }

    public String getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(String maxSize) {
        this.maxSize = maxSize;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getNamemodel() {
        return namemodel;
    }

    public void setNamemodel(String namemodel) {
        this.namemodel = namemodel;
    }

    public String getCoverurl() {
        return coverurl;
    }

    public void setCoverurl(String coverurl) {
        this.coverurl = coverurl;
    }

    public List<Model> getDetail() {
        return detail;
    }

    public void setDetail(List<Model> detail) {
        this.detail = detail;
    }

    public List<Model> getDetail_client() {
        return detail_client;
    }

    public void setDetail_client(List<Model> detail_client) {
        this.detail_client = detail_client;
    }

    public MugModel getMug_left() {
        return mug_left;
    }

    public void setMug_left(MugModel mug_left) {
        this.mug_left = mug_left;
    }

    public MugModel getMug_right() {
        return mug_right;
    }

    public void setMug_right(MugModel mug_right) {
        this.mug_right = mug_right;
    }

    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public String getFoldid() {
        return foldid;
    }

    public void setFoldid(String foldid) {
        this.foldid = foldid;
    }

    public List<String> getWidths() {
        return widths;
    }

    public void setWidths(List<String> widths) {
        this.widths = widths;
    }

    public List<String> getHeights() {
        return heights;
    }

    public void setHeights(List<String> heights) {
        this.heights = heights;
    }

    public boolean isInitAffine() {
        return initAffine;
    }

    public void setInitAffine(boolean initAffine) {
        this.initAffine = initAffine;
    }

    /**
     * Ignores every field except json and foldid: two works with the same pair are equal even if
     * one is at state 0 and the other at 5. A null argument fails the instanceof test and gives
     * false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Work)) {
            return false;
        }
        Work w = (Work) o;
        return same(json, w.json) && same(foldid, w.foldid);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal works always hash alike; a null field
        // counts as 0, so with both null the result is 0*31+0 = 0.
        return (json == null ? 0 : json.hashCode()) * 31 + (foldid == null ? 0 : foldid.hashCode());
    }

    /**
     * Two nulls match, a null and a non-null never do, and otherwise String.equals decides.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
