/*
 * Adds what is known once an order has ended to the ProcessingOrder fields: the rating, the
 * comment, whether it was paid, and the two money figures. Instances start empty and are filled
 * through the setters.
 */
package com.mivavel.gf.model;

/**
 * A finished or cancelled order: a ProcessingOrder plus its rating, comment, payment and
 * amounts. price includes gratuity, the tip.
 */
public class HistoryOrder extends ProcessingOrder {

    /**
     * This is the fixed serialization version. It should change when the field layout changes
     * incompatibly, or older serialized instances are read against the new fields.
     */
    private static final long serialVersionUID = 3L;

    /**
     * The customer's rating from 0 to 10; HistoryOrderAdapter shows half of it as stars.
     */
    private int level;
    private String comment;
    private boolean payed;
    /**
     * Since gratuity is inside price, the amount without the tip is price - gratuity; for example,
     * a price of 120.0 with a gratuity of 20.0 gives 100.0.
     */
    private double price;
    private double gratuity;

    public HistoryOrder() {
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isPayed() {
        return payed;
    }

    public void setPayed(boolean payed) {
        this.payed = payed;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getGratuity() {
        return gratuity;
    }

    public void setGratuity(double gratuity) {
        this.gratuity = gratuity;
    }
}
