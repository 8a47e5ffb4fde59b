/*
 * Combines the Status fields with an int count and a list of SkillAuthState records, each held as
 * a plain settable field.
 */
package com.mivavel.gf.model;

import java.util.List;

/**
 * 认证信息
 */
public class SkillAuthStatus extends Status {
    /**
     * Set apart from authStates, and nothing keeps it equal to the list's size, so the two can
     * differ.
     */
    private int applyAuthSkillCount;
    private List<SkillAuthState> authStates;

    public SkillAuthStatus(int applyAuthSkillCount, List<SkillAuthState> authStates) {
        this.applyAuthSkillCount = applyAuthSkillCount;
        this.authStates = authStates;
    }

    /**
     * Status code and info go to Status first, then the count and the list reference are stored.
     */
    public SkillAuthStatus(int statusCode, String statusInfo, int applyAuthSkillCount,
                           List<SkillAuthState> authStates) {
        super(statusCode, statusInfo);
        this.applyAuthSkillCount = applyAuthSkillCount;
        this.authStates = authStates;
    }

    public SkillAuthStatus() {
    }

    public int getApplyAuthSkillCount() {
        return applyAuthSkillCount;
    }

    public void setApplyAuthSkillCount(int applyAuthSkillCount) {
        this.applyAuthSkillCount = applyAuthSkillCount;
    }

    public List<SkillAuthState> getAuthStates() {
        return authStates;
    }

    public void setAuthStates(List<SkillAuthState> authStates) {
        this.authStates = authStates;
    }
}
