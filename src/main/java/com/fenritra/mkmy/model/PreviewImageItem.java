package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * One page of a preview grid: its model and rendered thumbnail. check marks the first page tapped
 * for a swap; edit (true until the work is submitted) allows swapping. Items are equal when model
 * and thumb are, so a copy taken at a tap finds its page again whatever its check.
 */
public class PreviewImageItem implements Serializable {
    private Model model;
    private String thumb;
    private boolean check;
    private boolean edit = true;

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PreviewImageItem)) {
            return false;
        }
        PreviewImageItem i = (PreviewImageItem) o;
        return model == i.model && (thumb == null ? i.thumb == null : thumb.equals(i.thumb));
    }

    @Override
    public int hashCode() {
        return thumb == null ? 0 : thumb.hashCode();
    }
}
