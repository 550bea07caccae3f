/*
 * Keeps one WebSocket control link to a DVR on the LAN and fans its messages out to registered
 * listeners. connect replaces any earlier socket. send passes JSON text through only while the
 * socket is open. Each incoming text is parsed in dispatch, and every known top-level key is
 * turned into typed calls on each listener. Socket events and message calls arrive on the
 * WebSocket library's thread, not the UI thread. The connect, disconnect, send and isConnected
 * methods lock on this object, so connecting and sending do not interleave.
 */
package com.car.control;

import android.util.Log;

import com.car.control.browser.FileItem;
import com.car.control.dvr.BondUser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The control link to the DVR connected on the LAN: a WebSocket at ws://ip:8129/control. Commands go out as
 * JSON text ({@code {"f":"get","what":[..]}}, {@code {"f":"set",..}}, {@code {"action":..}}); the DVR's JSON
 * messages come back keyed by what they hold and reach the listeners (on the socket's thread).
 */
public class DeviceClient {
    private static final String TAG = "DeviceClient";
    /**
     * Created eagerly, so every caller shares one socket and one listener list.
     */
    private static final DeviceClient instance = new DeviceClient();

    /** What the DVR tells; every method has an empty default. */
    public interface Listener {
        default void onOpen(ServerHandshake handshake) {}
        default void onClose(int code, String reason, boolean remote) {}
        default void onError(Exception ex) {}
        default void onKeyPressed(int keyCode) {}
        default void onSoftwareVersion(int cloudId, String version) {}
        default void onBluetoothState(boolean onLine) {}
        default void onFaceRec(JSONObject faceRec) {}
        default void onUserList(String cloudName, int cloudId, ArrayList<BondUser> users) {}
        default void onRecordStatus(boolean isRecording, int mode, int recordingSeconds) {}
        default void onDeviceInfo(String imei, String iccid, String deviceSn, boolean simReady, int rssi,
                boolean simLockOk, boolean dataConnected, int networkType, long reserved,
                boolean qrcodeStatus, String errorMsg, String deviceId) {}
        default void onGpsInfo(boolean enable, int enableBySatellite, long satelliteSite, String satelliteInfo) {}
        default void onException(String exception) {}
        default void onPortList(String port, JSONArray arr) {}
        default void onExceptionInfo(String exception, boolean colored) {}
        default void onNetworkType(String network) {}
        default void onCpuInfo(double systemLoad, double systemTemperature, int coreCount, int frequency,
                boolean batteryIsFull, boolean accState) {}
        default void onSensorData(int type, float x, float y, float z, boolean ok) {}
        default void onJt808Config(JSONObject config) {}
        default void onVideoFormat(int width, int height, int frameRate) {}
        default void onResult(int code, String message) {}
        default void onStorageInfo(long total, long used, long free) {}
        default void onUpdate(String info) {}
        default void onSetting(String key, String value) {}
        default void onFileList(String path, String type, List<FileItem> files) {}
        default void onEdogState(boolean enabled) {}
        default void onProgress(int type, int current, int total) {}
        default void onSettingResult(String key, boolean success) {}
        default void onAdasState(boolean enabled) {}
        default void onSyncMessage(String message) {}
        default void onSdCardState(boolean mounted) {}
        default void onVolume(int volume) {}
        default void onVoicePromptState(boolean enabled) {}
        default void onBrightness(int brightness) {}
        default void onParkingState(boolean parking) {}
        default void onWakeUpSensitivity(int level) {}
        default void onMobileDataState(boolean enabled) {}
        default void onSleepSensitivity(int level) {}
        default void onMicState(boolean enabled) {}
        default void onCollisionSensitivity(int level) {}
        default void onAutoSleepState(boolean enabled) {}
        default void onRecordQuality(int quality) {}
        default void onRecordDuration(int duration) {}
        default void onParkingMode(int mode) {}
        default void onScreenTimeout(int timeout) {}
        default void onFormatFinished() {}
        default void onBatteryLevel(int level) {}
        default void onSatelliteCount(int count) {}
        default void onTemperature(int temperature) {}
    }

    /**
     * Copy-on-write lets the socket thread loop over listeners while other threads add or remove
     * them, without locking and without ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private WebSocketClient socket;

    public static DeviceClient getInstance() {
        return instance;
    }

    public void addListener(Listener l) {
        // Adding the same listener twice is ignored, so it is not called twice per message.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    /**
     * Any earlier socket is closed first, so at most one socket is held. WebSocketClient.connect
     * does not block; success or failure arrives later through onOpen, onError or onClose. A
     * malformed ip that breaks URI parsing is only logged, and socket is then left null.
     */
    public synchronized void connect(String ip) {
        disconnect();
        try {
            // The anonymous client forwards its events to the shared listeners and hands text
            // messages to dispatch.
            socket = new WebSocketClient(new URI("ws://" + ip + ":8129/control")) {
                @Override
                public void onOpen(ServerHandshake h) {
                    for (Listener l : listeners) l.onOpen(h);
                }

                @Override
                public void onMessage(String message) {
                    dispatch(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    for (Listener l : listeners) l.onClose(code, reason, remote);
                }

                @Override
                public void onError(Exception ex) {
                    for (Listener l : listeners) l.onError(ex);
                }
            };
            socket.connect();
        } catch (Exception e) {
            Log.w(TAG, "connect " + ip, e);
        }
    }

    /**
     * close starts the closing handshake; the old socket's onClose can still reach the shared
     * listeners after this returns.
     */
    public synchronized void disconnect() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public synchronized void send(String json) {
        // Nothing is queued: a message sent before onOpen, or after the link drops, is logged and
        // lost.
        if (isConnected()) {
            socket.send(json);
        } else {
            Log.d(TAG, "not connected, dropped " + json);
        }
    }

    /**
     * The keys are checked one after another, so one message can cause several callbacks, always
     * in this order. Text that is not a JSON object is logged and dropped. Missing fields take the
     * opt defaults: 0, false, "", or NaN for doubles.
     */
    private void dispatch(String message) {
        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (Exception e) {
            Log.w(TAG, "bad message " + message);
            return;
        }
        JSONObject o;
        // load and temp become NaN when absent, because optDouble defaults to NaN.
        if ((o = json.optJSONObject("cpuinfo")) != null) {
            for (Listener l : listeners) l.onCpuInfo(o.optDouble("load"), o.optDouble("temp"), o.optInt("cores"),
                    o.optInt("freq"), o.optBoolean("full"), o.optBoolean("acc"));
        }
        if ((o = json.optJSONObject("sensor")) != null) {
            // A missing axis becomes NaN after the float cast, not 0.
            for (Listener l : listeners) l.onSensorData(o.optInt("type"), (float) o.optDouble("x"),
                    (float) o.optDouble("y"), (float) o.optDouble("z"), o.optBoolean("ok"));
        }
        // has is used rather than optJSONObject because the value is a bare number. A key of 0
        // still dispatches; a non-numeric value gives 0.
        if (json.has("key")) {
            for (Listener l : listeners) l.onKeyPressed(json.optInt("key"));
        }
        if ((o = json.optJSONObject("version")) != null) {
            for (Listener l : listeners) l.onSoftwareVersion(o.optInt("cloudid"), o.optString("version"));
        }
        // A present but non-boolean value gives false.
        if (json.has("bluetooth")) {
            for (Listener l : listeners) l.onBluetoothState(json.optBoolean("bluetooth"));
        }
        if ((o = json.optJSONObject("facerec")) != null) {
            for (Listener l : listeners) l.onFaceRec(o);
        }
        if ((o = json.optJSONObject("record")) != null) {
            // The record object's "num" is passed as mode and "time" as the recorded seconds.
            for (Listener l : listeners) l.onRecordStatus(o.optBoolean("start"), o.optInt("num"), o.optInt("time"));
        }
        if ((o = json.optJSONObject("mobile")) != null) {
            for (Listener l : listeners) l.onDeviceInfo(o.optString("imei"), o.optString("iccid"), o.optString("sn"),
                    o.optBoolean("ready"), o.optInt("rssi"), o.optBoolean("simlock"), o.optBoolean("connected"),
                    o.optInt("type"), o.optLong("usage"), o.optBoolean("qrcode"), o.optString("error"),
                    o.optString("deviceid"));
        }
        if ((o = json.optJSONObject("gps")) != null) {
            for (Listener l : listeners) l.onGpsInfo(o.optBoolean("enable"), o.optInt("bysatellite"),
                    o.optLong("satellites"), o.optString("nmea"));
        }
        if ((o = json.optJSONObject("jt808")) != null) {
            for (Listener l : listeners) l.onJt808Config(o);
        }
        if ((o = json.optJSONObject("videoformat")) != null) {
            for (Listener l : listeners) l.onVideoFormat(o.optInt("width"), o.optInt("height"), o.optInt("fps"));
        }
        // Each listener gets the mount state first, then the sizes.
        if ((o = json.optJSONObject("sdcard")) != null) {
            for (Listener l : listeners) {
                l.onSdCardState(o.optBoolean("mounted"));
                // Used space is worked out as total minus left: total 32000 and left 12000 give
                // used 20000 and free 12000.
                l.onStorageInfo(o.optLong("total"), o.optLong("total") - o.optLong("left"), o.optLong("left"));
            }
        }
        if ((o = json.optJSONObject("update")) != null) {
            // The whole update object goes on as JSON text for the listener to parse.
            for (Listener l : listeners) l.onUpdate(o.toString());
        }
        // The bond list is built once and the same list object reaches every listener.
        JSONArray list = json.optJSONArray("bondlist");
        if (list != null) {
            ArrayList<BondUser> users = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                BondUser user = new BondUser(item.optString("uname"), item.optString("uid"));
                user.headUrl = item.optString("img");
                users.add(user);
            }
            // The device id and cloud id come from the top level of the message, not from the list
            // entries.
            for (Listener l : listeners) l.onUserList(json.optString("deviceid"), json.optInt("cloudid"), users);
        }
    }
}
