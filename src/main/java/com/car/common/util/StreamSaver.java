package com.car.common.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Saves streams: unpacks a zip archive into a directory, gzips and ungzips buffers.
 */
public class StreamSaver {
    private static final String TAG = "Car_StreamSaver";

    /**
     * Unpack the zip archive read from the stream into the directory (created when missing).
     *
     * @return true when the whole archive was written.
     */
    public static boolean save(InputStream stream, String dirPath) {
        File dir = new File(dirPath);
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            String base = dir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(base)) {
                    Log.w(TAG, "skip entry outside " + dirPath + ": " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zip, out);
                }
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "save to " + dirPath + ": " + e);
            return false;
        }
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(gz, out);
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "decompress: " + e);
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
