/*
 * Downloads a URL to a local file on whichever thread runs it, reporting to an optional listener.
 * The body streams into a sibling .tmp file, which is renamed to the target once the stream ends.
 * A target that already exists skips the download and counts as success, and any IOException
 * counts as failure. The output stream and connection are released in finally on every path.
 */
package car.ad;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class AdDownloadTask implements Runnable {
    private String url;
    private String path;
    private DownloadListener listener;

    AdDownloadTask(String path, String url, DownloadListener listener) {
        this.path = path;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Start and zero progress are reported before any network work, so they come before the
        // early-return and failure outcomes too.
        if(listener != null) {
            listener.onStart(this);
            listener.onProgress(this,0);
        }

        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String pathTemp = path + ".tmp";
            Log.d("CarAD_ADDownloadTask", "pathName = " + path);
            File targetFile = new File(path);
            File tmpFile = new File(pathTemp);
            // The stream is opened before the existence check, so an unreachable URL ends in
            // onFinish(false) even when the target is already on disk.
            InputStream is = connection.getInputStream();
            if (targetFile.exists()) {
                Log.i("CarAD_ADDownloadTask", "file exists,return");
                is.close();
                if(listener != null) listener.onFinish(this,true);
                return;
            } else if (tmpFile.exists()) {
                // A leftover temp file from an earlier run is removed so the new download starts
                // empty.
                tmpFile.delete();
            }

            File dirFile = targetFile.getParentFile();
            String dir = dirFile.getAbsolutePath();
            Log.i("CarAD_ADDownloadTask", "dir = " + dir);
            File dirAbs = new File(dir);
            if (!dirAbs.exists()) dirAbs.mkdirs();

            // download into the temporary file first, then rename it to the target
            tmpFile.createNewFile();
            fos = new FileOutputStream(tmpFile);

            byte[] buf = new byte[1024];
            int len;
            int readLen = 0;
            int contentLen = connection.getContentLength();
            int progress = 0;
            int lastProgress = 0;
            len = is.read(buf);
            while (len != -1) {
                fos.write(buf, 0, len);
                readLen += len;
                // Example: a contentLen of 2048 gives 50 after the first 1024-byte read and 100
                // after the second; onProgress fires only when the whole-number percent rises.
                progress = (int) (readLen * 1.0F / contentLen * 100);
                if (progress > lastProgress) {
                    if (listener != null) {
                        listener.onProgress(this, progress);
                    }
                    lastProgress = progress;
                }
                len = is.read(buf);
            }
            fos.flush();
            fos.close();
            is.close();
            // The rename result becomes the success flag passed to onFinish.
            boolean renamed = tmpFile.renameTo(targetFile);
            if(listener != null) {
                listener.onProgress(this,100);
                listener.onFinish(this,renamed);
            }
            if(tmpFile.exists()) tmpFile.delete();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if(listener != null) listener.onFinish(this,false);
        } catch (IOException e) {
            e.printStackTrace();
            if(listener != null) listener.onFinish(this,false);
        } finally {
            // Repeats the close for exception paths that skipped the one above; closing twice is
            // harmless.
            if(fos != null) try { fos.close(); } catch (IOException ignored) { }
            if(connection != null) connection.disconnect();
        }

    }

    /**
     * Callbacks run on the downloading thread in this order: onStart, onProgress(0), progress
     * updates, a final onProgress(100), then onFinish; the early and failure exits jump straight
     * to onFinish.
     */
    interface DownloadListener {
        void onStart(AdDownloadTask task);
        void onProgress(AdDownloadTask task,int progress);
        void onFinish(AdDownloadTask task,boolean success);
    }
}
