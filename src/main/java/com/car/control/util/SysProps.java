/*
 * Returns a system property's value through reflection on SystemProperties.get, or def when the
 * lookup fails.
 */
package com.car.control.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties is hidden, so through reflection).
 */
public class SysProps {

    public static String get(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            Log.w("Car_SysProps", "get " + key + ": " + e);
            return def;
        }
    }
}
