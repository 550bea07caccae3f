package com.google.android.gms.maps;

/** Stand-in for Google maps' UiSettings (Play services, not served here). */
public final class UiSettings {
    private boolean zoomControls = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
