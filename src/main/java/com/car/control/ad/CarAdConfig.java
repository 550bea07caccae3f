package com.car.control.ad;

import android.content.Context;
import android.os.Build;

import com.car.control.cloud.CloudConfig;

import car.ad.AdConfig;

/**
 * The app's ad settings: the client is the cloud account (its author id), ad files go to the app's files.
 */
public class CarAdConfig implements AdConfig {
    private final Context context;

    public CarAdConfig(Context context) {
        // The application context is kept so that this config never holds an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getCity() {
        return null;
    }

    // seconds, as the server's "endtime"
    @Override
    public long getCurrentTime() {
        // Milliseconds are cut down to whole seconds.
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public long getClientId() {
        return CloudConfig.getAccount().authorId;
    }

    @Override
    public String getToken() {
        return CloudConfig.getAccount().unionId;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    // the ad files are kept under this directory
    @Override
    public String getAdDir() {
        // A path under the app's private files directory; nothing here creates the directory.
        return context.getFilesDir().getPath() + "/ad";
    }
}
