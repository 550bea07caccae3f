package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google maps' CameraUpdateFactory (Play services, not served here). */
public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, 0, 0, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, 0, null);
    }

    /**
     * The padding is ignored here, unlike Google Maps, which keeps that many pixels free around
     * the bounds.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, 0, 0, bounds);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, 0, 1, null);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, 0, -1, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom, 0, null);
    }
}
