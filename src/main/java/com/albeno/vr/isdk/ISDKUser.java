/*
 * Plain mutable holder for one user's id, name, password and cookie, with a getter and setter per
 * field and no checks; until set, id is 0 and the strings are null.
 */
package com.albeno.vr.isdk;

/**
 * A row of the launcher's user table, as ISDKPropertyAdapter reads it.
 */
public class ISDKUser {
    private int id;
    private String username;
    private String password;
    private String cookie;

    public int getId() { return id; }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() { return username; }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() { return password; }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCookie() { return cookie; }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
