/*
 * Carries the Status result fields with one authentication record: an apply time and an auth time
 * as longs, an int state code and a text description of that state. Each field has a plain getter
 * and setter, and nothing is validated.
 */
package com.mivavel.gf.model;

public class IdAuthStatus extends Status {
    private long authApplyTime;
    private long authTime;
    private int authState;
    private String authStateDescribe;

    /**
     * Only the four auth fields are set here; the inherited fields come from the Status no-arg
     * constructor.
     */
    public IdAuthStatus(long authApplyTime, long authTime, int authState, String authStateDescribe) {
        this.authApplyTime = authApplyTime;
        this.authTime = authTime;
        this.authState = authState;
        this.authStateDescribe = authStateDescribe;
    }

    /**
     * Passes statusCode and statusInfo to the two-argument Status constructor before it sets the
     * auth fields.
     */
    public IdAuthStatus(int statusCode, String statusInfo, long authApplyTime, long authTime,
                        int authState, String authStateDescribe) {
        super(statusCode, statusInfo);
        this.authApplyTime = authApplyTime;
        this.authTime = authTime;
        this.authState = authState;
        this.authStateDescribe = authStateDescribe;
    }

    /**
     * The longs and the int start at 0 and the description at null until the setters run.
     */
    public IdAuthStatus() {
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

    public String getAuthStateDescribe() {
        return authStateDescribe;
    }

    public void setAuthStateDescribe(String authStateDescribe) {
        this.authStateDescribe = authStateDescribe;
    }
}
