package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Google Play services' fused LocationListener (a device service, not served here). */
public interface LocationListener {
    void onLocationChanged(Location location);
}
