/*
 * Camera moves apply at once; bounds zoom to log2(360/span) from the wider span alone, clamped to
 * 2–21, not fitted to the view's size as in Google Maps.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google maps' CameraUpdate (Play services, not served here): a camera move, applied by GoogleMap. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;       // absolute level, or 0 to keep
    private final float zoomStep;   // +1 in, -1 out
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, float zoomStep, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.zoomStep = zoomStep;
        this.bounds = bounds;
    }

    CameraPosition apply(CameraPosition p) {
        if (bounds != null) {
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            float z = span <= 0 ? p.zoom : (float) (Math.log(360 / span) / Math.log(2));
            return new CameraPosition(bounds.getCenter(), Math.max(2, Math.min(21, z)));
        }
        float z = zoom != 0 ? zoom : p.zoom + zoomStep;
        return new CameraPosition(target != null ? target : p.target, Math.max(2, Math.min(21, z)));
    }
}
