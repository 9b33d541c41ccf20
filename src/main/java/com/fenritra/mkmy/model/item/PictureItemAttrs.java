/*
 * Holds a picture item's attributes. The constructor tags the instance with TYPE_PICTURE through
 * the base class, and the two fields carry the owning model (null until set) and the image source
 * (an empty string until set).
 */
package com.fenritra.mkmy.model.item;

import com.fenritra.mkmy.model.Model;

/**
 * Picture item: a fixed template image, picture_src.
 */
public class PictureItemAttrs extends BaseItemAttrs {
    Model model = null;
    String picture_src = "";

    public PictureItemAttrs() {
        super();
        setType(TYPE_PICTURE);
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public String getPicture_src() {
        return picture_src;
    }

    public void setPicture_src(String picture_src) {
        this.picture_src = picture_src;
    }
}
