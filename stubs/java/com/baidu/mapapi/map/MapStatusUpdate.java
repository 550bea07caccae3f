package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/** Stand-in for the Baidu map SDK's MapStatusUpdate (SDK not served): a camera move, applied by BaiduMap. */
public class MapStatusUpdate {
    final LatLng target;
    final float zoom;       // absolute level, or 0 to keep
    final float zoomStep;   // +1 in, -1 out
    final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, float zoom, float zoomStep, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.zoomStep = zoomStep;
        this.bounds = bounds;
    }

    MapStatus apply(MapStatus s) {
        if (bounds != null) {
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            float z = span <= 0 ? s.zoom : (float) (Math.log(360 / span) / Math.log(2));
            return new MapStatus(bounds.getCenter(), Math.max(3, Math.min(21, z)));
        }
        float z = zoom != 0 ? zoom : s.zoom + zoomStep;
        return new MapStatus(target != null ? target : s.target, Math.max(3, Math.min(21, z)));
    }
}
