package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * The signed-in user. Kept as JSON in the prefs; authname and phonecode come from the login
 * answer and sign every request.
 */
public class User implements Serializable {
    private String authname;
    private String phone;
    private String phonecode;
    private String userIcon;
    private String userName;

    public String getAuthname() {
        return authname;
    }

    public void setAuthname(String authname) {
        this.authname = authname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhonecode() {
        return phonecode;
    }

    public void setPhonecode(String phonecode) {
        this.phonecode = phonecode;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
