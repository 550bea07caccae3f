/*
 * Shows a dash-cam device's live view and recorded video inside a FrameLayout, with seeking by
 * horizontal drag, fast-forward and rewind, short clip capture, photo capture and full-screen
 * control. startPreview opens a PreviewSocketClient to the device on port 8129, and its onOpen
 * calls switchCamera. Every mode change goes through setCameraSeekMode, which bumps a seek cookie,
 * restarts the GLMediaPlayer and sends a text command. Binary frames carrying the current cookie
 * are fed to the player, or are decoded to a bitmap on a DecodeThread for devices that are not
 * video-stream devices. Text frames update the camera list, device version, seek errors and ADAS
 * results, while socket and player callbacks hand UI work to a ViewHandler and one lock guards the
 * cookie, camera list and player restarts.
 */
package com.car.control.dvr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import d.a.model.AdasConfig;
import d.a.model.BoundingBox;
import d.a.model.CarInfo;
import d.a.model.FcwResults;
import d.a.model.LaneDepartureWarning;
import d.a.model.LaneLine;
import cn.carassist.carcloud.R;
import com.car.common.util.DecodeTask;
import com.car.common.util.DecodeThread;
import com.car.control.AppConfig;
import com.car.control.adas.AdasData;
import com.car.control.adas.AdasManager;
import com.car.control.util.HttpClient;
import com.car.control.util.NetworkUtil;
import com.car.control.util.TimeUtil;
import com.media.tool.GLMediaPlayer;
import com.media.tool.GpsPoint;
import com.media.tool.MediaUtils;
import com.media.tool.MediaCallbacks.PlayerCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the touch listener for the preview container, the click listener for the switch-camera
 * and preview-start views, and the GLMediaPlayer callback; an instance holds one socket client,
 * one decode thread and one player at a time.
 */
public class CameraView extends FrameLayout implements View.OnTouchListener, View.OnClickListener, PlayerCallback {

    private static final String TAG = "Car_CameraView";
    /**
     * Speeds sent as "seekspeed" in fast-forward/rewind mode. Each click sends the entry at the
     * current index and then advances the index, so four rewind clicks send -1, -2, -4 and -8, and
     * the fifth wraps back to -1.
     */
    private static final int[] REWIND_SPEEDS = {-1, -2, -4, -8};
    private static final int[] FAST_FORWARD_SPEEDS = {1, 2, 4, 8};

    /**
     * Message codes handled by handleMessage on the handler's thread; they are consecutive offsets
     * from 1000, so each one is distinct.
     */
    private static final int MESSAGE_SHOW_PREVIEW = 1000;
    private static final int MESSAGE_SDCARD_OFF = MESSAGE_SHOW_PREVIEW + 1;
    private static final int MESSAGE_SDCARD_ON = MESSAGE_SHOW_PREVIEW + 2;
    private static final int MESSAGE_OFFLINE = MESSAGE_SHOW_PREVIEW + 3;
    private static final int MESSAGE_ONLINE = MESSAGE_SHOW_PREVIEW + 4;
    private static final int MESSAGE_HIDE_SEEKBAR = MESSAGE_SHOW_PREVIEW + 5;
    private static final int MESSAGE_HIDE_SPEED_TIP = MESSAGE_SHOW_PREVIEW + 6;
    private static final int MESSAGE_HIDE_CONTROLBAR = MESSAGE_SHOW_PREVIEW + 7;
    private static final int MESSAGE_SEEK_ERROR = MESSAGE_SHOW_PREVIEW + 8;
    private static final int MESSAGE_NOTIFY_SWITCH = MESSAGE_SHOW_PREVIEW + 9;
    private static final int MESSAGE_CAMERA_COMMENT = MESSAGE_SHOW_PREVIEW + 10;
    private static final int MESSAGE_UPDATE_GPS = MESSAGE_SHOW_PREVIEW + 11;
    private static final int MESSAGE_HIDE_PROGRESS = MESSAGE_SHOW_PREVIEW + 12;
    private static final int MESSAGE_RECORDING_CHANGED = MESSAGE_SHOW_PREVIEW + 13;

    /**
     * Guards the seek cookie, player restarts, camera count, camera direction list and text-frame
     * parsing. WebSocket callbacks run on the socket library's own thread, while clicks and
     * handler messages run on the view's thread.
     */
    private final Object lock = new Object();
    /**
     * Built during field initialisation, so it binds to the Looper of the thread that constructs
     * the view; UI changes requested from socket or player callbacks go through it.
     */
    private final ViewHandler handler = new ViewHandler(this);

    /**
     * Lead-in for clip capture, in milliseconds. The capture button resets it to half of the
     * "key_capture_time" preference (seconds), so 10 gives 5000. It then serves as the seek-back
     * offset, as whole seconds of pre-record for startClipRecording (5000 / 1000 = 5), and as the
     * delay before returning to live preview.
     */
    protected int capturePastDuration = 5 * 1000;
    private boolean activated = false;
    private GLMediaPlayer mediaPlayer = null;
    /**
     * Set by startMediaPlayer and cleared by stopPreview; while it is false, the capture button
     * starts or stops the preview instead of capturing.
     */
    private boolean previewing = false;
    private DecodeThread decodeThread;
    /**
     * Replaced on each startPreview, and closed and set to null by stopPreview; most controls call
     * isOpen() on it to test whether a preview session is running.
     */
    private PreviewSocketClient socketClient;

    /**
     * Written by decode tasks on the DecodeThread and read when MESSAGE_SHOW_PREVIEW is handled on
     * the handler's thread.
     */
    public Bitmap frameBitmap;
    private View mEmptyPreviewView;
    private TextView statusText;
    private ImageView previewStartButton;

    private ProgressBar previewProgress;
    private View controlBar;
    private View previewContainer;

    private ImageView previewImage;
    private ImageView offlineImage;

    /* seekbar */
    private View seekContainer;
    private SeekBar seekBar;
    /**
     * Raw screen coordinates where the current drag is anchored. The anchor moves when a drag
     * turns into a seek and whenever progress is clamped at either end.
     */
    private Point touchStartPoint = new Point();
    /**
     * NUL until a horizontal drag passes 10 dp, then SEEK for the rest of the gesture; a release
     * while still NUL counts as a tap.
     */
    enum MODE {NUL, SEEK}
    MODE touchMode;
    /**
     * Seekbar progress at the anchor point; drag offsets are added to this value rather than to
     * the current progress.
     */
    private int seekStartProgress = 0;

    private ImageView rewindButton;
    private ImageView fastForwardButton;

    // 视频当前的加减速模式 1 正常/预览模式; 2 加减速模式; 3 回放模式
    private int rewindSpeedIndex = 0;
    /**
     * Index of the next speed to send from FAST_FORWARD_SPEEDS. It returns to 0 when rewind is
     * used, when the socket opens, after each capture-button action, and when a drag seeks to
     * exact playback.
     */
    private int fastForwardSpeedIndex = 0;
    /**
     * Besides the values in the comment above, 2 means fast-forward/rewind, and the literal 4 is
     * the seek-back mode the capture button uses for devices that report no version.
     */
    private int seekMode = SEEKBAR_MODE_NORMAL; //1:预览 3:回放

    private TextView speedTipText;

    private ImageView captureButton = null;
    /**
     * Incremented for every command sent by setCameraSeekMode and embedded in it. Each binary
     * frame starts with the cookie it answers, and frames whose cookie differs are dropped, so
     * data from before the latest command does not reach the player.
     */
    private int mSeekCookie = 0; // 拖动序号

    private ImageView fullscreenButton;

    private TextView switchCameraText;

    private boolean recording;
    private ImageView recordRedPoint;
    private TextView recordSecondsText;

    public boolean getActivate() { return activated; }
    private Context context;

    private boolean fullscreen = false;
    private boolean mStartedFullScreenActivity = false;
    private QuickTrackFragment quickTrackFragment = null;

    private int cameraCount = 0;
    /**
     * Maps the direction letters used in cameraDir and cameraCur messages to localised labels for
     * the switch-camera text.
     */
    private Map<String, String> cameraNames = new HashMap<String, String>();
    private String currentCamera = "F"; // 前 F, 左 L, 右 R, 后 B, 车内 I,
    /**
     * Directions in the order the device lists them in "cameraDir" entries. Cleared on each
     * "cameraNum" entry, on disconnect and when the connection goes offline.
     */
    private List<String> cameraDirs = new ArrayList<String>(4);

    /**
     * Sent as the "appVerion" field of every command built by setCameraSeekMode.
     */
    private int appVersion = 4; //默认为4
    /**
     * -1 means no "version" entry has arrived on this connection. The value selects between
     * capturing by seeking back (no version) and recording locally from the live stream, and it
     * returns to -1 when the connection goes offline.
     */
    private int deviceVersion = -1; // 设备版本号，旧版本没有此命令。

    /**
     * True from the capture button's start action until finishClipCapture or stopClipRecording
     * clears it; pressing the button again while it is true ends the capture.
     */
    private boolean clipCaptureActive = false;
    private int recordedSeconds = 0; //当前录制的短视频时长
    /**
     * Path of the ".tmp" file the player is writing. A non-null value means a local recording is
     * running, and stopClipRecording uses the path to stop and rename the file.
     */
    private String mRecordFile = null;

    private static final int PENDING_SWITCH_HIGH = 1;
    /**
     * Read and reset to 0 only when MESSAGE_NOTIFY_SWITCH is handled.
     */
    private int pendingPreviewSwitch = 0;   //在预览模式下开始截取时置为 PENDING_SWITCH_HIGH，截取结束后切回预览

    public boolean getFullscreenMode() {
        return fullscreen;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Log.i(TAG, "drawableStateChanged()");
    }

    public CameraView(Context context) {
        super(context);
        initViews(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }


    /**
     * Each attach marks the view active and asks the device for its SD card and recording state,
     * so the status refreshes whenever the view returns to a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow()");
        activated = true;
        querySdcardStatus();
        queryRecordingStatus();
    }

    @Override
    public void onClick(View v) {
        // The preview-start view toggles: it stops the preview when the socket is open and starts
        // a new one otherwise.
        switch (v.getId()) {
            case R.id.switch_camera:
                switchCamera();
                break;
            case R.id.preview_start:
                if (socketClient != null && socketClient.isOpen()) {
                    stopPreview();
                } else {
                    startPreview();
                }
                break;
        }
    }

    @Override // View
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow()");
        // Detaching stops the preview so that the socket, the player and any local recording do
        // not keep running without a window.
        activated = false;
        stopPreview();
    }



    /**
     * Shared by all three constructors. It inflates the layout into this view, looks up the
     * children, wires the click handlers, starts this instance's decode thread and creates the
     * recording directory if it is missing.
     */
    private void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_view, this);

        cameraNames.put("F", context.getString(R.string.camera_front));
        cameraNames.put("B", context.getString(R.string.camera_back));
        cameraNames.put("L", context.getString(R.string.camera_left));
        cameraNames.put("R", context.getString(R.string.camera_right));
        cameraNames.put("I", context.getString(R.string.camera_inside));

        controlBar = findViewById(R.id.control_bar);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        offlineImage = (ImageView)findViewById(R.id.ivOffline);

        mediaPlayer = (GLMediaPlayer) findViewById(R.id.preview_surface);
        mediaPlayer.registerCallback(this);

        mEmptyPreviewView = findViewById(R.id.empty_preview_surface);
        previewContainer = findViewById(R.id.preview_container);
        previewContainer.setOnTouchListener(this);
        switchCameraText = (TextView) findViewById(R.id.switch_camera);
        switchCameraText.setOnClickListener(this);
        switchCameraText.setVisibility(View.GONE);
        switchCameraText.setText(cameraNames.get(currentCamera));
        previewStartButton = (ImageView) findViewById(R.id.preview_start);
        previewStartButton.setOnClickListener(this);
        statusText = (TextView)findViewById(R.id.status_camera);

        seekContainer = findViewById(R.id.camera_seek_container);
        seekBar = (SeekBar) findViewById(R.id.camera_seekbar);
        previewProgress = (ProgressBar)findViewById(R.id.preview_progressbar);
        captureButton = (ImageView) findViewById(R.id.capture_short_video);
        // Runs before the fast-forward and rewind buttons are looked up, which is why
        // resetRecordButton checks them for null.
        resetRecordButton();
        // While previewing, the capture button has three actions. In fast-forward/rewind mode it
        // switches to exact playback at the shown frame, during a capture it ends the capture, and
        // otherwise it starts one. Without a connected device it only shows a toast, and when not
        // previewing it toggles playback.
        captureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CameraManager.getConnectedDevice() == null) {
                    Toast.makeText(getContext(), R.string.no_connect, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!previewing) {
                    togglePlayback();
                    return;
                }

                //点击时，已处于高级模式，切换到手动回放模式
                if (seekMode == SEEKBAR_MODE_FF_REW) {
                    seekMode = SEEKBAR_MODE_EXACT;
                    // The player's current frame number is sent as "seekInumber" together with the
                    // new exact-playback mode.
                    String msg = "seekmode:" + seekMode + ",seekInumber:" + mediaPlayer.getVideoShowNumber();
                    resetRecordButton();
                    setCameraSeekMode(msg);

                } else if (clipCaptureActive) {
                    // Devices without a version were capturing from a seek-back, so the local mode
                    // becomes exact playback. Versioned devices were recording the live stream, so
                    // their local mode goes back to live.
                    if (deviceVersion == -1) {
                        seekMode = SEEKBAR_MODE_EXACT;
                    } else {
                        seekMode = SEEKBAR_MODE_NORMAL;
                    }
                    finishClipCapture();
                } else { // 开始截取
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Capture length in seconds from preferences, "10" when unset; half of it
                    // becomes the lead-in.
                    String captureDurationStr = pref.getString("key_capture_time", "10");
                    int captureDuration = Integer.parseInt(captureDurationStr); // 秒
                    capturePastDuration = captureDuration * 1000 / 2;
                    int oldSeekMode = seekMode;
                    // 没有版本号的设备回退查找起点，否则直接录像
                    if (deviceVersion == -1) {
                        // The offset is relative to live in live mode and to the current position
                        // otherwise. With a 5000 ms lead-in, live mode sends -5000, and playback
                        // at position 20000 sends 15000.
                        int seekOffset = 0 - capturePastDuration;
                        if (oldSeekMode != SEEKBAR_MODE_NORMAL) {
                            seekOffset = seekOffset + mediaPlayer.getCurrentPosition();
                        }
                        // Mode 4 restarts the player through setCameraSeekMode; on this path,
                        // local recording begins in onPlaybackStarted once playback resumes.
                        seekMode = 4;
                        String msg = "seekmode:" + seekMode + ", seekoffset:" + seekOffset;
                        Log.d(TAG, "mMediaPlayer.getCurrentPositionMS() " + mediaPlayer.getCurrentPosition() + " mCapturePastVideoDuration" + capturePastDuration + " minus " + (mediaPlayer.getCurrentPosition() - capturePastDuration));
                        // Only a capture started from live preview sets the flag that makes
                        // finishClipCapture schedule a return to live.
                        if(oldSeekMode == SEEKBAR_MODE_NORMAL){
                            pendingPreviewSwitch = PENDING_SWITCH_HIGH;
                        }
                        setCameraSeekMode(msg);
                    } else {
                        // Versioned devices skip the seek-back and start writing the local file at
                        // once from the current stream.
                        startClipRecording();
                    }
                    clipCaptureActive = true;
                    // Starts the once-per-second ticker that blinks the red dot and counts
                    // recorded seconds. It keeps re-posting itself until stopClipRecording removes
                    // it.
                    handler.sendEmptyMessage(MESSAGE_RECORDING_CHANGED);
                    recordedSeconds = 0;
                    recordSecondsText.setVisibility(View.VISIBLE);
                    fastForwardButton.setVisibility(View.GONE);
                    rewindButton.setVisibility(View.GONE);
                }
                // 开始/结束清除加减速状态
                fastForwardSpeedIndex = 0;
                rewindSpeedIndex = 0;
                speedTipText.setVisibility(View.GONE);

            }
        });

        fastForwardButton = (ImageView) findViewById(R.id.camera_speed);
        // Each click with an open socket switches to fast-forward/rewind mode at the next speed in
        // the cycle 1, 2, 4, 8. If the view is already in that mode, the current frame number is
        // sent as well. The click also resets the rewind cycle, so the next rewind starts at -1.
        fastForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { // 计算快更模式下一步
                if (CameraManager.getConnectedDevice() == null) {
                    Toast.makeText(getContext(), R.string.no_connect, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mediaPlayer == null) {
                    togglePlayback();
                    return;
                }

                if(socketClient != null && socketClient.isOpen()) {
                    rewindSpeedIndex = 0;
                    int oldSeekMode = seekMode;
                    seekMode = SEEKBAR_MODE_FF_REW;
                    String msg = "seekmode: " + seekMode + ", seekspeed:" + FAST_FORWARD_SPEEDS[fastForwardSpeedIndex];
                    if (oldSeekMode == SEEKBAR_MODE_FF_REW) {
                        msg += ",seekInumber:" + mediaPlayer.getVideoShowNumber();
                    }
                    setCameraSeekMode(msg);
                    // The tip shows the speed just sent, because it is read before the index
                    // advances.
                    speedTipText.setText("X" + FAST_FORWARD_SPEEDS[fastForwardSpeedIndex]);
                    speedTipText.setVisibility(View.VISIBLE);

                    fastForwardSpeedIndex = (fastForwardSpeedIndex + 1) % FAST_FORWARD_SPEEDS.length;
                    // The play icon signals that the next capture-button press leaves
                    // fast-forward/rewind for exact playback at the current frame.
                    captureButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
            }
        });

        rewindButton = (ImageView) findViewById(R.id.camera_backward);
        // Mirrors the fast-forward button, cycling through REWIND_SPEEDS. It resets the
        // fast-forward cycle so that button's next click starts at 1.
        rewindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { // 计算慢放模式下一步
                if (CameraManager.getConnectedDevice() == null) {
                    Toast.makeText(getContext(), R.string.no_connect, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mediaPlayer == null) {
                    togglePlayback();
                    return;
                }

                if (socketClient != null && socketClient.isOpen()) {

                    fastForwardSpeedIndex = 0;
                    int oldSeekMode = seekMode;
                    seekMode = SEEKBAR_MODE_FF_REW;
                    String msg = "seekmode: " + seekMode + ", seekspeed:" + REWIND_SPEEDS[rewindSpeedIndex];
                    if (oldSeekMode == SEEKBAR_MODE_FF_REW) {
                        msg += ",seekInumber:" + mediaPlayer.getVideoShowNumber();
                    }
                    setCameraSeekMode(msg);
                    // Shows the speed just sent, for example "X-2" on the second rewind click.
                    speedTipText.setText("X" + REWIND_SPEEDS[rewindSpeedIndex]);
                    speedTipText.setVisibility(View.VISIBLE);

                    rewindSpeedIndex = (rewindSpeedIndex + 1) % REWIND_SPEEDS.length;
                    captureButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }

            }

        });

        // Photo capture needs a connected device; otherwise only a toast is shown.
        findViewById(R.id.take_picture).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { // 拍照
                if (CameraManager.getConnectedDevice() == null) {
                    Toast.makeText(getContext(), R.string.no_connect, Toast.LENGTH_SHORT).show();
                } else {
                    takePhoto();
                }
            }
        });

        fullscreenButton = (ImageView) findViewById(R.id.fullscreen);
        // Toggles LAN full mode through the CameraPreviewView set by setmCameraPreviewView. Until
        // that view is set, both enter and exit do nothing, and the flag does not change either.
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(lanFullMode) {
                    exitLanFullMode();

                } else {
                    enterLanFullMode();
                }
            }
        });

        speedTipText = (TextView) findViewById(R.id.speed_tip);
        recordRedPoint = (ImageView) findViewById(R.id.record_redpoint);
        recordSecondsText = (TextView) findViewById(R.id.tvRecordSeconds);

        // Preview
        decodeThread = new DecodeThread("preview decode");
        // The decoder gets a priority range from minimum to normal and is started here. onMessage
        // queues bitmap decodes onto it, and setCameraSeekMode clears its queue.
        decodeThread.setMinPriority(Thread.MIN_PRIORITY);
        decodeThread.setMaxPriority(Thread.NORM_PRIORITY);
        decodeThread.start();

        // Created up front so that startClipRecording has a directory to write into.
        File dir = new File(AppConfig.recordDir);
        if(!dir.exists()){
            dir.mkdirs();
        }

    }


    public void setmCameraPreviewView(CameraPreviewView cameraPreviewView) {
        mCameraPreviewView = cameraPreviewView;
    }

    public void setmStartedFullScreenActivity(boolean started) {
        mStartedFullScreenActivity = started;
    }

    private CameraPreviewView mCameraPreviewView;
    private boolean lanFullMode = false;

    /**
     * The flag and icon change only when a CameraPreviewView has been set, which keeps lanFullMode
     * in step with that view.
     */
    public void enterLanFullMode(){
        if(mCameraPreviewView!=null){
            mCameraPreviewView.setLANFullMode(true);
            lanFullMode = true;
            fullscreenButton.setImageResource(R.drawable.btn_smallscreen);
        }
    }

    public void exitLanFullMode(){
        if(mCameraPreviewView!=null){
            mCameraPreviewView.setLANFullMode(false);
            lanFullMode = false;
            fullscreenButton.setImageResource(R.drawable.btn_fullscreen);
        }
    }

    /**
     * Seek mode numbers sent as "seekmode" in commands: 1 live preview, 2 fast-forward/rewind, 3
     * exact playback at a percent or frame.
     */
    private static final int SEEKBAR_MODE_NORMAL = 1;
    private static final int SEEKBAR_MODE_FF_REW = 2;
    private static final int SEEKBAR_MODE_EXACT = 3;

    /**
     * Wraps a command body with the next cookie and the app version; cookie 3 and body
     * "seekmode:1,cameraDir:F" give "{seekcookie:3,appVerion:4,seekmode:1,cameraDir:F}". Under the
     * lock it bumps the cookie, drops queued decode tasks and restarts the player before anything
     * is sent, so frames answering the new cookie reach a fresh player. When the socket is closed,
     * the cookie and player still change but nothing is sent.
     */
    private void setCameraSeekMode(String msg) {
        synchronized (lock) {

            mSeekCookie++;
            msg = "{seekcookie:" + mSeekCookie + ",appVerion:" + appVersion + "," + msg + "}";
            decodeThread.clearTasks();
            startMediaPlayer();
        } // synchronized

        Log.d(TAG, "setCameraSeekMode WebSocket Send command " + msg);
        if (socketClient != null && socketClient.isOpen()) {
            socketClient.send(msg);
        }
    }

    /**
     * Closes any local clip first, because a restart ends the stream that clip is recording, and
     * unregisters this callback while the player is reconfigured. Callers set seekMode before
     * calling, since the buffering parameter below depends on it.
     */
    private void startMediaPlayer() {
        synchronized (lock) {
            if (mediaPlayer!= null) {
                stopClipRecording();
                mediaPlayer.stop();
                mediaPlayer.unregisterCallback(this);
                //非全速播放模式，不要缓存
                mediaPlayer.setParameter("video-need-buffer", (seekMode == SEEKBAR_MODE_NORMAL || seekMode == SEEKBAR_MODE_FF_REW) ? "0" : "1");

                mediaPlayer.setDataSource(0l, false);
                mediaPlayer.start();
                mediaPlayer.registerCallback(this);
                previewing = true;
            } else {
                Log.e(TAG, "startMediaPlayer MediaPlayer is null");
            }
        }
    }

    /**
     * Names the file "C" plus a yyyyMMddHHmmss timestamp plus ".mp4.tmp", under the storage path
     * for AppConfig.recordDir. It asks the player to include capturePastDuration / 1000 seconds of
     * lead-in, which is 5 for a 10-second setting.
     */
    private void startClipRecording() {
        mRecordFile = NetworkUtil.getStoragePath(AppConfig.recordDir) + "/C" + DateFormat.format("yyyyMMddHHmmss", new Date()).toString() + ".mp4";
        mRecordFile = mRecordFile + ".tmp";
        mediaPlayer.startRecord(mRecordFile, capturePastDuration / 1000, -1);
        captureButton.setImageResource(R.drawable.ic_stop_black_24dp);
        Log.d(TAG, "startrecord mRecordFile:" + mRecordFile);
    }

    /**
     * Does nothing unless a file is being recorded. Otherwise it stops the player's recording and
     * clears the capture flag. It renames the file by cutting at ".tmp", so "X.mp4.tmp" becomes
     * "X.mp4", then stops the blink ticker and hides the indicators. startMediaPlayer, stopPreview
     * and finishClipCapture all call it, so a player restart or a preview stop closes an open
     * clip.
     */
    private void stopClipRecording() {
        if (mRecordFile != null) {
            mediaPlayer.stopRecord();
            clipCaptureActive = false;
            File f = new File(mRecordFile);
            String recordSuccessFile = mRecordFile.substring(0,mRecordFile.indexOf(".tmp"));
            boolean isTrue = f.renameTo(new File(recordSuccessFile));
            Log.d(TAG, "stopLocalRecord: " + isTrue);
            mRecordFile = null;
            handler.removeMessages(MESSAGE_RECORDING_CHANGED);
            recordRedPoint.setVisibility(View.INVISIBLE);
            recordSecondsText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Video-stream devices get the JSON request {"action":"set","list":{"Camera.Take.Photo":""}}
     * through HttpClient.send. Other devices get a CGI GET on CameraManager.ip and port, and the
     * reply is logged as success only when it contains "OK".
     */
    private void takePhoto() { // TODO 拍照结果提示
        if (CameraManager.isVideoStreamDevice()) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("action", "set");
                JSONObject list = new JSONObject();
                list.put("Camera.Take.Photo", "");
                jso.put("list", list);
                Log.i(TAG, "jso.toString() = " + jso.toString());
                HttpClient.getInstance().send(jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String uri = "http://" + CameraManager.ip + ":" + CameraManager.port + "/cgi-bin/Config.cgi?action=set&property=Camera.Take.Photo";
            Log.i(TAG, "url = " + uri);
            HttpClient.getInstance().request(uri, new HttpClient.HttpCallback() {
                @Override
                public void onHttpResponse(String result) {
                    Log.i(TAG, "result = " + result);

                    if (result != null && result.contains("OK")) {
                        Log.i(TAG, "take photo success");
                    } else {
                        Log.i(TAG, "take photo fail");
                    }
                }
            });
        }
        System.currentTimeMillis();
    }

    /**
     * In full-screen mode a tap shows or hides the control bar and leaves the preview alone.
     * Otherwise it starts the preview when no socket is open and stops it when one is.
     */
    private void togglePlayback() {
        if (fullscreen) {
            if (controlBar.getVisibility() == View.VISIBLE) {
                hideControlBar();
            } else {
                showControlBar();
            }
            return;
        }
        if (socketClient == null || !socketClient.isOpen()) {
            startPreview();
        } else {
            stopPreview();
        }
    }


    /**
     * WebSocket client for one preview session. Its callbacks run on the socket library's thread,
     * so view changes go through the handler. videoStream decides whether binary frames go to the
     * GLMediaPlayer or are decoded as images.
     */
    class PreviewSocketClient extends WebSocketClient {
        boolean videoStream = false;

        public PreviewSocketClient(URI serverUri, boolean videoStream) {
            super(serverUri);
            this.videoStream = videoStream;
        }

        /**
         * On connection, the speed cycles and the seekbar are reset to live, and switchCamera
         * sends the first command. With no camera list yet (cameraCount 0), it keeps currentCamera
         * and sends "seekmode:1,cameraDir:" with that direction.
         */
        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.i(TAG, "onOpen");
            rewindSpeedIndex = 0;
            fastForwardSpeedIndex = 0;
            seekBar.setProgress(seekBar.getMax());
            handler.sendEmptyMessage(MESSAGE_ONLINE);
            handler.sendEmptyMessage(MESSAGE_HIDE_SPEED_TIP);

            // 连接成功时切换到下一个摄像头
            switchCamera();
        }

        /**
         * Skips the first four characters of a text frame, then reads the rest as comma-separated
         * key:value pairs, matching keys by substring. "cameraNum" clears the direction list, so
         * it must come before the "cameraDir" entries it describes, and each "cameraDir" appends
         * one entry. For example, "seekmode:3,seekError:2" after the prefix yields mode 3 and
         * error 2, which are posted as MESSAGE_SEEK_ERROR.
         */
        @Override
        public void onMessage(String message) {
            int errorCode = -1;
            int seekMode = -1;
            synchronized (lock) {
                String cmd = message.substring(4);
                Log.i(TAG, "onMessage command:" + cmd);
                for (String line : cmd.split(",")) {
                    String[] seg2 = line.split(":");
                    if (seg2[0].contains("seekmode")) { //1 为预览模式 2 高级模式 3 手动回放模式
                        seekMode = Integer.parseInt(seg2[1]);
                    } else if (seg2[0].contains("seekError")) {
                        errorCode = Integer.parseInt(seg2[1]);
                    } else if (seg2[0].contains("cameraNum")) {
                        cameraCount = Integer.parseInt(seg2[1]);
                        cameraDirs.clear();
                        handler.sendEmptyMessage(MESSAGE_ONLINE);
                    } else if (seg2[0].contains("cameraDir")) {
                        cameraDirs.add(seg2[1]);
                    } else if (seg2[0].contains("cameraWidth")) {
                        Integer.parseInt(seg2[1]);
                    } else if (seg2[0].contains("cameraHeight")) {
                        Integer.parseInt(seg2[1]);
                    } else if (seg2[0].contains("cameraCur")) {// 当前摄像头F/B／L/R
                        currentCamera = seg2[1];
                    } else if (seg2[0].contains("cameraComment")) {// 车控制器告诉当前app状态
                        int cameraComment = Integer.parseInt(seg2[1]);
                        Message msg = handler.obtainMessage(MESSAGE_CAMERA_COMMENT, cameraComment, 0);
                        handler.sendMessage(msg);
                    } else if (seg2[0].contains("version")) {
                        deviceVersion = Integer.parseInt(seg2[1]);
                    }
                }
            } // synchronized

            // 加入额外一层检测
            if(errorCode == -1 || seekMode == -1){

            }else{
                // A seek error is posted only when the same frame carries both a mode and an error
                // code.
                Message msg = handler.obtainMessage(MESSAGE_SEEK_ERROR, seekMode, errorCode);
                handler.sendMessage(msg);
            }

            // The same payload is parsed again as JSON for ADAS results. Only objects with a
            // non-empty "f" field and an "adasinfo" object produce an AdasData, which goes to
            // AdasManager. Payloads that are not JSON throw JSONException, which is ignored, so
            // the key:value frames above pass through without effect here.
            try {
                JSONObject json = new JSONObject(message.substring(4));
                String frameType = json.optString("f");
                if (frameType != null && frameType.length() > 0) {

                    JSONObject adasInfoJso = json.optJSONObject("adasinfo");
                    if (adasInfoJso != null) {
                        AdasData adasData = new AdasData();

                        // Lane config from "x", "y" and "cr"; missing keys read as 0 through
                        // optInt.
                        if(adasInfoJso.optJSONObject("config") !=null ){
                            JSONObject ldwJsonObject = adasInfoJso.getJSONObject("config");
                            AdasConfig config = new AdasConfig();
                            config.setX(ldwJsonObject.optInt("x"));
                            config.setY(ldwJsonObject.optInt("y"));
                            config.setCr(ldwJsonObject.optInt("cr"));

                            adasData.setConfig(config);
                            Log.d(TAG, "" + config);
                        }



                        // Builds left and right lines with two points each from keys l0x..l1y and
                        // r0x..r1y, plus the per-line "lcr"/"rcr" values and state "st"; absent
                        // keys become 0.
                        if (adasInfoJso.optJSONObject("ldw") != null) {
                            JSONObject ldwJsonObject = adasInfoJso.getJSONObject("ldw");
                            LaneDepartureWarning laneDepartureWarning = new LaneDepartureWarning();
                            LaneLine line0 = new LaneLine();
                            line0.setPoints(new Point[]{new Point(), new Point()});
                            laneDepartureWarning.setLeftLine(line0);

                            LaneLine line1 = new LaneLine();
                            line1.setPoints(new Point[]{new Point(), new Point()});

                            laneDepartureWarning.setRightLine(line1);

                            laneDepartureWarning.getLeftLine().setCr(ldwJsonObject.optInt("lcr")); //lcr

                            laneDepartureWarning.getRightLine().setCr(ldwJsonObject.optInt("rcr")); //rcr
                            laneDepartureWarning.setState(ldwJsonObject.optInt("st")); //st


                            //x0, y0 x1, y1
                            laneDepartureWarning.getLeftLine().getPoints()[0].x = ldwJsonObject.optInt("l0x"); //l0x
                            laneDepartureWarning.getLeftLine().getPoints()[0].y = ldwJsonObject.optInt("l0y"); //l0y
                            laneDepartureWarning.getLeftLine().getPoints()[1].x = ldwJsonObject.optInt("l1x"); //l1x
                            laneDepartureWarning.getLeftLine().getPoints()[1].y = ldwJsonObject.optInt("l1y"); //l1y

                            laneDepartureWarning.getRightLine().getPoints()[0].x = ldwJsonObject.optInt("r0x"); //r0x
                            laneDepartureWarning.getRightLine().getPoints()[0].y = ldwJsonObject.optInt("r0y"); //r0y
                            laneDepartureWarning.getRightLine().getPoints()[1].x = ldwJsonObject.optInt("r1x"); //r1x
                            laneDepartureWarning.getRightLine().getPoints()[1].y = ldwJsonObject.optInt("r1y"); //r1y
                            adasData.setLdwResults(laneDepartureWarning);
                            Log.d(TAG, "" + laneDepartureWarning);
                        }

                        if (adasInfoJso.optJSONObject("fcw") != null) {
                            JSONObject fcwJsonObject = adasInfoJso.getJSONObject("fcw");
                            FcwResults fcwResults = new FcwResults();


                            fcwResults.setState(fcwJsonObject.optInt("fcws"));

                            fcwResults.setCount(fcwJsonObject.optInt("fcwn"));


                            // Clamps the car count to the number of "carinfo" entries present,
                            // then raises it to at least 1 so element 0 exists. An "fcwn" of 3
                            // with 2 entries gives 2, and an "fcwn" of 0 or a missing array gives
                            // 1.
                            int fcwn = fcwJsonObject.optInt("fcwn");
                            JSONArray carInfosJa = fcwJsonObject.optJSONArray("carinfo");
                            int carInfoCount = carInfosJa != null ? carInfosJa.length() : 0;
                            if (fcwn > carInfoCount) {
                                fcwn = carInfoCount;
                            }
                            if (fcwn <= 0) {
                                fcwn = 1;
                            }

                            CarInfo[] carInfos = new CarInfo[fcwn];
                            for(int i = 0 ; i < fcwn;i++){
                                carInfos[i] = new CarInfo();
                                BoundingBox bb = new BoundingBox();
                                carInfos[i].setBox(bb);
                            }
                            fcwResults.setCarInfos(carInfos);

                            // Element 0 takes "fcwy"/"fcwh" first; when "carinfo" has entries, the
                            // loop below overwrites them with that entry's own y and height.
                            fcwResults.getCarInfos()[0].getBox().setY(fcwJsonObject.optInt("fcwy"));
                            fcwResults.getCarInfos()[0].getBox().setHeight(fcwJsonObject.optInt("fcwh"));

                            if(carInfosJa != null){
                                for(int i=0; i< fcwn && i < carInfoCount; i++){
                                    JSONObject jso = (JSONObject) carInfosJa.get(i);
                                    fcwResults.getCarInfos()[i].setDistance(jso.optInt("dis"));
                                    fcwResults.getCarInfos()[i].getBox().setX(jso.optInt("x"));
                                    fcwResults.getCarInfos()[i].getBox().setY(jso.optInt("y"));

                                    fcwResults.getCarInfos()[i].getBox().setWidth(jso.optInt("w"));
                                    fcwResults.getCarInfos()[i].getBox().setHeight(jso.optInt("h"));
                                }
                            }
                            adasData.setFcwResults(fcwResults);
                            Log.d(TAG, "" + fcwResults);

                        }

                        Log.d(TAG, adasData + "get Adas info: " + adasInfoJso.toString());
                        AdasManager.getInstance(context.getApplicationContext()).sendResults(adasData);
                    }
                }
            } catch (JSONException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        /**
         * Both a close and an error post MESSAGE_OFFLINE, which resets the camera list and the
         * device version.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i(TAG, "onClose");
            handler.sendEmptyMessage(MESSAGE_OFFLINE);
        }

        @Override
        public void onError(Exception e) {
            Log.i(TAG, "WebSocket onError: " + e);
            handler.sendEmptyMessage(MESSAGE_OFFLINE);
        }

        /**
         * Each binary frame starts with a 4-byte cookie, read under the lock, and a frame whose
         * cookie differs from mSeekCookie belongs to an earlier command and is skipped. The rest,
         * sized from the backing array minus those 4 bytes, is copied out. It is written to the
         * player if it is video and posted as a location if it is GPS, and then the buffer
         * position is restored to just after the cookie.
         */
        @Override
        public void onMessage(final ByteBuffer buffer) {
            if (videoStream) {
                synchronized (lock) {
                    int seekCookie = buffer.getInt();
                    if (seekCookie != mSeekCookie) {
                        Log.d(TAG, "skip this WebSocket Msg mSeekCookie = " + mSeekCookie + " receive seekIndex = " + seekCookie);
                        return;
                    }
                    try {
                        int pos = buffer.position();
                        int arrLen = buffer.array().length - 4;
                        byte[] buf = new byte[arrLen];
                        buffer.get(buf, 0, arrLen);
                        if (mediaPlayer != null) {

                            if (MediaUtils.isVideoData(buf)) {
                                //出现第一次下发为B、I帧
                                if (currentCamera.equals("F") && (seekMode == SEEKBAR_MODE_EXACT || seekMode == 4) && buf[0] != 71) {
                                    Log.w(TAG, "Skip error WebSocket message data: " + buf[0] + " " + buf[3]);
                                } else {
                                    mediaPlayer.writeBuffer(buf);
                                }
                            }
                        }

                        if (MediaUtils.isGpsData(buf)) {
                            GpsPoint gpsPoint = MediaUtils.parseGpsPoint(buf);
                            Message msg2 = handler.obtainMessage(MESSAGE_UPDATE_GPS,  gpsPoint);
                            handler.sendMessage(msg2);
                        }
                        ((Buffer) buffer).position(pos);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            public void run() {
                                togglePlayback();
                            };
                        });
                    }
                }

            } else {
                // Non-stream frames are decoded whole as a bitmap on the decode thread. Any
                // SHOW_PREVIEW message still waiting is removed before a new one is sent, so only
                // the newest bitmap is drawn.
                decodeThread.addTask(new DecodeTask() {
                    public void execute() {
                        try {
                            frameBitmap = BitmapFactory.decodeByteArray(
                                    buffer.array(), 0, buffer.array().length);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                public void run() {
                                    togglePlayback();
                                };
                            });
                        }

                        handler.removeMessages(MESSAGE_SHOW_PREVIEW);
                        handler.sendEmptyMessage(MESSAGE_SHOW_PREVIEW);
                    }

                    public void cancel() {

                    }
                })
                ;
            }

        }

        @Override
        public void onFragment(Framedata frame) {

        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isStartedFullScreenActivity() {
        return mStartedFullScreenActivity;
    }
    /**
     * Shows the spinner, tells the track fragment, and replaces any open socket. Video-stream
     * devices use "webcam_preview_high", hide the still image and start in live mode; others use
     * "webcam_preview" and show frames in previewImage. connect() returns at once, and the outcome
     * arrives in onOpen, onClose or onError.
     */
    public void startPreview() {
        setLoading(true);
        if(quickTrackFragment != null) {
            quickTrackFragment.onPreviewStart();
        }

        mStartedFullScreenActivity = false;
        try {
            if(socketClient != null) {
                socketClient.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String uri;
        if (CameraManager.isVideoStreamDevice()) {
            previewImage.setVisibility(View.GONE);
            offlineImage.setVisibility(View.GONE);
            seekMode = SEEKBAR_MODE_NORMAL;
            uri = "ws://" + CameraManager.ip + ":8129/webcam_preview_high";

        } else {
            previewImage.setVisibility(View.VISIBLE);
            uri = "ws://" + CameraManager.ip + ":8129/webcam_preview";
        }
        Log.i(TAG, "preview uri = " + uri);
        try {
            socketClient = new PreviewSocketClient(new URI(uri), CameraManager.isVideoStreamDevice() );
            socketClient.connect();
        } catch (Exception e) { // URISyntaxException
            e.printStackTrace();
        }
    }

    /**
     * Hides the spinner and closes the socket; for video-stream devices it also closes any local
     * clip and stops the player under the lock. It cancels a pending return-to-live message and
     * clears previewing, so the capture button goes back to starting playback.
     */
    public void stopPreview() {
        setLoading(false);
        if (socketClient != null) {
            socketClient.close();
            socketClient = null;
        }

        if (CameraManager.isVideoStreamDevice()) {
            synchronized (lock) {
                if (mediaPlayer != null) {
                    stopClipRecording();
                    mediaPlayer.stop();
                    mediaPlayer.unregisterCallback(this);
                }
            }
        }

        resetRecordButton();
        previewImage.setVisibility(View.VISIBLE);
        this.previewing = false;
        handler.removeMessages(MESSAGE_NOTIFY_SWITCH);

    }


    public boolean isDisconnectedTipShown() {
        return statusText.getVisibility() == View.VISIBLE && statusText.getText().toString().equals(getResources().getString(R.string.tip_no_connect));
    }


    /**
     * Picks the direction after currentCamera in cameraDirs, wrapping at cameraCount. With dirs
     * [F, B] and a count of 2, F goes to B and B goes to F. If currentCamera is not listed, the
     * search stops at 2 and (2 + 1) % 2 gives index 1, which is B. With a count of 0, or an index
     * past the list, currentCamera is kept. The label update is posted because this also runs from
     * onOpen on the socket thread.
     */
    public void switchCamera() {
        String nextCamera = currentCamera;
        if (cameraCount != 0) {
            //切换下一个视频
            synchronized (lock) {
                int index;
                for (index = 0; index < cameraCount && index < cameraDirs.size(); index++) {
                    if (currentCamera.equals(cameraDirs.get(index))) {
                        break;
                    }
                }
                index = (index + 1) % cameraCount;
                nextCamera = index < cameraDirs.size() ? cameraDirs.get(index) : nextCamera;
            } // synchronized
        }

        String message = "";
        Log.d(TAG, "Switch From Camera " + currentCamera + " to " + nextCamera);
        currentCamera = nextCamera;

        message = "seekmode:" + SEEKBAR_MODE_NORMAL + ",cameraDir:" + currentCamera;
        seekMode = SEEKBAR_MODE_NORMAL;
        setCameraSeekMode(message);

        handler.post(new Runnable() {

            public void run() {
                speedTipText.setVisibility(View.GONE);
                resetRecordButton();
                if (switchCameraText != null) {
                    switchCameraText.setText(cameraNames.get(currentCamera));
                }
            }

        });
    }


    /**
     * The flag check means that repeated calls, from the button and from player event 31, end a
     * capture only once. A capture started from live schedules the return to live after
     * capturePastDuration ms. The file close, button reset and toast are posted to the handler
     * because this can run from a player callback.
     */
    public void finishClipCapture() {
        if (this.clipCaptureActive) {
            clipCaptureActive = false;
            if(pendingPreviewSwitch == PENDING_SWITCH_HIGH){
                // 截取结束后延时切回预览
                handler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_SWITCH, capturePastDuration);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopClipRecording();
                    resetRecordButton();
                    Toast.makeText(context, getContext().getResources().getText(R.string.capture_complete), Toast.LENGTH_SHORT).show();
                    if (fullscreen) {
                        handler.removeMessages(MESSAGE_HIDE_CONTROLBAR);
                        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLBAR, 5000);
                    }
                }
            });
        }
    }

    /**
     * Restores the camera icon on the capture button and shows the fast-forward and rewind buttons
     * again. The null check covers the call from initViews, which happens before those buttons are
     * looked up.
     */
    @SuppressLint("StringFormatInvalid")
    public void resetRecordButton() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        String captureDurationStr = pref.getString("key_capture_time", "10");
        int captureDuration = Integer.parseInt(captureDurationStr);
        //截取完成后，重设按钮状态，视频快放模式，则需要重设回来
        captureButton.setImageResource(R.drawable.ic_videocam_black_24dp);

        if(fastForwardButton != null && rewindButton != null) {
            fastForwardButton.setVisibility(View.VISIBLE);
            rewindButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Holds the view weakly so that delayed messages, such as the 5 s control-bar hide or the 1 s
     * record ticker, do not keep it alive; once the view is collected, its messages are ignored.
     */
    private static final class ViewHandler extends Handler {

        private final WeakReference<CameraView> viewRef;

        public ViewHandler(CameraView view) {
            viewRef = new WeakReference<CameraView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraView view = viewRef.get();
            if (view != null) {
                view.handleMessage(msg);
            }
        }
    }


    /**
     * Video-stream devices get a JSON "get" for "Camera.Recording.Status" through HttpClient.send.
     * CGI devices get an HTTP GET whose reply lines are scanned for
     * "Camera.Recording.Status=<bool>", so "=true" sets recording to true. Devices of neither kind
     * are not queried.
     */
    public void queryRecordingStatus() {
        if (CameraManager.isVideoStreamDevice()) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("action", "get");
                JSONArray list = new JSONArray();
                list.put("Camera.Recording.Status");
                jso.put("list", list);
                Log.i(TAG, "jso.toString() = " + jso.toString());
                HttpClient.getInstance().send(jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(CameraManager.isCgiDevice()) {
            final String uri = "http://" + CameraManager.ip + ":" + CameraManager.port + "/cgi-bin/Config.cgi?action=get&property=Camera.Recording.Status";
            Log.i(TAG, "url = " + uri);
            HttpClient.getInstance().request(uri, new HttpClient.HttpCallback() {
                @Override
                public void onHttpResponse(String result) {
                    Log.i(TAG, "result = " + result);
                    if(result == null){
                        return;
                    }
                    String seg[] = result.split("\n");
                    for (String line : seg) {
                        if(line.startsWith("Camera.Recording.Status")) {
                            try {
                                setRecordingButton(Boolean.parseBoolean(line.split("=")[1]));
                            } catch (Exception e) {
                                Log.i(TAG, "Exception", e);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the change so that recording is written on the handler's thread, whichever thread the
     * HTTP callback runs on.
     */
    public void setRecordingButton(final boolean recording) {
        Log.i(TAG, "setRecordingButton:recording = " + recording);

        handler.post(new Runnable() {
            @Override
            public void run() {
                CameraView.this.recording = recording;
            }
        });
    }

    /**
     * Removes any pending message of the same kind before sending, so quick repeats collapse into
     * one.
     */
    public void setDVRSDcardStatus(boolean sdcardOn) {
        if (sdcardOn) {
            handler.removeMessages(MESSAGE_SDCARD_ON);
            handler.sendEmptyMessage(MESSAGE_SDCARD_ON);
        } else {
            handler.removeMessages(MESSAGE_SDCARD_OFF);
            handler.sendEmptyMessage(MESSAGE_SDCARD_OFF);
        }

    }

    /**
     * Follows the same pattern as queryRecordingStatus, for "Dvr.Sdcard.Status.Mount". A CGI reply
     * line "Dvr.Sdcard.Status.Mount=true" calls setDVRSDcardStatus(true), and any other text after
     * "=" gives false through Boolean.valueOf.
     */
    public void querySdcardStatus() {
        if (CameraManager.isVideoStreamDevice()) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("action", "get");
                JSONArray list = new JSONArray();
                list.put("Dvr.Sdcard.Status.Mount");
                jso.put("list", list);
                Log.i(TAG, "jso.toString() = " + jso.toString());
                HttpClient.getInstance().send(jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (CameraManager.isCgiDevice()) {
            final String uri = "http://" + CameraManager.ip + ":" + CameraManager.port + "/cgi-bin/Config.cgi?action=get&property=Dvr.Sdcard.Status.Mount";
            Log.i(TAG, "url = " + uri);
            HttpClient.getInstance().request(uri, new HttpClient.HttpCallback() {
                @Override
                public void onHttpResponse(String result) {
                    Log.i(TAG, "result = " + result);
                    if(result == null){
                        return;
                    }
                    String[] seg = result.split("\n");
                    for(String line: seg){

                        try {
                            if (line.startsWith("Dvr.Sdcard.Status.Mount")) {
                                String s = line.split("=")[1];
                                setDVRSDcardStatus(Boolean.valueOf(s));
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "Exception", e);
                        }
                    }
                }
            });
        }
    }

    public void setQuickTrackFragment(QuickTrackFragment quickTrackFragment) {
        this.quickTrackFragment = quickTrackFragment;
    }


    /**
     * Brings the bar to the front and shows it, restarting its 5-second auto-hide timer; in
     * full-screen mode the system bars are kept in the full-screen layout.
     */
    public void showControlBar() {

        if (fullscreen) {//全屏显示
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        controlBar.bringToFront();
        this.controlBar.setVisibility(View.VISIBLE);
        handler.removeMessages(MESSAGE_HIDE_CONTROLBAR);
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLBAR, 5000);
    }

    public void hideControlBar() {
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Adds immersive mode on KitKat and later. The cast below requires the view to have been
        // created with an Activity context.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(visibility);
        this.controlBar.setVisibility(GONE);
        handler.removeMessages(MESSAGE_HIDE_CONTROLBAR);
    }


    public void setFullButtonVisible(int visible){
        fullscreenButton.setVisibility(visible);
    }

    /**
     * Switches the view into full-screen layout for good. It removes the bottom margin of the
     * preview, shows the small-screen icon and makes the control bar translucent; afterwards, taps
     * toggle the bar instead of the preview.
     */
    public void setFullscreenMode() {
        fullscreen = true;
        MarginLayoutParams lp = (MarginLayoutParams) previewContainer.getLayoutParams();
        lp.bottomMargin = 0;
        previewContainer.setLayoutParams(lp);
        fullscreenButton.setImageResource(R.drawable.btn_smallscreen);
        this.controlBar.setBackgroundColor(getResources().getColor(R.color.cameraview_controlbar_background_translucent));
    }

    public void showDisconnected() {
        previewStartButton.setVisibility(View.INVISIBLE);
        previewProgress.setVisibility(GONE);
        offlineImage.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        statusText.setText(R.string.tip_no_connect);
        // Resets the camera list under the lock, because the socket thread reads and writes it
        // while parsing messages.
        synchronized (lock) {
            cameraCount = 0;
            currentCamera = "F";
            cameraDirs.clear();
        }
    }

    public void showConnected() {
        statusText.setText(R.string.tip_connected);
        statusText.setVisibility(View.GONE);
        previewStartButton.setVisibility(View.VISIBLE);
        previewProgress.setVisibility(GONE);
        previewImage.setImageResource(R.drawable.bg_connect);
        offlineImage.setVisibility(View.GONE);

    }

    public void showConnecting() {
        previewStartButton.setVisibility(View.INVISIBLE);
        previewProgress.setVisibility(View.VISIBLE);
        previewImage.setImageResource(R.drawable.bg_connect);
        offlineImage.setVisibility(View.GONE);
        statusText.setVisibility(VISIBLE);
        statusText.setText(R.string.tip_connecting);
    }

    /**
     * For devices without a version, the seek-back capture starts recording only here, once the
     * player has restarted on the rewound stream. Live playback is muted.
     */
    @Override
    public void onPlaybackStarted() {
        if (deviceVersion == -1 && clipCaptureActive) {
            startClipRecording();
        }
        if (seekMode == SEEKBAR_MODE_NORMAL) {
            mediaPlayer.mute(true);
        }
    }

    // 播放器事件回调
    @Override
    public void onPlayerEvent(int evt, int arg1, int arg2, Object arg3) {
        // Event 20 carries GPS bytes in arg3, 30 reports a seek time in arg1, and 31 ends a clip
        // capture; other events are ignored.
        switch (evt) {
            case 20:
                if (arg3 != null) {
                    GpsPoint gpsPoint  = MediaUtils.parseGpsPoint((byte[])(arg3));
                    Message msg2 = handler.obtainMessage(MESSAGE_UPDATE_GPS,  gpsPoint);
                    handler.sendMessage(msg2);
                }
                break;
            case 30:
                onSeekTimeChanged(arg1);
                break;
            case 31:
                finishClipCapture();
                break;
            default:
                break;
        }
    }

    /**
     * In full-screen mode, shows the control bar and cancels its auto-hide when the reported time
     * is below the capture length setting, for example 7 against the default 10.
     */
    public void onSeekTimeChanged(int seekTime) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String captureDurationStr = pref.getString("key_capture_time", "10");
        int captureDuration = Integer.parseInt(captureDurationStr);
        if (seekTime < captureDuration) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (fullscreen) {
                        handler.removeMessages(MESSAGE_HIDE_CONTROLBAR);
                        controlBar.setVisibility(VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Posted so that it can be called from any thread. Showing the spinner also resets the
     * player's first-frame flag, so onFirstFrame hides the spinner again for the new stream.
     */
    private void setLoading(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(show){
                    if(mediaPlayer != null){
                        mediaPlayer.resetFirstFrameCome();
                    }
                    previewProgress.setVisibility(View.VISIBLE);
                } else {
                    previewProgress.setVisibility(View.GONE);
                }
            }

        });
    }

    /**
     * Passes each location to the track fragment if one is set; the method returns 0 in every
     * case.
     */
    public int onVideoLocation(GpsPoint gpsPoint) {

        if (quickTrackFragment != null) {
            quickTrackFragment.setVideoLocation(gpsPoint);
        }
        return 0;
    }

    private void onCameraComment(int cmt){
    }

    @Override  // implements PlayerCallback
    public void onStopped() {

    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onSeekComplete() {

    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onFirstFrame() {
        Log.d(TAG, "onFirstFrame: ");
        // Hides the spinner shown by startPreview once the player reports its first frame.
        setLoading(false);
    }

    @Override
    public void onBufferUpdate(boolean isAudio, int size) {

    }

    // 处理 Handler 消息
    private void handleMessage(Message msg) {
        // Runs on the handler's thread; socket and player callbacks reach the UI through here.
        switch (msg.what) {
            case MESSAGE_SHOW_PREVIEW:
                previewImage.setImageBitmap(frameBitmap);
                previewProgress.setVisibility(View.GONE);
                break;
            case MESSAGE_SDCARD_ON:
            case MESSAGE_SDCARD_OFF:
                break;
            case MESSAGE_OFFLINE:
                // Going offline shows the start button if a device is still connected, and the
                // offline image otherwise. It resets the camera list and the device version so the
                // next connection starts fresh.
                if (CameraManager.getConnectedDevice() != null) {
                    previewStartButton.setVisibility(View.VISIBLE);
                    previewImage.setImageResource(R.drawable.bg_connect);
                } else {
                    previewStartButton.setVisibility(INVISIBLE);
                    offlineImage.setVisibility(View.VISIBLE);
                }
                switchCameraText.setVisibility(GONE);
                recordRedPoint.setVisibility(INVISIBLE);
                recordSecondsText.setVisibility(INVISIBLE);
                synchronized (lock) {
                    cameraCount = 0;
                    currentCamera = "F";
                    cameraDirs.clear();
                }
                deviceVersion = -1;
                break;
            case MESSAGE_ONLINE:
                // Sent both by onOpen and by each "cameraNum" entry; the switch label appears only
                // when more than one camera is known.
                previewStartButton.setVisibility(INVISIBLE);
                if(cameraCount > 1) {
                    switchCameraText.setText(cameraNames.get(currentCamera));
                    switchCameraText.setVisibility(VISIBLE);
                }
                break;
            case MESSAGE_HIDE_SEEKBAR:
                // Fades the seek bar out 2 s after a drag ends, if it is still showing.
                if (seekContainer.getVisibility() == VISIBLE) {
                    seekContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
                    seekContainer.setVisibility(INVISIBLE);
                }
                break;
            case MESSAGE_HIDE_SPEED_TIP:
                speedTipText.setVisibility(View.GONE);
                break;
            case MESSAGE_HIDE_CONTROLBAR:
                hideControlBar();
                break;
            case MESSAGE_SEEK_ERROR:
                showSeekError(msg.arg1, msg.arg2);
                break;
            case MESSAGE_NOTIFY_SWITCH:
                // Acts only when a capture started from live is pending: it returns to live mode,
                // tells the user and clears the flag.
                if(pendingPreviewSwitch == PENDING_SWITCH_HIGH){
                    //恢复预览模式
                    seekMode = SEEKBAR_MODE_NORMAL;
                    this.setCameraSeekMode("seekmode:" + seekMode);
                    Toast.makeText(context, context.getString(R.string.seek_switch_preview), Toast.LENGTH_LONG).show();
                    pendingPreviewSwitch = 0;
                }
                break;
            case MESSAGE_CAMERA_COMMENT:
                onCameraComment(msg.arg1);
                break;
            case MESSAGE_UPDATE_GPS:
                onVideoLocation((GpsPoint) msg.obj);
                break;
            case MESSAGE_HIDE_PROGRESS:
                statusText.setVisibility(View.GONE);
                previewStartButton.setVisibility(INVISIBLE);
                break;
            case MESSAGE_RECORDING_CHANGED:
                // Each tick flips the red dot, shows the elapsed count and then increments it, so
                // the first tick shows 0 seconds. It re-posts every 1000 ms until
                // stopClipRecording removes it.
                if (this.recordRedPoint.getVisibility() == VISIBLE) {
                    this.recordRedPoint.setVisibility(INVISIBLE);
                } else {
                    recordRedPoint.setVisibility(VISIBLE);
                }
                this.recordSecondsText.setText(TimeUtil.formatDuration(this.recordedSeconds));
                recordedSeconds ++;
                handler.sendEmptyMessageDelayed(MESSAGE_RECORDING_CHANGED, DateUtils.SECOND_IN_MILLIS);
                break;
            default:
                break;
        }
    }

    /**
     * Handles only modes 1 and 3 with error codes 1, 2 or 3; any other combination returns without
     * change. For a handled error it shows a toast, clears the capture flag and resends the mode:
     * live with the current camera for mode 1, or exact playback at seekpercent 0 for mode 3.
     */
    private void showSeekError(int seekMode, int errorCode) {

        String seekModeDesc = "";
        switch (seekMode) {
            case SEEKBAR_MODE_NORMAL:
                seekModeDesc = context.getString(R.string.seek_switch_preview);
                break;
            case SEEKBAR_MODE_EXACT:
                seekModeDesc = context.getString(R.string.seek_switch_playback);
                break;
            default:
                return;
        }

        resetRecordButton();
        String errorMessage = "";
        switch (errorCode) {
            case 1:
                errorMessage = context.getString(R.string.seek_error_nostorage);
                break;
            case 2:
                errorMessage = context.getString(R.string.seek_error_seek);
                break;
            case 3:
                errorMessage = context.getString(R.string.seek_error_playback);
                break;
            default:
                return;
        }

        //只有在当前播放时才切换状态
        if (mediaPlayer != null) {
            this.seekMode = seekMode;
        }

        Toast.makeText(context, errorMessage + "! " + seekModeDesc, Toast.LENGTH_LONG).show();
        speedTipText.setVisibility(View.GONE);

        String message = "";

        clipCaptureActive = false;
        if (seekMode == SEEKBAR_MODE_NORMAL) {
            message = "seekmode:" + SEEKBAR_MODE_NORMAL + ",cameraDir:" + currentCamera;
            this.seekMode = SEEKBAR_MODE_NORMAL;
        } else {

            this.seekMode = SEEKBAR_MODE_EXACT;
            message = "seekmode:" + SEEKBAR_MODE_EXACT + ", seekpercent:" + 0;
        }

        setCameraSeekMode(message);

    }


    // response to touch on preview container view
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Tells a tap from a drag on the preview. A horizontal move past 10 dp turns the gesture
        // into a seek that maps drag distance to a percent of the seekbar width: with a width of
        // 1000 px, a start of 100 and a drag of -250 px, the result is 100 + (-25) = 75. Releasing
        // a tap toggles playback. Releasing a seek with an open socket sends live mode at 100, and
        // exact playback at that percent otherwise.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartPoint.x = x;
                touchStartPoint.y = y; //忽略y轴偏移

                seekStartProgress = seekBar.getProgress();
                touchMode = MODE.NUL;
                // Keeps parent views from taking the horizontal drag; released again on up or
                // cancel.
                requestDisallowInterceptTouchEvent(true); //not let viewpage tab interupt
                break;
            case MotionEvent.ACTION_MOVE:
                int offsetX = x - touchStartPoint.x;
                if (touchMode == MODE.NUL) {
                    if (CameraManager.getConnectedDevice() == null) {
                        break;
                    }
                    if(Math.abs(offsetX) > dpToPx(10)) {
                        /**
                         * 手指移动, TODO 拖动时，前后一定的缓冲
                         */
                        handler.removeMessages(MESSAGE_HIDE_SEEKBAR);
                        touchStartPoint.x = x;
                        touchStartPoint.y = y;
                        touchMode = MODE.SEEK;
                        if (seekContainer.getVisibility() == INVISIBLE) {
                            seekContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
                            seekContainer.setBackgroundColor(getResources().getColor(R.color.cameraview_controlbar_background_translucent));
                            seekContainer.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (Math.abs(offsetX) > 0) {
                        if (touchMode == MODE.SEEK) {
                            // Clamping moves the anchor to the current finger position, so
                            // reversing the drag at an end responds at once instead of first
                            // covering the overshoot.
                            int progress = seekStartProgress + (int)(offsetX * 1.0f / seekBar.getWidth() * 100);

                            if (progress > seekBar.getMax()) {
                                progress = seekBar.getMax();
                                touchStartPoint.x = x;
                                touchStartPoint.y = y;
                                seekStartProgress = progress;
                            } else if (progress < 0) {
                                progress = 0;
                                touchStartPoint.x = x;
                                touchStartPoint.y = y;
                                seekStartProgress = progress;
                            }

                            seekBar.setProgress(progress);

                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                requestDisallowInterceptTouchEvent(false);
                handler.removeMessages(MESSAGE_HIDE_SEEKBAR);
                // The seek bar hides 2 s after release, through MESSAGE_HIDE_SEEKBAR.
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_SEEKBAR, 2000);

                if (touchMode == MODE.NUL) {
                    togglePlayback();
                } else if (socketClient != null && socketClient.isOpen()) {

                    int percent = seekBar.getProgress();
                    try {

                        String msg = "";
                        // A seek to 100 means live again; any lower value resets the speed cycles
                        // and asks for exact playback at that percent.
                        if (percent == 100) {
                            seekMode = SEEKBAR_MODE_NORMAL;
                            msg = "seekmode:" + seekMode;
                            speedTipText.setVisibility(View.GONE);
                        } else {
                            // 切换到完整指令模式 1:预览; 2:加减速; 3:回放
                            rewindSpeedIndex = 0;
                            fastForwardSpeedIndex = 0;
                            speedTipText.setText("X" + FAST_FORWARD_SPEEDS[0]);
                            speedTipText.setVisibility(View.GONE);

                            seekMode = SEEKBAR_MODE_EXACT;
                            msg = "seekmode:" + seekMode + ", seekpercent:" + percent;
                        }

                        resetRecordButton();
                        setCameraSeekMode(msg);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }


    /**
     * Converts density-independent pixels to pixels, adding 0.5 before truncating: density 3.0
     * turns 10 dp into 30.5, truncated to 30, and density 1.5 gives 15.
     */
    private int dpToPx(float dp) {
        float f = getResources().getDisplayMetrics().density;
        return (int)(dp * f + 0.5f);
    }

}
