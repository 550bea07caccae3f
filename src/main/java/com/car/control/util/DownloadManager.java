/*
 * Runs download tasks as Runnables, either queued one after another on a single background looper
 * thread named HttpDownload or each on a fresh thread of its own. Tasks started through enqueue or
 * execute are also recorded in a shared list, guarded by the list's own monitor, so they can be
 * found by name or cancelled. init must run once before getInstance returns anything but null.
 */
package com.car.control.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadManager {
    private Handler handler;
    private List<DownloadTask> tasks = new ArrayList<>();
    private static DownloadManager instance;
    private HandlerThread thread;

    private DownloadManager() {
        thread = new HandlerThread("HttpDownload");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static void init() {
        instance = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Queues the task on the background thread without recording it, so findTask never returns it,
     * although cancel can still remove it from the queue.
     */
    public void post(DownloadTask downloadTask) {
        handler.post(downloadTask);
    }
    public void execute(DownloadTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        new Thread(task).start();
    }
    public void cancel(DownloadTask task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
        task.stop();
        // Removing the pending callback keeps a task that was posted or enqueued but has not
        // started yet from running later; it has no effect on a task started by execute.
        handler.removeCallbacks(task);
    }
    public void enqueue(DownloadTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        handler.post(task);
    }
    /**
     * Linear scan of the recorded tasks that returns the first whose name equals the argument, or
     * null when none matches.
     */
    public DownloadTask findTask(String name) {
        synchronized (tasks) {
            Iterator<DownloadTask> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                DownloadTask t = iterator.next();
                if (t.getName().equals(name)) {
                    return t;
                }
            }
        }
        return null;
    }

    public interface DownloadListener {
        public void onStart(DownloadTask task);
        public void onProgress(DownloadTask task, int progress);
        public void onEnd(DownloadTask task, boolean succeed);
    }
}
