package com.google.android.gms.maps.model;

/** Stand-in for Google maps' CameraPosition (Play services, not served here). */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
