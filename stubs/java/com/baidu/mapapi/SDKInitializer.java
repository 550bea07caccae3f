package com.baidu.mapapi;

import android.content.Context;

/** Stand-in for the Baidu map SDK's initializer (SDK not served): keeps the application context. */
public class SDKInitializer {
    public static void initialize(Context context) {
        BMapManager.context = context.getApplicationContext();
    }
}
