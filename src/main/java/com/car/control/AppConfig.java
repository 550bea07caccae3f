package com.car.control;

/** What this build of the app shows. */
public class AppConfig {
    public static boolean monitorHidden = false;
    public static boolean tabLayout = false;
    public static boolean carlife = true;

    public static boolean isMonitorHidden() {
        return monitorHidden;
    }

    public static boolean isTabLayout() {
        return tabLayout;
    }

    public static boolean supportsCarlife() {
        return carlife;
    }

    public static boolean isCarlifeEnabled() {
        return carlife;
    }
}
