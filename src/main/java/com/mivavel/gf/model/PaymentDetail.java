/*
 * Holds one payment line, made of an ID, a description, an int type, a long time and a double
 * price, and gives it value-based equality over all five fields.
 */
package com.mivavel.gf.model;

/**
 * 接单记录的payment详细信息
 */
public class PaymentDetail {
    /**
     * Type codes defined for this class; the constructor and setType accept any int, not only
     * these.
     */
    public static final int EXPENSES = 2;
    public static final int INCOME = 1;


    private String paymentID;
    private String description;
    private int type;
    private long time;
    private double price;

    public PaymentDetail(String paymentID, String description, int type, long time, double price) {
        this.paymentID = paymentID;
        this.description = description;
        this.type = type;
        this.time = time;
        this.price = price;
    }

    public PaymentDetail() {
    }

    public String getPaymentID() {
        return paymentID;
    }

    public void setPaymentID(String paymentID) {
        this.paymentID = paymentID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Two details are equal only when all five fields match and both objects are exactly
     * PaymentDetail, since getClass() is compared and not instanceof, so a subclass instance never
     * equals a PaymentDetail.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaymentDetail that = (PaymentDetail) o;

        if (type != that.type) return false;
        if (time != that.time) return false;
        // Double.compare is used and not ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // matches the bits that hashCode takes from doubleToLongBits.
        if (Double.compare(that.price, price) != 0) return false;
        // Null-tolerant string comparison: two null values count as equal, and null against
        // non-null counts as different.
        if (paymentID != null ? !paymentID.equals(that.paymentID) : that.paymentID != null)
            return false;
        return !(description != null ? !description.equals(that.description) : that.description != null);

    }

    /**
     * Combines the same five fields as equals with multiplier 31, so equal objects hash alike.
     * Example: null ID and description, type 1, time 0, price 0.0 gives 0, 0, then 1, then 31,
     * then 31*31+0 = 961.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = paymentID != null ? paymentID.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + type;
        // Folds the 64-bit long into an int by XORing its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (time ^ (time >>> 32));
        temp = Double.doubleToLongBits(price);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
