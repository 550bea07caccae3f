package com.car.control;

import android.content.Context;

import java.io.File;

/** The app's directories, set when the app starts. */
public class AppConfig2 {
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
