package com.media.tool;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor MediaTool SDK's GLMediaPlayer (a native H.264/TS renderer, not served by any registry).
 * It draws nothing: it accepts the stream's buffers, counts them as shown frames, reports its state to its
 * callbacks, and while recording writes the buffers (with those of the last preSeconds before) to the file.
 */
public class GLMediaPlayer extends View {
    private final List<MediaCallbacks.PlayerCallback> callbacks = new ArrayList<>();
    private final ArrayDeque<Object[]> recent = new ArrayDeque<>();  // {arrival ms, buffer}
    private boolean started;
    private boolean firstFrameCome;
    private boolean muted;
    private long startTime;
    private int shown;
    private int preSeconds;
    private FileOutputStream record;

    public GLMediaPlayer(Context context) {
        super(context);
    }

    public GLMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void registerCallback(MediaCallbacks.PlayerCallback cb) {
        if (!callbacks.contains(cb)) callbacks.add(cb);
    }

    public synchronized void unregisterCallback(MediaCallbacks.PlayerCallback cb) {
        callbacks.remove(cb);
    }

    public void setParameter(String key, String value) {
    }

    public synchronized void setDataSource(long source, boolean local) {
        recent.clear();
        shown = 0;
    }

    public void start() {
        List<MediaCallbacks.PlayerCallback> cbs;
        synchronized (this) {
            started = true;
            firstFrameCome = false;
            startTime = SystemClock.uptimeMillis();
            cbs = new ArrayList<>(callbacks);
        }
        for (MediaCallbacks.PlayerCallback cb : cbs) cb.onPlaybackStarted();
    }

    public void stop() {
        List<MediaCallbacks.PlayerCallback> cbs;
        synchronized (this) {
            if (!started) return;
            started = false;
            stopRecord();
            cbs = new ArrayList<>(callbacks);
        }
        for (MediaCallbacks.PlayerCallback cb : cbs) cb.onStopped();
    }

    public void writeBuffer(byte[] buf) {
        boolean first;
        List<MediaCallbacks.PlayerCallback> cbs;
        synchronized (this) {
            if (!started) return;
            long now = SystemClock.uptimeMillis();
            recent.addLast(new Object[]{now, buf});
            while (now - (Long) recent.peekFirst()[0] > preSeconds * 1000L && recent.size() > 1) recent.removeFirst();
            write(buf);
            shown++;
            first = !firstFrameCome;
            firstFrameCome = true;
            cbs = new ArrayList<>(callbacks);
        }
        if (first) {
            for (MediaCallbacks.PlayerCallback cb : cbs) cb.onFirstFrame();
        }
    }

    public synchronized void resetFirstFrameCome() {
        firstFrameCome = false;
    }

    public synchronized int getVideoShowNumber() {
        return shown;
    }

    /** ms played since start */
    public synchronized int getCurrentPosition() {
        return started ? (int) (SystemClock.uptimeMillis() - startTime) : 0;
    }

    public synchronized void mute(boolean mute) {
        muted = mute;
    }

    public synchronized void startRecord(String path, int preSeconds, int maxSeconds) {
        stopRecord();
        this.preSeconds = preSeconds;
        try {
            record = new FileOutputStream(path);
            for (Object[] e : recent) write((byte[]) e[1]);
        } catch (IOException e) {
            record = null;
        }
    }

    public synchronized void stopRecord() {
        if (record != null) {
            try {
                record.close();
            } catch (IOException ignored) {
            }
            record = null;
        }
    }

    private void write(byte[] buf) {
        if (record != null) {
            try {
                record.write(buf);
            } catch (IOException ignored) {
            }
        }
    }
}
