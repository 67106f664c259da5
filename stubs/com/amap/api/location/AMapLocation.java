/*
 * Stand-in for the maker's location service library: one location result,
 * with its error code (0 = success) and text, the place names and the
 * coordinates.
 */
package com.amap.api.location;

/**
 * Unlike the AMap SDK's AMapLocation, which extends android.location.Location, this is a plain
 * class holding only these fields, built only within its package.
 */
public class AMapLocation {
    private final int errorCode;
    private final String errorInfo;
    private final String province, city, district, street;
    private final double longitude, latitude;

    AMapLocation(int errorCode, String errorInfo, String province, String city, String district,
                 String street, double longitude, double latitude) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.province = nz(province);
        this.city = nz(city);
        this.district = nz(district);
        this.street = nz(street);
        this.longitude = longitude;
        this.latitude = latitude;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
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

    public String getStreet() {
        return street;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
