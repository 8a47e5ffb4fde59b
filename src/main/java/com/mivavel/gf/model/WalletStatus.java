/*
 * Extends Status with four double money amounts and a list of PaymentDetail entries, each a plain
 * field with a getter and a setter.
 */
package com.mivavel.gf.model;

import java.util.List;

/**
 * 钱包的信息
 */
public class WalletStatus extends Status {
    /**
     * Stored as doubles, so the amounts carry binary floating-point rounding, and no scale or
     * currency is enforced.
     */
    private double incomeWeekly;
    private double incomeTotally;
    private double cash;
    /**
     * Stored apart from cash; the class computes no total from cash and blocking.
     */
    private double blocking;
    /**
     * Held by reference, and the class never checks the entries' prices against incomeWeekly or
     * incomeTotally.
     */
    private List<PaymentDetail> paymentDetails;

    /**
     * The inherited fields come from the Status no-arg constructor here; the seven-argument form
     * also sets code and info.
     */
    public WalletStatus(double incomeWeekly, double incomeTotally, double cash, double blocking,
                        List<PaymentDetail> paymentDetails) {
        this.incomeWeekly = incomeWeekly;
        this.incomeTotally = incomeTotally;
        this.cash = cash;
        this.blocking = blocking;
        this.paymentDetails = paymentDetails;
    }

    public WalletStatus(int statusCode, String statusInfo, double incomeWeekly,
                        double incomeTotally, double cash, double blocking,
                        List<PaymentDetail> paymentDetails) {
        super(statusCode, statusInfo);
        this.incomeWeekly = incomeWeekly;
        this.incomeTotally = incomeTotally;
        this.cash = cash;
        this.blocking = blocking;
        this.paymentDetails = paymentDetails;
    }

    public WalletStatus() {
    }

    public double getIncomeWeekly() {
        return incomeWeekly;
    }

    public void setIncomeWeekly(double incomeWeekly) {
        this.incomeWeekly = incomeWeekly;
    }

    public double getIncomeTotally() {
        return incomeTotally;
    }

    public void setIncomeTotally(double incomeTotally) {
        this.incomeTotally = incomeTotally;
    }

    public double getCash() {
        return cash;
    }

    public void setCash(double cash) {
        this.cash = cash;
    }

    public double getBlocking() {
        return blocking;
    }

    public void setBlocking(double blocking) {
        this.blocking = blocking;
    }

    public List<PaymentDetail> getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(List<PaymentDetail> paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

}
