/*
 * Extends OrderPush with an int event code that goes with the pushed ProcessingOrder.
 */
package com.mivavel.gf.model;

public class OrderEventPush extends OrderPush {
    private int event;

    public OrderEventPush(String pushID, long pushTime, int pushType, ProcessingOrder order,
                          int event) {
        super(pushID, pushTime, pushType, order);
        this.event = event;
    }

    /**
     * Only event is set; every OrderPush field comes from its no-arg constructor.
     */
    public OrderEventPush(int event) {
        this.event = event;
    }

    /**
     * Leaves event at 0, so an unset event cannot be told apart from an event code of 0.
     */
    public OrderEventPush(String pushID, long pushTime, int pushType, ProcessingOrder order) {
        super(pushID, pushTime, pushType, order);
    }

    public OrderEventPush() {
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }
}
