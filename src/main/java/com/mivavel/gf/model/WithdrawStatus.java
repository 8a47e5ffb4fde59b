/*
 * Adds a single int neededTime to the Status fields.
 */
package com.mivavel.gf.model;

public class WithdrawStatus extends Status {
    private int neededTime;

    /**
     * Only neededTime is set; the inherited fields come from the Status no-arg constructor.
     */
    public WithdrawStatus(int neededTime) {
        this.neededTime = neededTime;
    }

    public WithdrawStatus(int statusCode, String statusInfo, int neededTime) {
        super(statusCode, statusInfo);
        this.neededTime = neededTime;
    }

    public WithdrawStatus() {
    }

    public int getNeededTime() {
        return neededTime;
    }

    public void setNeededTime(int neededTime) {
        this.neededTime = neededTime;
    }
}
