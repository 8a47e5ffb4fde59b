/*
 * Carries a withdraw request: who holds the card, the card number, its prefix, the amount and the
 * withdraw type.
 */
package com.mivavel.gf.model;

/**
 * Withdraw request: card holder, card number, its first six digits as accountType, the amount
 * and the withdraw type.
 */
public class WithdrawModel {

    private String accountName;
    /**
     * The number is not checked here; BankUtil.checkBankCard can run the Luhn check on it first.
     */
    private String accountNum;
    /**
     * This stores the first six digits as an int, so a card starting 622202 gives 622202.
     */
    private int accountType;
    /**
     * The amount is a double in the same unit the server expects; no range check is done here.
     */
    private double cash;
    private int type;

    public WithdrawModel() {
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountNum() {
        return accountNum;
    }

    public void setAccountNum(String accountNum) {
        this.accountNum = accountNum;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public double getCash() {
        return cash;
    }

    public void setCash(double cash) {
        this.cash = cash;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
