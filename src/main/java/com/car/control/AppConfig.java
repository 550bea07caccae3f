package com.car.control;

import android.content.Context;

import java.io.File;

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

    /** The app's directories, set when the app starts. */
    public static String cacheDir;
    public static String apkDir;
    public static String recordDir;
    public static String SNAPSHOT_DIR;
    public static String SHARE_VIDEO_DIR;
    public static String DOWNLOAD_DIR;

    public static void init(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        cacheDir = context.getCacheDir().getAbsolutePath();
        apkDir = dir(root, "apk");
        recordDir = dir(root, "record");
        SNAPSHOT_DIR = dir(root, "snapshot");
        SHARE_VIDEO_DIR = dir(root, "share_video");
        DOWNLOAD_DIR = dir(root, "download");
    }

    private static String dir(File root, String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
