package com.car.common;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.car.common.media.MediaType;
import com.car.control.browser.ThumbnailDecoder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails of local photos and videos, decoded on a worker thread and kept in memory.
 * Listeners hear onThumbnailCacheDone on the main thread when one is ready.
 */
public class MediaLoader {
    public static final int TYPE_THUMBNAIL = 3;
    private static final int THUMB_PIXELS = 320 * 240;

    public interface MediaLoadListener {
        void onThumbnailCacheDone(String path, String key, int type, Bitmap bitmap);
    }

    private static MediaLoader instance;

    private final CopyOnWriteArrayList<MediaLoadListener> listeners = new CopyOnWriteArrayList<>();
    private final LruCache<String, Bitmap> cache = new LruCache<>(64);
    private final Set<String> pending = new HashSet<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized MediaLoader getInstance() {
        if (instance == null) {
            instance = new MediaLoader();
        }
        return instance;
    }

    public void addListener(MediaLoadListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(MediaLoadListener l) {
        listeners.remove(l);
    }

    /**
     * The cached thumbnail of the file at path, or null while it is being decoded.
     */
    public Bitmap getThumbnail(final String path, final String key, final int type) {
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        synchronized (pending) {
            if (!pending.add(key)) {
                return null;
            }
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumb = decode(path);
                if (thumb != null) {
                    cache.put(key, thumb);
                }
                synchronized (pending) {
                    pending.remove(key);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (MediaLoadListener l : listeners) {
                            l.onThumbnailCacheDone(path, key, type, thumb);
                        }
                    }
                });
            }
        });
        return null;
    }

    public Bitmap loadBitmap(String path, String key, int type) {
        return getThumbnail(path, key, type);
    }

    private static Bitmap decode(String path) {
        if (MediaType.getFileType(path) != MediaType.VIDEO) {
            return ThumbnailDecoder.decode(-1, THUMB_PIXELS, path);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(0);
            return frame == null ? null : Bitmap.createScaledBitmap(frame, 320, 180, true);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }
}
