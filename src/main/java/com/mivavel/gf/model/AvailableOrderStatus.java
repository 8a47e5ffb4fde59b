/*
 * Holds the orders a master can take, next to the status code and text it inherits from Status, so
 * a caller checks the code before it reads getOrders.
 */
package com.mivavel.gf.model;

import java.util.List;

/**
 * Status result carrying the orders a master can take; the list is kept by reference and may
 * be null.
 */
public class AvailableOrderStatus extends Status {

    private List<Order> orders;

    /**
     * Sets only the list; statusCode stays 0 and statusInfo stays null, so ResponseConfig.config
     * would reject this result until setStatusCode(200) runs.
     */
    public AvailableOrderStatus(List<Order> orders) {
        this.orders = orders;
    }

    public AvailableOrderStatus(int statusCode, String statusInfo, List<Order> orders) {
        super(statusCode, statusInfo);
        this.orders = orders;
    }

    public AvailableOrderStatus() {
    }

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }
}
