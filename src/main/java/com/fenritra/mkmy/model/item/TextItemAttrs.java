/*
 * Holds a text item's attributes. The constructor tags the instance with TYPE_TEXT through the
 * base class, and the fields carry the owning model and four text values that are read and written
 * only through plain getters and setters.
 */
package com.fenritra.mkmy.model.item;

import com.fenritra.mkmy.model.Model;

/**
 * Text item. text, defaultText, size and maxCount are the model's text_* values, kept as text.
 */
public class TextItemAttrs extends BaseItemAttrs {
    Model model = null;
    /**
     * All four text fields start as an empty string rather than null, so each getter returns ""
     * until its setter runs. Size and count stay strings, so any numeric use must parse them
     * first.
     */
    String text = "";
    String defaultText = "";
    String size = "";
    String maxCount = "";

    public TextItemAttrs() {
        super();
        setType(TYPE_TEXT);
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(String maxCount) {
        this.maxCount = maxCount;
    }
}
