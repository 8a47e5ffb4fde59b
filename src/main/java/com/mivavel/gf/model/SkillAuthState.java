/*
 * Authentication record for one skill, keyed by an int sub type, with apply and auth times as
 * longs, an int state code and its text description. It does not extend Status; SkillAuthStatus
 * holds a list of these.
 */
package com.mivavel.gf.model;

/**
 * 技能认证的状态信息
 */
public class SkillAuthState {
    private int subType;
    private long authApplyTime;
    private long authTime;
    private int authState;
    private String authStateDescribe;

    /**
     * Fields are stored exactly as passed. No check ties authTime to authApplyTime or limits
     * authState to any range.
     */
    public SkillAuthState(int subType, long authApplyTime, long authTime, int authState,
                          String authStateDescribe) {
        this.subType = subType;
        this.authApplyTime = authApplyTime;
        this.authTime = authTime;
        this.authState = authState;
        this.authStateDescribe = authStateDescribe;
    }

    /**
     * All numbers start at 0 and the description at null, so a record built here has no sub type
     * until setSubType is called.
     */
    public SkillAuthState() {
    }

    public String getAuthStateDescribe() {
        return authStateDescribe;
    }

    public void setAuthStateDescribe(String authStateDescribe) {
        this.authStateDescribe = authStateDescribe;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public long getAuthApplyTime() {
        return authApplyTime;
    }

    public void setAuthApplyTime(long authApplyTime) {
        this.authApplyTime = authApplyTime;
    }

    public long getAuthTime() {
        return authTime;
    }

    public void setAuthTime(long authTime) {
        this.authTime = authTime;
    }

    public int getAuthState() {
        return authState;
    }

    public void setAuthState(int authState) {
        this.authState = authState;
    }
}
