package com.fenritra.mkmy.model;

import java.io.Serializable;
import java.util.List;

/**
 * One photo folder of the device, built by the album picker: its name, the image shown
 * as its cover and all its images.
 */
public class Folder implements Serializable {
    private String name;
    private Image cover;
    private List<Image> images;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Image getCover() {
        return cover;
    }

    public void setCover(Image cover) {
        this.cover = cover;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }
}
