/*
 * Uploads a draft post in three stages on a private HandlerThread. It asks an API for a token and
 * key per file, sends each file as a form upload with FormUploader, then creates the post with the
 * keys and metadata the upload server returned. Each stage runs synchronously inside advance(),
 * which is driven by message 1 and picks the stage from the first file's token and from
 * uploadIndex. The stages share cancelled, uploadIndex and each UploadFile's token and key. Every
 * status goes through ListenerProxy to the main thread, which tears the thread down after a
 * failure or after the post succeeds.
 */
package com.car.control.share;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.car.control.util.FormUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask implements FormUploader.ProgressListener {
    private final Handler mainHandler;
    private HandlerThread uploadThread;
    private UploadHandler uploadHandler;

    /**
     * Set by the failure paths of the token and upload steps and by releaseThread; every step
     * returns early while it is true, and start() clears it.
     */
    private boolean cancelled = false;
    /**
     * Index of the next file to upload; it only grows and is never reset, so a later start() skips
     * the token step and resumes at the file that failed.
     */
    private int uploadIndex = 0;
    private PostDraft draft;
    /**
     * File whose upload is in progress; onProgress reports against it because FormUploader's
     * callback carries no file.
     */
    private UploadFile currentFile = null;
    private ListenerProxy listener;

    public UploadTask(PostDraft draft) {
        this.draft = draft;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Per-file state filled in over the run. The token request sets token and key. The upload
     * response replaces key, size, width and height. duration stays -1, which means it is omitted
     * from the post, unless the response carries one.
     */
    public static final class UploadFile {
        public String path;
        public boolean thumbnail = false;
        public int size, width, height;

        private int duration = -1;
        private String token, key;
    }

    public static final class PostDraft {
        public String uid;
        public String hash;
        public String subject;
        public String location;
        public int forumId = 1;
        public ArrayList<UploadFile> files = new ArrayList<UploadFile>();
    }

    public interface UploadListener {
        // file: 此次状态变更对应的文件. status=2时传null
        // status: 状态，0=请求token，1=上传文件，2=创建帖子
        // progress: 进度，0~100，-1表示失败
        // postid：status=2成功后的postid
        void onStatus(UploadFile file, int status, int progress, int postid);
    }

    /**
     * Handles only message 1, which runs one advance() step on the upload thread so that network
     * I/O stays off the main thread.
     */
    private final class UploadHandler extends Handler {
        UploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    advance();
                    break;
            }
        }
    }

    /**
     * Re-posts each status to the main looper, so the caller's listener always runs on the main
     * thread. After delivering a failure (progress below 0) or the post's success (status 2,
     * progress 100), it releases the upload thread there. Statuses still queued after that find
     * delegate null and are dropped.
     */
    private final  class ListenerProxy implements UploadListener {
       UploadListener delegate;

        public ListenerProxy(UploadListener listener) {
            this.delegate = listener;
        }

        @Override
        public void onStatus(final UploadFile file, final int status, final int progress, final int postid) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onStatus(file, status, progress, postid);
                    }
                    if (progress < 0 || (status == 2 && progress == 100)) {
                        releaseThread();
                    }
                }
            });
        }
    }

    // Must run in handler thread
    private void advance() {
        // Stage order: tokens while the first file has none, then one upload per file by
        // uploadIndex, then the post. Example with two files: tokens, upload 0, upload 1,
        // submitPost.
        if (cancelled) {
            return;
        }
        // start upload process
        if (draft.files.get(0).token == null) {
            requestUploadTokens();
        } else if (uploadIndex < draft.files.size()) {
            Log.d("CarSvc_Upload", "Start upload no:" + uploadIndex + "/" + draft.files.size());
            uploadFile(draft.files.get(uploadIndex));

        } else {
            Log.d("CarSvc_Upload", "All file uploaded, num=" + uploadIndex);
            submitPost();
        }
    }

    /**
     * Called from cancel() on the caller's thread or from ListenerProxy on the main thread.
     * Quitting drops queued messages, but a network call already running finishes, and its later
     * steps stop at the cancelled check.
     */
    private void releaseThread() {
        cancelled = true;
        if (listener != null) {
            listener.delegate = null;
        }
        if (uploadThread != null) {
            Log.d("CarSvc_Upload", "upload thread exit:" + uploadThread);
            uploadHandler.removeMessages(1);
            uploadThread.quit();
            uploadThread = null;
        }
    }

    // sync
    private void submitPost() {
        if (cancelled) {
            return;
        }

        // Reports the post stage as started (status 2, progress 0) before the body is built.
        listener.onStatus(null, 2, 0, -1);

        JSONObject jsonPost = new JSONObject();
        try {
            jsonPost.put("uid", draft.uid);
            jsonPost.put("hash", draft.hash);
            jsonPost.put("subject", draft.subject);
            jsonPost.put("location", draft.location);
            jsonPost.put("forumid", draft.forumId);

            JSONArray attsArray = new JSONArray();
            // Only the first thumbnail-flagged file supplies thumbkey; further thumbnails are
            // skipped, and each non-thumbnail becomes an atts entry. Example: clip.mp4 plus a
            // thumbnail cover.jpg yields cover's key as thumbkey and one atts entry for clip.mp4.
            UploadFile thumbFile = null;
            ArrayList<UploadFile> normFiles = new ArrayList<UploadFile>();
            for (UploadFile file : draft.files) {
                if (file.thumbnail) {
                    if (thumbFile == null) {
                        thumbFile = file;
                    }
                } else {
                    normFiles.add(file);
                }
            }
            if (thumbFile != null) {
                jsonPost.put("thumbkey", thumbFile.key);
            }

            for (UploadFile file : normFiles) {
                JSONObject spec = new JSONObject();

                // Sends only the file name, without the local directory.
                spec.put("name", new File(file.path).getName());
                spec.put("key", file.key);
                spec.put("size", file.size);
                spec.put("width", file.width);
                spec.put("height", file.height);
                // -1 marks an unset duration, so files for which the server reported none leave
                // the field out.
                if (file.duration != -1) {
                    spec.put("duration", file.duration);
                }
                attsArray.put(spec);
            }
            jsonPost.put("atts", attsArray);

        } catch (JSONException e) {
            Log.e("CarSvc_Upload", "upload token json err:", e);
            cancelled = true;
            listener.onStatus(null, 2, -1, -1);
            return;
        }
        JSONObject json = callApi("postadd", jsonPost);
        if (json != null) {
            try {
                // ret 0 means success; a missing ret defaults to -1 and counts as failure. A
                // missing postid throws and also ends in the failure report below.
                if (json.optInt("ret", -1) == 0) {
                    int postid = json.getInt("postid");
                    Log.d("CarSvc_Upload", "create post ok, postid=" + postid);
                    listener.onStatus(null, 2, 100, postid);
                    return;
                } else {
                    Log.w("CarSvc_Upload", "create post err:" + json.toString());
                }
            } catch (JSONException e) {
                Log.w("CarSvc_Upload", "create post err:", e);
            }
        }
        // Reached on a null reply, a non-zero ret or a parse error; progress -1 makes
        // ListenerProxy release the thread.
        listener.onStatus(null, 2, -1, -1);
    }

    // sync
    private void requestUploadTokens() {
        if (cancelled) {
            return;
        }
        listener.onStatus(null, 0, 0, -1);
        JSONObject jsonPost = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            // idx numbering starts at uploadIndex + 1, which is 1 on the first run: three files
            // are sent as idx 1, 2 and 3, each with its local path.
            int fileIndex = uploadIndex + 1;
            for (UploadFile file : draft.files) {
                JSONObject spec = new JSONObject();

                spec.put("file", file.path);
                spec.put("idx", fileIndex++);

                list.put(spec);
            }

            jsonPost.put("uid", draft.uid);
            jsonPost.put("hash", draft.hash);
            jsonPost.put("list", list);

        } catch (JSONException e) {
            Log.e("CarSvc_Upload", "upload token json err:", e);
            cancelled = true;
            listener.onStatus(null, 0, -1, -1);
            return;
        }
        JSONObject json = callApi("uploadtoken", jsonPost);
        if (json != null) {
            try {
                if (json.optInt("ret", -1) == 0) {
                    Log.d("CarSvc_Upload", "uploadtoken ok:" + json);
                    JSONArray list = json.getJSONArray("list");
                    // Reply entries are matched to draft.files by position. A reply with more
                    // entries than files throws in get(i) and is reported as a failure below.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject spec = list.getJSONObject(i);
                        UploadFile file = draft.files.get(i);
                        file.token = spec.getString("token");
                        file.key = spec.getString("key");
                    }
                    listener.onStatus(null, 0, 100, -1);
                    // Calls advance() directly instead of posting message 1, so the first upload
                    // starts inside the same handler message.
                    advance();
                    return;

                } else {
                    Log.w("CarSvc_Upload", "uploadtoken error:" + json);
                }
            } catch (Exception e) {
                Log.w("CarSvc_Upload", "get token , err:", e);
            }
        }
        cancelled = true;
        listener.onStatus(null, 0, -1, -1);
    }

    public void start(UploadListener listener) {
        if (draft.files.isEmpty()) {
            Log.e("CarSvc_Upload", "No upload files specified.");
            return;
        }
        // A new proxy is made for each start, because releaseThread detaches the previous proxy's
        // delegate.
        this.listener = new ListenerProxy(listener);

        // The thread is created lazily and reused while it is alive; releaseThread sets it to
        // null, so a start after a failure or cancel builds a fresh one.
        if (uploadThread == null) {
            uploadThread = new HandlerThread("upload");
            Log.d("CarSvc_Upload", "Create upload thread:" + uploadThread);
            uploadThread.start();
            uploadHandler = new UploadHandler(uploadThread.getLooper());
        }
        cancelled = false;
        // Removing any queued message first keeps a repeated start from scheduling two advance()
        // steps.
        uploadHandler.removeMessages(1);
        uploadHandler.sendEmptyMessage(1);
    }

    public void cancel() {
        releaseThread();
    }

    /**
     * Sends one POST to the API endpoint and parses the reply as a JSON object. It returns null on
     * any I/O or parse error, and both callers treat null as failure.
     */
    private JSONObject callApi(String action, JSONObject jsonPost) {
        final String urlPath = "http://api.example:10000/api/";
        HttpURLConnection urlConn = null;
        String reply = "";
        // The body is the action name followed directly by the JSON text, with no separator, e.g.
        // uploadtoken{"uid":...}.
        String data = action + jsonPost.toString();

        try {
            URL url = new URL(urlPath);
            // The system property applies to the whole process, so it turns off HTTP keep-alive
            // for every connection opened afterwards, not only this one.
            System.setProperty("http.keepAlive", "false");
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");

            byte[] bytesData = data.getBytes();
            Log.d("CarSvc_Upload", "post data:" + data);
            // The length comes from the encoded bytes rather than data.length(), because
            // fixed-length mode must match the bytes written and multibyte characters would make
            // the two differ.
            urlConn.setFixedLengthStreamingMode(bytesData.length);
            urlConn.setRequestProperty("Content-Type", "application/octet-stream");
            urlConn.setRequestProperty("Accept-Encoding", "identity");
            OutputStream out = urlConn.getOutputStream();
            out.write(bytesData);
            out.flush();
            out.close();

            InputStream in = urlConn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                baos.write(buffer, 0, len);
            }
            reply = new String(baos.toByteArray());
            baos.close();
            return new JSONObject(reply);

        } catch (Exception e) {
            Log.w("CarSvc_Upload", "call api server err, reply=" + reply, e);
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return null;
    }


    // sync do upload
    private void uploadFile(UploadFile file) {
        if (cancelled) {
            return;
        }
        final String token = file.token;
        final String key = file.key;
        currentFile = file;
        listener.onStatus(file, 1, 0, -1);
        // setup file

        File localFile = new File(file.path);
        final FormUploader formUploader = new FormUploader();
        formUploader.addField("key", key);
        formUploader.addField("token", token);
        formUploader.addFile("file", localFile);

        final String urlServer = "http://upload.qiniu.com/";

        // Blocks the upload thread until the transfer ends; progress arrives meanwhile through
        // this object's onProgress.
        String json = formUploader.upload(urlServer, this);
        if (json != null) {
            try {
                JSONObject uploadRet = new JSONObject(json);

                // get the file size and width/height
                String key1 = uploadRet.getString("key");
                // A differing key is only logged; the server's key replaces the stored one and is
                // the one submitPost sends.
                if (!key1.equals(currentFile.key)) {
                    Log.w("CarSvc_Upload", "wrong key" + currentFile.key + " vs " + key1);
                }
                Log.d("CarSvc_Upload", "upload file " + uploadIndex + " ok:" + uploadRet.toString());
                currentFile.key = key1;
                currentFile.size = uploadRet.optInt("size");
                currentFile.width = uploadRet.optInt("width");
                currentFile.height = uploadRet.optInt("height");
                double duration = uploadRet.optDouble("duration", -1);
                // Rounds to the nearest whole number: 12.4 becomes 12 and 12.6 becomes 13.
                if (duration != -1) {
                    currentFile.duration = (int) (duration + 0.5);
                }

                listener.onStatus(currentFile, 1, 100, -1);
            } catch (Exception ex) {
                Log.w("CarSvc_Upload", "Response Error", ex);
                cancelled = true;
                listener.onStatus(currentFile, 1, -1, -1);
                return;
            }
            // Only a parsed success moves on to the next file, and it does so through a new
            // message rather than a direct call.
            uploadIndex++;
            uploadHandler.sendEmptyMessage(1);
        } else {
            Log.e("CarSvc_Upload", "upload file err");
            cancelled = true;
            listener.onStatus(currentFile, 1, -1, -1);
        }

    }

    // FormUploader.ProgressListener
    @Override
    public void onProgress(int progress) {
        Log.d("CarSvc_Upload", "postProgress =" + progress);
        // Forwards only intermediate values, because uploadFile itself reports 0 and 100; skipping
        // them here avoids duplicate statuses.
        if(progress !=0 ) {
            if(progress < 100) {
                listener.onStatus(currentFile, 1, progress, -1);
            }
        }
    }
}
