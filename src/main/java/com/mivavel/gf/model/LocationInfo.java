/*
 * Holds the master's position as coordinates plus address text. It is filled through the setters
 * and posted as one object.
 */
package com.mivavel.gf.model;

/**
 * The master's position, posted to the coord call.
 */
public class LocationInfo {

    /**
     * This defaults to 0.0 when never set. A position of 0,0 is a real place, so an unset latitude
     * cannot be told apart from it.
     */
    private double latitude;
    private double longitude;
    /**
     * The text fields are independent of the coordinates and may be left null; nothing here keeps
     * them consistent with latitude and longitude.
     */
    private String address;
    private String provinceName;
    private String cityName;
    private String districtName;
    private String street;

    public LocationInfo() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
