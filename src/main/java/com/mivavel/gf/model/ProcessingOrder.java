/*
 * Extends Order with a phone string and two long timestamps, a finish time and a last handle time.
 * The full constructor forwards every shared order field to Order in the order it receives them,
 * then sets the three fields of its own.
 */
package com.mivavel.gf.model;

import java.util.List;

public class ProcessingOrder extends Order {
    /**
     * Serialization version for this subclass; Java serialization checks it when reading, so
     * changing it breaks reading earlier serialized forms.
     */
    private static final long serialVersionUID = 2L;

    private String phone;
    private long finishTime;
    private long lastHandleTime;

    /**
     * Argument order must match the Order constructor exactly. Many neighbouring parameters share
     * a type (several Strings, two doubles, two longs, four ints), so a swap still compiles and
     * silently puts values in the wrong fields.
     */
    public ProcessingOrder(String orderID, String provinceName, String cityName,
                           String districtName, String streetName, String address,
                           double longitude, double latitude, long createTime, long workTime,
                           String description, int type, int subtype, int state, int substate,
                           List<OrderCategory> category, String phone, long finishTime, long lastHandleTime) {
        super(orderID, provinceName, cityName, districtName, streetName, address, longitude,
                latitude, createTime, workTime, description, type, subtype, state, substate,
                category);
        this.phone = phone;
        this.finishTime = finishTime;
        this.lastHandleTime = lastHandleTime;
    }

    /**
     * Sets only the three fields of its own; everything inherited comes from the Order no-arg
     * constructor.
     */
    public ProcessingOrder(String phone, long finishTime, long lastHandleTime) {
        this.phone = phone;
        this.finishTime = finishTime;
        this.lastHandleTime = lastHandleTime;
    }

    public ProcessingOrder() {
    }

    public long getLastHandleTime() {
        return lastHandleTime;
    }

    public void setLastHandleTime(long lastHandleTime) {
        this.lastHandleTime = lastHandleTime;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }
}
