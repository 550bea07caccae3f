/*
 * Runs GET requests one at a time on a single background thread, in the order they are made, and
 * posts each result to its listener on the main thread. request queues the work. The private get
 * opens the connection, reads the body as UTF-8 and turns every failure into null.
 */
package com.car.control.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous HTTP GET; the body (null on failure) is handed back on the main thread.
 */
public class HttpRequestManager {
    private static final String TAG = "Car_HttpRequestManager";
    private static HttpRequestManager instance;

    /**
     * One worker thread, so a slow request holds up every request queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnHttpResponseListener {
        void onHttpResponse(String result);
    }

    public static synchronized HttpRequestManager getInstance() {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        return instance;
    }

    /**
     * The listener is invoked without a null check, so callers must pass one.
     */
    public void request(final String url, final OnHttpResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = get(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onHttpResponse(result);
                    }
                });
            }
        });
    }

    private String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Only exactly 200 is accepted; a 204 or a redirect left unfollowed returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "request " + url + ": " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Reads until -1, the end of the stream, so an empty body yields an empty string
            // rather than null.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "request " + url + ": " + e);
            return null;
        } finally {
            // Disconnects on every path, including the early null return and exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
