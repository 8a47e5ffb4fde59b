/*
 * Holds one page of wallet payments, next to the status code and text it inherits from Status.
 */
package com.mivavel.gf.model;

import java.util.List;

/**
 * Status result carrying one page of wallet payments; the list is kept by reference and may
 * be null.
 */
public class IncomeStatus extends Status {

    private List<PaymentDetail> paymentDetails;

    /**
     * Sets only the list; the status code stays 0 and the text null until the setters run.
     */
    public IncomeStatus(List<PaymentDetail> paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public IncomeStatus(int statusCode, String statusInfo, List<PaymentDetail> paymentDetails) {
        super(statusCode, statusInfo);
        this.paymentDetails = paymentDetails;
    }

    public IncomeStatus() {
    }

    public List<PaymentDetail> getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(List<PaymentDetail> paymentDetails) {
        this.paymentDetails = paymentDetails;
    }
}
