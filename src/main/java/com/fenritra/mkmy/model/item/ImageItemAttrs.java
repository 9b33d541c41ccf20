/*
 * Extends the base attributes with a Model reference and three strings, imageName, maskName and
 * affine, all stored without checks.
 */
package com.fenritra.mkmy.model.item;

import com.fenritra.mkmy.model.Model;

public class ImageItemAttrs extends BaseItemAttrs {
    Model model = null;
    String imageName = "";
    String maskName = "";
    String affine = "";

    /**
     * Sets type to TYPE_IMAGE after the base constructor, so getType returns "image" rather than
     * the base default; the three strings start as empty strings and model starts null.
     */
    public ImageItemAttrs() {
        super();
        setType(TYPE_IMAGE);
    }

    public String getMaskName() {
        return maskName;
    }

    public void setMaskName(String maskName) {
        this.maskName = maskName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getAffine() {
        return affine;
    }

    public void setAffine(String affine) {
        this.affine = affine;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }
}
