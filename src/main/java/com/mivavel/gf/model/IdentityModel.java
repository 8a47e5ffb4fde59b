/*
 * Carries the identity check request: the real name, the id number, a gender code and the keys
 * that the two id photos got when they were uploaded. The fields can be set through the
 * five-argument constructor or one by one after the empty one.
 */
package com.mivavel.gf.model;

/**
 * Identity authentication request: name, id number, gender (1 male, 2 female) and the image
 * keys of the two uploaded id photos.
 */
public class IdentityModel {

    private String name;
    /**
     * Any string is accepted here. PhoneNumWatcher.isIdCard can check that it is an 18-character
     * id with a matching check character.
     */
    private String idNum;
    private int gender;
    /**
     * This holds the key returned for the front photo, not a file path, so the photo must be
     * uploaded before this model is built.
     */
    private String foreKey;
    private String backKey;

    public IdentityModel(String name, String idNum, int gender, String foreKey, String backKey) {
        this.name = name;
        this.idNum = idNum;
        this.gender = gender;
        this.foreKey = foreKey;
        this.backKey = backKey;
    }

    public IdentityModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getForeKey() {
        return foreKey;
    }

    public void setForeKey(String foreKey) {
        this.foreKey = foreKey;
    }

    public String getBackKey() {
        return backKey;
    }

    public void setBackKey(String backKey) {
        this.backKey = backKey;
    }
}
