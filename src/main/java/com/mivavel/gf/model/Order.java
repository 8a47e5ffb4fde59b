/*
 * Holds one order as the server lists it: where it is, when it was created and is due, what kind
 * it is, its state, and its repair categories. Identity rests on orderID alone. Because of this,
 * equals and hashCode let a HashSet or list lookup merge the same order fetched twice, while
 * sortTag is a local-only field that orders the list on screen and takes no part in equality.
 */
package com.mivavel.gf.model;

import java.io.Serializable;
import java.util.List;

/**
 * An order as the server lists it. Two orders with the same orderID are equal, so a HashSet keeps
 * one of them.
 */
public class Order implements Serializable {

    /**
     * This is the fixed serialization version. It must change when the fields change incompatibly,
     * because instances can be serialized, for example into an Intent or Bundle.
     */
    private static final long serialVersionUID = 1L;

    private String orderID;
    private String provinceName;
    private String cityName;
    private String districtName;
    private String streetName;
    private String address;
    /**
     * In the constructor, longitude comes before latitude. Swapping the two arguments compiles
     * fine but places the order somewhere else.
     */
    private double longitude;
    private double latitude;
    private long createTime;
    private long workTime;
    private String description;
    private int type;
    private int subtype;
    private int state;
    private int substate;
    /**
     * The list is kept by reference. A caller that changes the list passed in also changes this
     * order's categories.
     */
    private List<OrderCategory> category;

    /**
     * Only used to sort the list locally (MainActivity gives dispatched orders -1); no constructor
     * sets it, so it stays 0 until setSortTag is called.
     */
    private int sortTag;

    /**
     * The constructor takes the fields in declaration order except sortTag, which keeps its
     * default of 0.
     */
    public Order(String orderID, String provinceName, String cityName, String districtName,
                 String streetName, String address, double longitude, double latitude,
                 long createTime, long workTime, String description, int type, int subtype,
                 int state, int substate, List<OrderCategory> category) {
        this.orderID = orderID;
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.districtName = districtName;
        this.streetName = streetName;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
        this.createTime = createTime;
        this.workTime = workTime;
        this.description = description;
        this.type = type;
        this.subtype = subtype;
        this.state = state;
        this.substate = substate;
        this.category = category;
    }

    public Order() {
    }

    public String getOrderID() {
        return orderID;
    }

    /**
     * Changing orderID changes hashCode. An order already stored in a HashSet or HashMap under its
     * old id can then no longer be found there, so it should be removed first and added back
     * afterwards.
     */
    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getWorkTime() {
        return workTime;
    }

    public void setWorkTime(long workTime) {
        this.workTime = workTime;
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

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSubstate() {
        return substate;
    }

    public void setSubstate(int substate) {
        this.substate = substate;
    }

    public List<OrderCategory> getCategory() {
        return category;
    }

    public void setCategory(List<OrderCategory> category) {
        this.category = category;
    }

    public int getSortTag() {
        return sortTag;
    }

    /**
     * sortTag does not affect equals or hashCode, so it can be changed while the order sits in a
     * set.
     */
    public void setSortTag(int sortTag) {
        this.sortTag = sortTag;
    }

    /**
     * Compares orderID only, so the same order fetched twice counts once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses, so a ProcessingOrder and an Order with the same
        // orderID count as equal.
        if (!(o instanceof Order)) return false;

        Order order = (Order) o;

        // Two orders whose orderID is null are equal to each other, so a HashSet keeps only one of
        // several orders that have no id.
        return orderID != null ? orderID.equals(order.orderID) : order.orderID == null;
    }

    @Override
    public int hashCode() {
        // This matches equals: equal ids give equal hashes, and a null id hashes to 0, the same as
        // any other order with a null id.
        return orderID != null ? orderID.hashCode() : 0;
    }
}
