package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's Overlay (SDK not served): something drawn on the map. */
public class Overlay {
    int zIndex;

    public int getZIndex() {
        return zIndex;
    }
}
