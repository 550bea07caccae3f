/*
 * Runs HTTP GETs on a pool of daemon threads and hands each body, or null, to its callback on the
 * main thread. get and the two-argument request forward to the three-argument request with no
 * headers. send does not use HTTP: it passes a JSON string to DeviceClient's shared instance.
 */
package com.car.control.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.car.control.DeviceClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** HTTP GETs in the background, answered on the main thread; commands to the DVR connected on the LAN. */
public class HttpClient {
    private static final String TAG = "HttpClient";

    public interface HttpCallback {
        /** the body, or null when the request failed */
        void onHttpResponse(String result);
    }

    private static HttpClient instance;
    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones; daemon
     * threads don't keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void get(String url, HttpCallback cb) {
        request(url, null, cb);
    }

    public void request(String url, HttpCallback cb) {
        request(url, null, cb);
    }

    public void request(final String url, final Map<String, String> headers, final HttpCallback cb) {
        executor.execute(() -> {
            String result = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // The timeouts are 10 s to connect and 15 s between reads; a timeout throws and
                // the callback gets null.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                if (headers != null) {
                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        conn.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
                // Any 2xx code counts as success, for example 200 or 204; other codes leave result
                // null without a log line.
                if (conn.getResponseCode() / 100 == 2) {
                    try (InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        result = out.toString("UTF-8");
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "GET " + url + ": " + e);
                if (conn != null) conn.disconnect();
            }
            // An effectively final copy is required for the posted lambda to capture.
            final String body = result;
            // With a null callback, the request still runs but its result is discarded.
            if (cb != null) {
                mainHandler.post(() -> cb.onHttpResponse(body));
            }
        });
    }

    /** a JSON command to the DVR connected on the LAN; it answers through {@link DeviceClient.Listener} */
    public void send(String json) {
        DeviceClient.getInstance().send(json);
    }
}
