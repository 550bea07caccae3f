package com.car.common.map;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of GPS track data (key: serial number + day), bounded in bytes; the least recently used go first.
 */
public class MapCache {
    private static final String TAG = "Car_MapCache";
    private static MapCache instance;

    private final File dir;
    private final long maxBytes;

    private MapCache(File dir, long maxBytes) {
        this.dir = dir;
        this.maxBytes = maxBytes;
        dir.mkdirs();
    }

    public static void init(Context context, int maxBytes) {
        instance = new MapCache(new File(context.getCacheDir(), "mapcache"), maxBytes);
    }

    public static MapCache getInstance() {
        return instance;
    }

    private File file(String key) {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalArgumentException(key);
        }
    }

    public synchronized byte[] get(String key) {
        File f = file(key);
        if (!f.isFile()) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            f.setLastModified(System.currentTimeMillis());
            return data;
        } catch (IOException e) {
            Log.w(TAG, "get " + key + ": " + e);
            return null;
        }
    }

    public synchronized void put(String key, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "put " + key + ": " + e);
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long total = 0;
        for (File f : files) {
            total += f.length();
            if (total > maxBytes && !f.equals(file(key))) {
                f.delete();
            }
        }
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }
}
