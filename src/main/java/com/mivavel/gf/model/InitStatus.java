/*
 * Extends Status with a server time as a long and a service state as an int code, both plain
 * settable fields.
 */
package com.mivavel.gf.model;

public class InitStatus extends Status{
    private long serverTime;
    private int serviceState;

    /**
     * The inherited fields come from the Status no-arg constructor here; the four-argument form
     * sets them as well.
     */
    public InitStatus(long serverTime, int serviceState) {
        this.serverTime = serverTime;
        this.serviceState = serviceState;
    }

    public InitStatus(int statusCode, String statusInfo, long serverTime, int serviceState) {
        super(statusCode, statusInfo);
        this.serverTime = serverTime;
        this.serviceState = serviceState;
    }

    /**
     * Both fields stay 0 until their setters run.
     */
    public InitStatus() {
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public int getServiceState() {
        return serviceState;
    }

    public void setServiceState(int serviceState) {
        this.serviceState = serviceState;
    }
}
