/*
 * Pairs the Status fields with a list of ProcessingOrder objects. The list is held by reference,
 * so later changes the caller makes to it show through getOrders.
 */
package com.mivavel.gf.model;

import java.util.List;

public class ProcessingOrderStatus extends Status{
    private List<ProcessingOrder> orders;

    public ProcessingOrderStatus(List<ProcessingOrder> orders) {
        this.orders = orders;
    }

    /**
     * Status code and info go to Status first, then the list is stored.
     */
    public ProcessingOrderStatus(int statusCode, String statusInfo,
                                 List<ProcessingOrder> orders) {
        super(statusCode, statusInfo);
        this.orders = orders;
    }

    public ProcessingOrderStatus() {
    }

    public List<ProcessingOrder> getOrders() {
        return orders;
    }

    public void setOrders(List<ProcessingOrder> orders) {
        this.orders = orders;
    }

}
