package com.car.control;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewHelper {

    /**
     * Common set-up of the app's web pages: the user agent names the JS bridge, so that a page
     * knows it runs inside the app and may call it.
     */
    public static void setupWebView(WebView webView, Context context, String jsName) {
        WebSettings settings = webView.getSettings();
        // The bridge name is appended with a space, so the page still sees the WebView's own agent
        // string with the name at its end.
        settings.setUserAgentString(settings.getUserAgentString() + " " + jsName);
    }
}
