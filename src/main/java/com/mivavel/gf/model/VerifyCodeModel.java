/*
 * Serves as one request body for three calls that each need a different set of fields. The caller
 * sets only what its call needs and leaves the rest null.
 */
package com.mivavel.gf.model;

/**
 * Request body of the register, reset-password and change-password calls. Each call fills
 * only its own fields; Gson leaves the null ones out of the JSON.
 */
public class VerifyCodeModel {

    private String phone;
    private String code;
    /**
     * pwd is for register and reset, while oldPwd and newPwd are for change-password; setting both
     * groups sends both.
     */
    private String pwd;
    private String oldPwd;
    private String newPwd;

    public VerifyCodeModel() {
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getOldPwd() {
        return oldPwd;
    }

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public String getNewPwd() {
        return newPwd;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }
}
