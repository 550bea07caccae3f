package com.google.android.gms.maps.model;

/** Stand-in for Google maps' BitmapDescriptorFactory (Play services, not served here). */
public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
