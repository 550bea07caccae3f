/*
 * Holds the CloudDVR folder path on external storage and a WebView bridge hook that does nothing.
 */
package com.car.control;

import android.os.Environment;
import android.webkit.WebView;

public final class DvrStorage extends AppConfig {

    public static String cloudDvrDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CloudDVR";

    public static void injectJsBridge(WebView webView, Object bridge, String name) {
        // Intentionally does nothing.
    }


}
