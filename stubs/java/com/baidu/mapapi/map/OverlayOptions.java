package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's OverlayOptions (SDK not served). */
public abstract class OverlayOptions {
    abstract Overlay create();
}
