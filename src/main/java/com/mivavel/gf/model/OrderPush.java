/*
 * Holds a new-order push as it arrives: the push id, its time, its type and the pushed order
 * itself.
 */
package com.mivavel.gf.model;

/**
 * Push payload of type 1: a new order for the master.
 */
public class OrderPush {

    /**
     * The push id and time describe the push, not the order; the order's own id is in order.
     */
    private String pushID;
    private long pushTime;
    private int pushType;
    /**
     * This may be null when the payload has no order, so callers check it before use.
     */
    private ProcessingOrder order;

    public OrderPush(String pushID, long pushTime, int pushType, ProcessingOrder order) {
        this.pushID = pushID;
        this.pushTime = pushTime;
        this.pushType = pushType;
        this.order = order;
    }

    public OrderPush() {
    }

    public String getPushID() {
        return pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public long getPushTime() {
        return pushTime;
    }

    public void setPushTime(long pushTime) {
        this.pushTime = pushTime;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public ProcessingOrder getOrder() {
        return order;
    }

    public void setOrder(ProcessingOrder order) {
        this.order = order;
    }
}
