/*
 * Holds the business status code and text that every server result shares. Result classes such as
 * AvailableOrderStatus and IncomeStatus extend it and add their payload.
 */
package com.mivavel.gf.model;

import java.io.Serializable;

/**
 * Base of every server result: the business code that ResponseConfig checks and its text.
 */
public class Status implements Serializable {

    /**
     * This is the serialization version shared by all subclasses that rely on Status's fields.
     */
    private static final long serialVersionUID = 1L;

    private int statusCode;
    private String statusInfo;

    public Status(int statusCode, String statusInfo) {
        this.statusCode = statusCode;
        this.statusInfo = statusInfo;
    }

    /**
     * statusCode stays 0 and statusInfo null until the setters run.
     */
    public Status() {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    @Override
    public String toString() {
        return "Status{" +
                "statusCode=" + statusCode +
                ", statusInfo='" + statusInfo + '\'' +
                '}';
    }
}
