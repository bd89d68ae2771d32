package com.ll.utils;

/**
 * Distances on the earth's surface.
 */
public class Ruler {

    private static final double EARTH_RADIUS_M = 6378137.0;

    /**
     * Great-circle (haversine) distance between two GPS points given in degrees.
     *
     * @return metres
     */
    public static double gps2m(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat1 - radLat2;
        double dLng = Math.toRadians(lng1) - Math.toRadians(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(dLng / 2), 2)));
        return s * EARTH_RADIUS_M;
    }
}
