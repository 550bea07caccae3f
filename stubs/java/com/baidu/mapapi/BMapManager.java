package com.baidu.mapapi;

import android.content.Context;

/** Stand-in for the Baidu map SDK's BMapManager (SDK not served): the context handed to SDKInitializer. */
public class BMapManager {
    static Context context;

    public static Context getContext() {
        return context;
    }
}
