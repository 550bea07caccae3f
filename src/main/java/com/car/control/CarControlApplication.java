/*
 * Starts the app's long-lived services in onCreate and keeps the Application object in a static
 * field, so code without a Context can reach it through getInstance.
 */
package com.car.control;

import android.app.Application;

import car.ad.AdManager;

import com.baidu.mapapi.SDKInitializer;
import com.car.cloud.WebSocketUtil;
import com.car.control.ad.CarAdConfig;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.MessageManager;
import com.car.control.util.DownloadManager;

/** The app: holds its context and starts the parts that live as long as it. */
public class CarControlApplication extends Application {
    private static CarControlApplication instance;

    public static CarControlApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls, so any of them that calls getInstance already gets this
        // object; before onCreate runs, getInstance returns null.
        instance = this;
        AppConfig.init(this);
        CloudConfig.initialize(this);
        MessageManager.init();
        WebSocketUtil.init(this, 2);
        AdManager.init(this, new CarAdConfig(this));
        DownloadManager.init();
        SDKInitializer.initialize(this);
    }
}
