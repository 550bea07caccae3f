/*
 * Setters only store the value; nothing is redrawn, unlike the SDK's marker.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu map SDK's Marker (SDK not served). */
public class Marker extends Overlay {
    private LatLng position;
    private float rotate;
    private final BitmapDescriptor icon;

    Marker(LatLng position, BitmapDescriptor icon, float rotate) {
        this.position = position;
        this.icon = icon;
        this.rotate = rotate;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
