/*
 * Collects storage roots and hands them to a native scanner running on one background worker, then
 * relays the scanner's results to registered callbacks. startMediaDirScanReq registers the
 * listener and starts the worker if needed. It then builds the root list from external storage
 * plus each entry of the SECONDARY_STORAGE environment variable, and queues a MediaScanReq tagged
 * with a new sequence number. Folder events and the finish notification reach callbacks only while
 * their sequence number is still the newest. onDestroy drops queued tasks, callbacks and the
 * worker, then cancels the newest request in native code.
 */
package com.car.control.jni;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.car.common.util.DecodeTask;
import com.car.common.util.DecodeThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 媒体目录扫描类
 * 
 */
public final class MediaDirScanner {
    private static final String TAG = "MediaDirScan";
    private static final boolean DEBUG = false;

    /**
     * A copy-on-write list lets the worker thread and native events iterate over listeners while
     * other threads add or remove them, without locking.
     */
    private static final CopyOnWriteArrayList<Callback> sCallbackList = new CopyOnWriteArrayList<Callback>();
    private static DecodeThread sScanThread;
    /**
     * Increases by one per request, and finished or folder events are compared against it. For
     * example, after two requests it is 2, so folder events tagged 1 are dropped.
     */
    private static int sReqSequenceId;
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    /**
     * Reused by every request; the queued task gets a copy, so clearing this list for a later
     * request leaves a pending task's roots unchanged.
     */
    private static ArrayList<User> userList = new ArrayList<User>();

    /**
     * Values the native side passes as msgType to postEventFromNative.
     */
    static final int DIR_STRING = 1;
    static final int FILE_STRING = 2;

    /**
     * 扫描结果返回
     */
    public static interface Callback {
        /**
         * 多媒体文件
         * 
         * @param filePath 文件的路径
         */
        void onNewMediaFile(String filePath, int specialType);

        /**
         * 发现新的媒体目录
         */
        void onNewMediaFolder();

        /**
         * 准备开始扫描多媒体文件
         */
        void onScanStart();

        /**
         * 扫描结束了
         */
        void onScanFinished();
    }

    static {
        Log.v("MediaDirScan", "before  loadLibrary scanner");
        System.loadLibrary("scanner");
        Log.v("MediaDirScan", "loadLibrary ok");
        // Sets the minimum result file size to 500 * 1024 = 512000 bytes.
        nativeSetMinSize(500 * 1024);
    }

    /**
     * Has no Java caller in this class; it receives scan events from the native side.
     */
    private static void postEventFromNative(int msgType, int arg1, int arg2, String fileName) {
        if (msgType == DIR_STRING) {
            // For folder events arg2 carries the request sequence number, so folders from a
            // superseded request notify nobody.
            if (arg2 == sReqSequenceId) {
                for (Callback callback : sCallbackList) {
                    callback.onNewMediaFolder();
                }
            }
        } else if (msgType == FILE_STRING) {
            // File events are not filtered by sequence; arg2 is forwarded as the special type.
            for (Callback callback : sCallbackList) {
                callback.onNewMediaFile(fileName, arg2);
            }
        }
    }

    /**
     * 开始内部扫描请求，返回请求序号
     */
    public static int startMediaDirScanReq(Callback listener) {
        // Registering before queueing means the listener already receives onScanStart; registering
        // the same listener twice is ignored.
        registerCallback(listener);
        // One worker serves all requests; onDestroy nulls it, so the next request starts a fresh
        // thread.
        if (sScanThread == null) {
            sScanThread = new DecodeThread("MediaDirScanner");
            sScanThread.start();
        }
        Log.d(TAG, "startMediaDirScanReq");
        File externalStorage = Environment.getExternalStorageDirectory();
        // 首先添加内置存储
        userList.clear();
        userList.add(new User(externalStorage.getAbsolutePath()));
        String secondaryStorage = System.getenv(ENV_SECONDARY_STORAGE);
        // secondaryStorage 格式：/mnt/sdcard1:/mnt/sdcard2:/mnt/sdcard3:etc
        if (!TextUtils.isEmpty(secondaryStorage)) {
            // For example, "/mnt/sdcard1:/mnt/sdcard2" adds two roots after the internal one,
            // giving three.
            String[] secondarys = secondaryStorage.split(":");
            for (String secondary : secondarys) {
                userList.add(new User(secondary));
            }
        }
        Log.i(TAG, "MediaDirScanner will scan these path:");
        for (User path : userList) {
            Log.i(TAG, path.getUserName());
        }
        Log.i(TAG, "End scan path");
        // Pre-increment makes the first request 1, and the returned value equals the id inside the
        // queued task.
        sScanThread.addTask(new MediaScanReq(new ArrayList<User>(userList), ++sReqSequenceId));
        return sReqSequenceId;
    }

    /**
     * 停止所有内部扫描请求
     */
    public static void onDestroy() {
        // Pending tasks are dropped before the worker quits, so no queued scan starts afterwards.
        if (sScanThread != null) {
            sScanThread.clearTasks();
        }
        sCallbackList.clear();
        if (sScanThread != null) {
            sScanThread.quit();
        }
        sScanThread = null;
        // Cancels only the newest sequence id, and runs even when no worker existed.
        nativeCancelScanDir(sReqSequenceId);
    }

    /**
     * 删除所有回调
     */
    public static void unregisterAllCallback() {
        sCallbackList.clear();
    }

    public static void registerCallback(Callback listener) {
        // The contains check keeps each listener at most once, so it is not notified twice per
        // event.
        if (!sCallbackList.contains(listener)) {
            sCallbackList.add(listener);
            Log.d("MediaDirScan", "sCallbackList add" + listener);
        }
    }

    public static void unregisterCallback(Callback listener) {
        sCallbackList.remove(listener);
    }

    /**
     * 检查文件是否存在
     */
    public static boolean checkFileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /*
     * 停止一次扫描
     */
    public static native void nativeCancelScanDir(int reqSequenceId);

    /**
     * 设置检索结果的最小文件大小
     */
    public static native void nativeSetMinSize(int size);

    /**
     * 扫描目录
     */
    public static native void nativeScanDir(Object rootArray, int reqSequenceId);

    /**
     * One queued scan: it runs on the worker, notifies onScanStart, and blocks in nativeScanDir
     * until the native scan returns.
     */
    private static final class MediaScanReq implements DecodeTask {
        private int mReqSeqId;
        ArrayList<User> mArgument;

        MediaScanReq(ArrayList<User> rootArray, int reqSeqId) {
            mArgument = rootArray;
            mReqSeqId = reqSeqId;
        }

        @Override
        public void cancel() {
            MediaDirScanner.nativeCancelScanDir(0);
        }

        @Override
        public void execute() {
            try {
                Log.d(TAG, "mReqSeqId:" + mReqSeqId);
                for (Callback callback : sCallbackList) {
                    callback.onScanStart();
                }
                MediaDirScanner.nativeScanDir(mArgument, mReqSeqId);
            } catch (Exception e) {
                Log.d(TAG, "scanDir error", e);
            } finally {
                // Runs in finally, so it fires even when the scan throws, but only if no newer
                // request was made meanwhile; task 1 finishing after request 2 was queued stays
                // silent.
                if (sReqSequenceId == mReqSeqId) {
                    for (Callback callback : sCallbackList) {
                        callback.onScanFinished();
                    }
                }
            }
        }
    }

    /**
     * Wraps one root path; nativeScanDir receives a list of these.
     */
    private static class User
    {
        private String userName;

        public User(String userName)
        {
            this.userName = userName;
        }

        public String getUserName()
        {
            return userName;
        }
    }
}
