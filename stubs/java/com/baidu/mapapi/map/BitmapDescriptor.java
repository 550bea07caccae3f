package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's BitmapDescriptor (SDK not served): the drawable it was made from. */
public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
