/*
 * Describes a page as a tree of Model nodes: each node carries its position, size and per-kind
 * fields as strings, and links down to children through group_children and editor_detail. Only the
 * downward links and the stored fields travel through JSON and Java serialization; the upward
 * parent link and the three working fields must be set again by whoever walks the tree. Getters
 * return the stored objects themselves, so a caller that edits a returned list edits the node.
 */
package com.fenritra.mkmy.model;

import android.graphics.Bitmap;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

/**
 * One node of a page tree: a group with children, or an image, text, picture or editor item.
 * Numbers are kept as text, as in main.json. model (the parent), makeIndex, maked and bitmap only
 * serve one rendering pass, so neither JSON nor Java serialization carries them.
 */
public class Model implements Serializable {
    /**
     * No String here has a default, so a property missing from the JSON stays null, unlike Work,
     * whose Strings start empty.
     */
    private String item_id;
    private String type;
    private String modeltype;
    private String x;
    private String y;
    private String width;
    private String height;
    private String group_bg;
    private String image_src;
    private String image_local;
    private String image_mask;
    private String image_affine;
    private String picture_src;
    private String picture_copy;
    private String editor_src;
    private String text_text;
    private String text_size;
    private String text_defaultText;
    private String text_maxCount;
    /**
     * Children are full Model nodes, so nesting has no fixed depth; the list is null when a node
     * has none.
     */
    private List<Model> group_children;
    /**
     * A single nested node rather than a list, and it may hold its own children, so the tree
     * branches through this as well as through group_children.
     */
    private Model editor_detail;
    /**
     * Primitive doubles, so an absent value reads 0.0, never null; they are not transient, so
     * unlike the four fields below they are written to JSON and by Java serialization.
     */
    private double ratioW;
    private double ratioH;

    /**
     * The annotation keeps fastjson from reading or writing the property, and transient keeps Java
     * serialization from writing the field; a node read back by either has a null parent until a
     * caller links it again.
     */
    @JSONField(serialize = false, deserialize = false)
    private transient Model model;
    /**
     * Reads 0 on a new node and on one read back from JSON or from a serialized stream.
     */
    @JSONField(serialize = false, deserialize = false)
    private transient int makeIndex;
    @JSONField(serialize = false, deserialize = false)
    private transient boolean maked;
    /**
     * android.graphics.Bitmap is not Serializable, so without transient, writing a node with a
     * non-null bitmap would throw NotSerializableException.
     */
    @JSONField(serialize = false, deserialize = false)
    private transient Bitmap bitmap;

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModeltype() {
        return modeltype;
    }

    public void setModeltype(String modeltype) {
        this.modeltype = modeltype;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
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

    public String getGroup_bg() {
        return group_bg;
    }

    public void setGroup_bg(String group_bg) {
        this.group_bg = group_bg;
    }

    public String getImage_src() {
        return image_src;
    }

    public void setImage_src(String image_src) {
        this.image_src = image_src;
    }

    public String getImage_local() {
        return image_local;
    }

    public void setImage_local(String image_local) {
        this.image_local = image_local;
    }

    public String getImage_mask() {
        return image_mask;
    }

    public void setImage_mask(String image_mask) {
        this.image_mask = image_mask;
    }

    public String getImage_affine() {
        return image_affine;
    }

    public void setImage_affine(String image_affine) {
        this.image_affine = image_affine;
    }

    public String getPicture_src() {
        return picture_src;
    }

    public void setPicture_src(String picture_src) {
        this.picture_src = picture_src;
    }

    public String getPicture_copy() {
        return picture_copy;
    }

    public void setPicture_copy(String picture_copy) {
        this.picture_copy = picture_copy;
    }

    public String getEditor_src() {
        return editor_src;
    }

    public void setEditor_src(String editor_src) {
        this.editor_src = editor_src;
    }

    public String getText_text() {
        return text_text;
    }

    public void setText_text(String text_text) {
        this.text_text = text_text;
    }

    public String getText_size() {
        return text_size;
    }

    public void setText_size(String text_size) {
        this.text_size = text_size;
    }

    public String getText_defaultText() {
        return text_defaultText;
    }

    public void setText_defaultText(String text_defaultText) {
        this.text_defaultText = text_defaultText;
    }

    public String getText_maxCount() {
        return text_maxCount;
    }

    public void setText_maxCount(String text_maxCount) {
        this.text_maxCount = text_maxCount;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Model> getGroup_children() {
        return group_children;
    }

    public void setGroup_children(List<Model> group_children) {
        this.group_children = group_children;
    }

    public Model getEditor_detail() {
        return editor_detail;
    }

    public void setEditor_detail(Model editor_detail) {
        this.editor_detail = editor_detail;
    }

    public double getRatioW() {
        return ratioW;
    }

    public void setRatioW(double ratioW) {
        this.ratioW = ratioW;
    }

    public double getRatioH() {
        return ratioH;
    }

    public void setRatioH(double ratioH) {
        this.ratioH = ratioH;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public int getMakeIndex() {
        return makeIndex;
    }

    public void setMakeIndex(int makeIndex) {
        this.makeIndex = makeIndex;
    }

    public boolean isMaked() {
        return maked;
    }

    public void setMaked(boolean maked) {
        this.maked = maked;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
