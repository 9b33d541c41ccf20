package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * A photo of the device, by its file path. Equal paths are the same photo, so a selection read
 * back from JSON still matches the grid's images. cover marks the placeholder of a name page.
 */
public class Image implements Serializable {
    private String path;
    private boolean check;
    private boolean cover;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Image)) {
            return false;
        }
        String p = ((Image) o).path;
        return path == null ? p == null : path.equals(p);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
