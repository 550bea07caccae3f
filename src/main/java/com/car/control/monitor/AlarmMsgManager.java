/*
 * Takes the photo or video URLs out of an alarm message's JSON content on a background thread,
 * hands them to callbacks, and queues a download for each HTTP URL into the app's download
 * directory. init must run first, because both getInstance and the worker thread use the static
 * instance. Video takes precedence: photos are fetched only when all five video keys are absent.
 * Each downloaded file is named with a camera letter and the current time to the second.
 */
package com.car.control.monitor;

import android.text.format.DateFormat;
import android.util.Log;

import com.car.cloud.CloudMessage;
import com.car.control.AppConfig;
import com.car.control.util.DownloadManager;
import com.car.control.util.DownloadTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmMsgManager {
    /**
     * Every download task writes into this directory.
     */
    private static final String dirPath = AppConfig.DOWNLOAD_DIR;

    public static void init() {
        // Replaces any earlier instance; until it runs, getInstance returns null.
        instance = new AlarmMsgManager();
    }

    private static AlarmMsgManager instance;

    public static AlarmMsgManager getInstance() {
        return instance;
    }

    //----------------------------------下载-------------------------------------------------------
    public interface PhotoUrlCallback {
        /**
         * Normal calls pass URLs in the order front, rear, inside, left, right, and an absent key
         * arrives as the "no_mapping_key" sentinel.
         */
        void onPhotoUrls(String... photoUrls);
    }

    public interface VideoUrlCallback {
        void onVideoUrls(String... videoUrls);
    }

    // 异步下载图片或视频文件，并通过回调返回url
    public void downloadFiles(final CloudMessage cloudMessage,
                              final PhotoUrlCallback photoUrlCallback,
                              final VideoUrlCallback videoUrlCallback,
                              final DownloadManager.DownloadListener downloadListener) {

        // Parsing, both callbacks and the enqueue calls all run on this new thread, not the
        // caller's thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(cloudMessage.content);
                    // The sentinel marks a key that is absent; a key present with an empty value
                    // gives "", which passes the sentinel test but fails the later
                    // startsWith("http") check.
                    String photoUrlF = jsonObject.optString("imgurl", "no_mapping_key");
                    String photoUrlB = jsonObject.optString("imgurlrear", "no_mapping_key");
                    String photoUrlI = jsonObject.optString("imgurlinside", "no_mapping_key");
                    String videoUrlF = jsonObject.optString("videourl", "no_mapping_key");
                    String videoUrlB = jsonObject.optString("videourlrear", "no_mapping_key");
                    String videoUrlI = jsonObject.optString("videourlinside", "no_mapping_key");
                    Log.d("AlarmMsgManager", "get photoFront url:" + photoUrlF);
                    Log.d("AlarmMsgManager", "get photoRear url:" + photoUrlB);
                    Log.d("AlarmMsgManager", "get photoInside url:" + photoUrlI);
                    Log.d("AlarmMsgManager", "get videoFront url:" + videoUrlF);
                    Log.d("AlarmMsgManager", "get videoRear url:" + videoUrlB);
                    //****************左右摄像头字段*******************
                    String photoCam2 = jsonObject.optString("imgurlleft", "no_mapping_key");
                    String photoCam3 = jsonObject.optString("imgurlright", "no_mapping_key");
                    String videoCam2 = jsonObject.optString("videourlcam2", "no_mapping_key");
                    String videoCam3 = jsonObject.optString("videourlcam3", "no_mapping_key");
                    //******************************************************

                    Log.d("AlarmMsgManager", "run: getFilePath: mi.content=" + cloudMessage.content);

                    // 没有视频url时下载图片
                    if (videoUrlF.equals("no_mapping_key") && videoUrlB.equals("no_mapping_key") && videoUrlI.equals("no_mapping_key")
                            && videoCam2.equals("no_mapping_key") && videoCam3.equals("no_mapping_key")) {
                        //*************传值回调******************
                        photoUrlCallback.onPhotoUrls(photoUrlF, photoUrlB, photoUrlI, photoCam2, photoCam3);
                        // Photo branch: the callback fires before any download is queued, and only
                        // values starting with "http" are downloaded.
                        if (photoUrlF.startsWith("http")) {
                            // Names carry no sub-second part, so two front photos queued within
                            // the same second get the same name, and the second cancels the
                            // first's task in enqueueDownload.
                            String time = DateFormat.format("Fyyyy_MM_dd_HHmmss", new Date()).toString();
                            String jpgName = time + ".jpg";
                            instance.enqueueDownload(photoUrlF, jpgName, downloadListener);
                        }
                        if (photoUrlB.startsWith("http")) {
                            String time = DateFormat.format("Byyyy_MM_dd_HHmmss", new Date()).toString();
                            String jpgName = time + ".jpg";
                            instance.enqueueDownload(photoUrlB, jpgName, downloadListener);
                        }
                        if (photoUrlI.startsWith("http")) {
                            String time = DateFormat.format("Iyyyy_MM_dd_HHmmss", new Date()).toString();
                            String jpgName = time + ".jpg";
                            instance.enqueueDownload(photoUrlI, jpgName, downloadListener);
                        }
                        if (photoCam2.startsWith("http")) {
                            // For the left and right cameras the letter is joined outside the date
                            // pattern.
                            String time = "L" + DateFormat.format("yyyy_MM_dd_HHmmss", new Date()).toString();
                            String jpgName = time + ".jpg";
                            instance.enqueueDownload(photoCam2, jpgName, downloadListener);
                        }
                        if (photoCam3.startsWith("http")) {
                            String time = "R" + DateFormat.format("yyyy_MM_dd_HHmmss", new Date()).toString();
                            String jpgName = time + ".jpg";
                            instance.enqueueDownload(photoCam3, jpgName, downloadListener);
                        }
                    } else {
                        // Runs when at least one of the five video keys is present; photo URLs are
                        // then not reported or downloaded.
                        videoUrlCallback.onVideoUrls(videoUrlF, videoUrlB, videoUrlI, videoCam2, videoCam3);
                        if (videoUrlF.startsWith("http")) {
                            // Locale.US keeps the formatted digits ASCII whatever the device
                            // language; video files use a .tstmp extension.
                            String time = "F" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date());
                            String tsName = time + ".tstmp";
                            instance.enqueueDownload(videoUrlF, tsName, downloadListener);
                        }
                        if (videoUrlB.startsWith("http")) {
                            String time = "B" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date());
                            String tsName = time + ".tstmp";
                            instance.enqueueDownload(videoUrlB, tsName, downloadListener);
                        }
                        if (videoUrlI.startsWith("http")) {
                            String time = "I" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date());
                            String tsName = time + ".tstmp";
                            instance.enqueueDownload(videoUrlI, tsName, downloadListener);
                        }
                        if (videoCam2.startsWith("http")) {
                            String time = "L" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date());
                            String tsName = time + ".tstmp";
                            instance.enqueueDownload(videoCam2, tsName, downloadListener);
                        }
                        if (videoCam3.startsWith("http")) {
                            String time = "R" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date());
                            String tsName = time + ".tstmp";
                            instance.enqueueDownload(videoCam3, tsName, downloadListener);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On unparsable content both callbacks fire, each with only two sentinel
                    // values instead of the five passed on the normal paths.
                    photoUrlCallback.onPhotoUrls("no_mapping_key", "no_mapping_key");
                    videoUrlCallback.onVideoUrls("no_mapping_key", "no_mapping_key");
                }
            }
        }).start();
    }

    // 下载文件并返回本地文件路径
    private String enqueueDownload(String url, String filePath, DownloadManager.DownloadListener listener) {
        // Tasks are looked up by file name; an existing one is cancelled so the newly queued URL
        // replaces it.
        DownloadTask exist = DownloadManager.getInstance().findTask(filePath);
        if (exist != null) {
            DownloadManager.getInstance().cancel(exist);
        }
        DownloadTask task = new DownloadTask(filePath, listener, url, dirPath);
        DownloadManager.getInstance().enqueue(task);
        // Returns only the file name, without the directory; the calls in this class ignore it.
        return filePath;
    }
}
