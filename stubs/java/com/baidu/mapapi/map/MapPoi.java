package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's MapPoi (SDK not served). */
public class MapPoi {
}
