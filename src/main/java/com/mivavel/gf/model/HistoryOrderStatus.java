/*
 * Pairs the Status result fields with a list of HistoryOrder entries, so one object carries both
 * the outcome and the returned orders.
 */
package com.mivavel.gf.model;

import java.util.List;

public class HistoryOrderStatus extends Status {
    private List<HistoryOrder> orders;

    /**
     * The Status no-arg constructor supplies the inherited fields, and the list reference is
     * stored as given, null included.
     */
    public HistoryOrderStatus(List<HistoryOrder> orders) {
        this.orders = orders;
    }

    public HistoryOrderStatus(int statusCode, String statusInfo, List<HistoryOrder> orders) {
        super(statusCode, statusInfo);
        this.orders = orders;
    }

    public HistoryOrderStatus() {
    }

    public List<HistoryOrder> getOrders() {
        return orders;
    }

    public void setOrders(List<HistoryOrder> orders) {
        this.orders = orders;
    }

}
