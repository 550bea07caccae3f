package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api token (a device service, not served here). */
public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
