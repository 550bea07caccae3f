package com.google.android.gms.maps.model;

/** Stand-in for Google maps' Marker (Play services, not served here): where it stands and how it is turned. */
public final class Marker {
    private LatLng position;
    private float rotation;
    private final BitmapDescriptor icon;
    private final boolean flat;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        flat = options.flat;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isFlat() {
        return flat;
    }
}
