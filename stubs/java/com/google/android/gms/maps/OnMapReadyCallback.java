package com.google.android.gms.maps;

/** Stand-in for Google maps' OnMapReadyCallback (Play services, not served here). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
