/*
 * Pairs the phone number with the password hash for the login request.
 */
package com.mivavel.gf.model;

/**
 * Login request body; pwd is the MD5 hex of the password.
 */
public class LoginModel {

    private String phone;
    private String pwd;

    /**
     * The caller must hash the password before passing it in; this class stores whatever string it
     * is given.
     */
    public LoginModel(String phone, String pwd) {
        this.phone = phone;
        this.pwd = pwd;
    }

    public LoginModel() {
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
