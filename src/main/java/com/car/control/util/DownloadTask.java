/*
 * Downloads one URL into a directory on the thread that runs it, reporting start, progress and end
 * to an optional listener. Data goes to a temporary file. That file is renamed to getPath only
 * when the transfer was not stopped and the byte count matches the announced length; otherwise it
 * is deleted. stop may be called from another thread and ends the read loop at the next buffer.
 */
package com.car.control.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {
    private String name;
    private DownloadManager.DownloadListener listener;
    private String url;
    private String dir;
    /**
     * Volatile because stop is called from a thread other than the one in run. Once set it stays
     * set, so a stopped task is run again through copy.
     */
    private volatile boolean stopped = false;

    public DownloadTask(String name, DownloadManager.DownloadListener listener, String url, String dir) {
        this.name = name;
        this.listener = listener;
        this.url = url;
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return name;
    }

    // a video is fetched as "*.tstmp" (the stream, still partial) and kept as "*.mp4" once complete
    public String getPath() {
        return dir + "/" + (name.endsWith(".tstmp") ? name.substring(0, name.length() - 6) + ".mp4" : name);
    }

    public DownloadTask copy() {
        // A new task with the same fields and the stop flag cleared.
        return new DownloadTask(name, listener, url, dir);
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }
        if (listener != null) {
            listener.onStart(this);
        }
        boolean succeed = false;
        // A .tstmp name is written as is; other names get .tmp appended, so a.jpg downloads to
        // a.jpg.tmp.
        File tmpFile = new File(dir, name.endsWith(".tstmp") ? name : name + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream is = connection.getInputStream();
            int contentLen = connection.getContentLength();
            tmpFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(tmpFile);
            byte[] buf = new byte[8192];
            int len, readLen = 0, lastProgress = -1;
            try {
                while (!stopped && (len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    readLen += len;
                    // The percentage uses long math so readLen × 100 cannot overflow; 50000 of
                    // 200000 bytes gives 25. With no length it stays 0 and is reported once, since
                    // lastProgress starts at -1.
                    int progress = contentLen > 0 ? (int) (readLen * 100L / contentLen) : 0;
                    if (progress > lastProgress && listener != null) {
                        listener.onProgress(this, progress);
                    }
                    lastProgress = progress;
                }
            } finally {
                fos.close();
                is.close();
            }
            // An unknown length (-1) accepts any byte count; otherwise a short read fails.
            succeed = !stopped && (contentLen < 0 || readLen == contentLen)
                    && tmpFile.renameTo(new File(getPath()));
        } catch (Exception e) {
            Log.e("DownloadTask", "download " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs in every case: after a successful rename the temp file is already gone, and
            // otherwise the partial file is removed.
            tmpFile.delete();
        }
        // A stopped task ends without onEnd.
        if (!stopped && listener != null) {
            listener.onEnd(this, succeed);
        }
    }
}
