/*
 * Holds a start and end latitude/longitude; the range is zero-length when both axes differ by less
 * than 0.0001.
 */
package com.car.common.map;

final class LatLngRange {
    double startLat;
    double endLat;
    double startLng;
    double endLng;

    boolean isZeroLength() {
        return Math.abs(startLat - endLat) < 0.0001 && Math.abs(startLng - endLng) < 0.0001;
    }
    @Override
    public String toString() {
        return "(" + startLat + "/" + startLng + "-" + endLat + "/" + endLng + ")";
    }
}
