package com.car.control.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.car.control.cloud.CloudConfig;

import java.io.File;
import java.util.Locale;

/**
 * Network state, and the region of the phone that decides the sign-in kind, the map and the track limits.
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // cm may be null, which counts as no network.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** China region: the phone's locale names China. */
    public static boolean isChinaRegion(Context context) {
        // Uses the first locale of the resources configuration (API 24+).
        return "CN".equals(context.getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    /** Accounts are phone numbers (PH:) registered with an SMS code and the DVR's QR code in China. */
    public static boolean usesPhoneAccount(Context context) {
        return isChinaRegion(context);
    }

    /** Google maps are not served in China. */
    public static boolean isGoogleMapRestricted() {
        // Uses the default Locale, not the resources locale that isChinaRegion reads.
        return "CN".equals(Locale.getDefault().getCountry());
    }

    public static boolean preferBaiduMap() {
        return isGoogleMapRestricted();
    }

    /** The new trip list (NewReplayTrackView) is the one the Chinese service offers. */
    public static boolean isNewTrackSupported(Context context) {
        return isChinaRegion(context);
    }

    /** Tracks older than 7 days are held back unless the current device has the feature flag. */
    public static boolean isRestricted(Context context) {
        // context is unused. The result depends only on the account's feature flag.
        return !CloudConfig.getAccount().hasFeature();
    }

    /** Trip addresses are looked up on the network. */
    public static boolean canShowAddress(Context context) {
        return isNetworkAvailable(context);
    }

    /** Devices with a data card are shown by their IMEI (the alias) where accounts are phone numbers. */
    public static boolean useDeviceAlias(Context context) {
        return usesPhoneAccount(context);
    }

    /** The phone runs in car mode (docked in a car head unit). */
    public static boolean isCarMode(Context context) {
        // The mask is needed because uiMode also carries the night-mode bits.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_CAR;
    }

    public static boolean isContextDestroyed(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A finishing activity counts as destroyed.
            return activity.isDestroyed() || activity.isFinishing();
        }
        return false;
    }

    /** The directory, created if missing. */
    public static String getStoragePath(String dir) {
        // dir is returned whether or not it could be created.
        new File(dir).mkdirs();
        return dir;
    }
}
