/*
 * Sends text fields and files to a URL as one multipart/form-data POST and returns the reply body.
 * addField and addFile only collect parts, so they must be called before upload. upload serializes
 * the fields into one byte block and builds a header for each file part. It sums the exact body
 * length before opening the connection so the body can stream with a fixed length. It then copies
 * each file in 16 KB chunks, reporting progress as bytes sent over that total.
 */
package com.car.control.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A multipart/form-data POST of text fields and files, reporting the upload's progress.
 */
public class FormUploader {
    private static final String TAG = "CarSvc_FormUploader";
    /**
     * Every part starts with "--" plus this boundary, and the body ends with "--", the boundary,
     * "--" and CRLF.
     */
    private static final String BOUNDARY = "----CarAssistFormBoundary7MA4YWxkTrZu0gW";

    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Kept in insertion order; adding a field name again replaces its value in place rather than
     * sending it twice.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    /**
     * Parallel to files: entry i names files.get(i), and addFile appends to both, so the lists
     * always have the same length.
     */
    private final List<String> fileNames = new ArrayList<String>();
    private final List<File> files = new ArrayList<File>();

    public void addField(String name, String value) {
        fields.put(name, value);
    }

    public void addFile(String name, File file) {
        fileNames.add(name);
        files.add(file);
    }

    /**
     * Sends the form to url and waits for the reply.
     *
     * @return the reply body, or null on failure
     */
    public String upload(String url, ProgressListener listener) {
        HttpURLConnection conn = null;
        try {
            StringBuilder head = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                head.append("--").append(BOUNDARY).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                        .append(field.getValue()).append("\r\n");
            }
            byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
            List<byte[]> fileHeads = new ArrayList<byte[]>();
            // total must equal the bytes written below exactly, because fixed-length streaming
            // mode rejects a body of any other length.
            long total = headBytes.length + tail.length;
            for (int i = 0; i < files.size(); i++) {
                String part = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileNames.get(i)
                        + "\"; filename=\"" + files.get(i).getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                fileHeads.add(part.getBytes(StandardCharsets.UTF_8));
                // The 2 counts the CRLF written after the file's content; a 120-byte part header
                // and a 1000-byte file add 1122.
                total += fileHeads.get(i).length + files.get(i).length() + 2;
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // With the length known up front, HttpURLConnection streams the body instead of
            // buffering all of it in memory.
            conn.setFixedLengthStreamingMode(total);
            OutputStream out = conn.getOutputStream();
            out.write(headBytes);
            // The field bytes count as already sent, and the tail is written without a progress
            // call, so percentages during the copy stay below 100. The final 100 comes only after
            // the reply has been read.
            long sent = headBytes.length;
            byte[] buf = new byte[16 * 1024];
            for (int i = 0; i < files.size(); i++) {
                out.write(fileHeads.get(i));
                sent += fileHeads.get(i).length;
                InputStream in = new FileInputStream(files.get(i));
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        sent += n;
                        if (listener != null) {
                            // The product is taken in long before dividing, so large files don't
                            // overflow; for example, total 2000 and sent 1500 report 75.
                            listener.onProgress((int) (sent * 100 / total));
                        }
                    }
                } finally {
                    in.close();
                }
                // Ends this file's part with the CRLF already counted into total.
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(tail);
            out.close();

            // Only status 200 counts as success; any other code, including other 2xx codes, logs
            // and returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "upload failed: " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                reply.write(buf, 0, n);
            }
            in.close();
            if (listener != null) {
                listener.onProgress(100);
            }
            // Any exception, such as an unreadable file or a network error, lands in the catch
            // below and also yields null.
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "upload failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
