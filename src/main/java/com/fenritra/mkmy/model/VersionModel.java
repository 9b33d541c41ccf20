/*
 * Bean holding Android version details as text and string lists, with a getter and setter per
 * field and no logic of its own.
 */
package com.fenritra.mkmy.model;

import java.util.List;

public class VersionModel {
    /**
     * The version code is stored as a String, so comparing it numerically with an installed
     * version needs parsing first; plain text order would put "10" before "9".
     */
    private String android_versionCode;
    private String android_versionName;
    private String android_force;
    /**
     * Both lists are null until set, and the getters return the stored list itself, so edits made
     * by a caller change this object's contents.
     */
    private List<String> android_urls;
    private List<String> android_info;

    public String getAndroid_versionCode() {
        return android_versionCode;
    }

    public void setAndroid_versionCode(String android_versionCode) {
        this.android_versionCode = android_versionCode;
    }

    public String getAndroid_versionName() {
        return android_versionName;
    }

    public void setAndroid_versionName(String android_versionName) {
        this.android_versionName = android_versionName;
    }

    public String getAndroid_force() {
        return android_force;
    }

    public void setAndroid_force(String android_force) {
        this.android_force = android_force;
    }

    public List<String> getAndroid_urls() {
        return android_urls;
    }

    public void setAndroid_urls(List<String> android_urls) {
        this.android_urls = android_urls;
    }

    public List<String> getAndroid_info() {
        return android_info;
    }

    public void setAndroid_info(List<String> android_info) {
        this.android_info = android_info;
    }
}
