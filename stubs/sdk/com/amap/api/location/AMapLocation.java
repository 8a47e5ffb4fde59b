// Stand-in for the location SDK's AMapLocation: one fix as AMapLocationClient reports it
// (error code 0 with coordinates and address parts, or a non-zero code with its info).
package com.amap.api.location;

public class AMapLocation {
    int errorCode;
    String errorInfo = "";
    String locationDetail = "";
    double latitude;
    double longitude;
    String address = "";
    String province = "";
    String city = "";
    String district = "";
    String road = "";

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getLocationDetail() {
        return locationDetail;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getRoad() {
        return road;
    }
}
