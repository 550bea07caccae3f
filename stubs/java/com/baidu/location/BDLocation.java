/*
 * The address backs only hasAddr; the SDK's getAddrStr is absent.
 */
package com.baidu.location;

/** Stand-in for the Baidu location SDK's BDLocation (SDK not served). */
public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float direction;
    private final String addr;

    BDLocation(double latitude, double longitude, float radius, float direction, String addr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.direction = direction;
        this.addr = addr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    public boolean hasAddr() {
        return addr != null;
    }
}
