/*
 * Extends Status with two boolean flags, a list of Integer skill codes, an int level and a
 * Profile. Its toString prints these fields and then the inherited Status part.
 */
package com.mivavel.gf.model;

import java.util.List;

/**
 * 用户信息
 */
public class UserInfoModel extends Status {
    private boolean skilled;
    private boolean identified;
    /**
     * Held by reference, so changes the caller makes to this list later show here.
     */
    private List<Integer> skills;
    private int level;
    private Profile profile;

    /**
     * The inherited fields come from the Status no-arg constructor; only this class's five fields
     * are set.
     */
    public UserInfoModel(boolean skilled, boolean identified, List<Integer> skills,
                         int level, Profile profile) {
        this.skilled = skilled;
        this.identified = identified;
        this.skills = skills;
        this.level = level;
        this.profile = profile;
    }

    public UserInfoModel(int statusCode, String statusInfo, boolean skilled,
                         boolean identified, List<Integer> skills, int level,
                         Profile profile) {
        super(statusCode, statusInfo);
        this.skilled = skilled;
        this.identified = identified;
        this.skills = skills;
        this.level = level;
        this.profile = profile;
    }

    public UserInfoModel() {
    }

    public boolean isSkilled() {
        return skilled;
    }

    public void setSkilled(boolean skilled) {
        this.skilled = skilled;
    }

    public boolean isIdentified() {
        return identified;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    public List<Integer> getSkills() {
        return skills;
    }

    public void setSkills(List<Integer> skills) {
        this.skills = skills;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Builds the text from this class's fields and then appends super.toString(), so the end of
     * the output depends on Status. Example: skilled true, identified false, an ArrayList of 1 and
     * 3, level 2 and a null profile give "UserInfoModel{skilled=true, identified=false, skills=[1,
     * 3], level=2, profile=null} " followed by the Status text.
     */
    @Override
    public String toString() {
        return "UserInfoModel{" +
                "skilled=" + skilled +
                ", identified=" + identified +
                ", skills=" + skills +
                ", level=" + level +
                ", profile=" + profile +
                "} " + super.toString();
    }
}
