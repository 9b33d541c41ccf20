/*
 * Groups photo book templates under a name: a String plus a list of PhotoBookListItem entries,
 * both null until set and returned by their getters as the same objects stored.
 */
package com.fenritra.mkmy.model;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of photo book templates (older list form).
 */
public class PhotoBookListModel implements Serializable {
    private String name;
    private List<PhotoBookListItem> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PhotoBookListItem> getItems() {
        return items;
    }

    public void setItems(List<PhotoBookListItem> items) {
        this.items = items;
    }
}
