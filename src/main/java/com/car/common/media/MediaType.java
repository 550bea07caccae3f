package com.car.common.media;

import java.util.Locale;

/**
 * Media types of the files the app handles: 0 other, 1 photo, 2 video.
 * get, toMimeType and getMimeType are one function under the names its callers use.
 */
public class MediaType {
    public static final int OTHER = 0;
    public static final int PHOTO = 1;
    public static final int VIDEO = 2;

    public static String toMimeType(int type) {
        switch (type) {
            case PHOTO:
                return "image/*";
            case VIDEO:
                return "video/*";
            default:
                return "*/*";
        }
    }

    public static String get(int type) {
        return toMimeType(type);
    }

    public static String getMimeType(int type) {
        return toMimeType(type);
    }

    public static int getFileType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".bmp") || name.endsWith(".gif")) {
            return PHOTO;
        }
        if (name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".3gp")
                || name.endsWith(".ts") || name.endsWith(".avi") || name.endsWith(".mkv")) {
            return VIDEO;
        }
        return OTHER;
    }
}
