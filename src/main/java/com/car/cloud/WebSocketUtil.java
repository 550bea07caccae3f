/*
 * Keeps one WebSocket link between this app and the cloud server, acting either as a device or as
 * a user, and turns server traffic into callbacks and replies. Public request methods build a JSON
 * body and pass it to sendWsRequest. sendWsRequest stores the caller's ReplyHandler under a new
 * cookie and queues the text "type:cookie{json}" to the work thread, where doSendData writes it.
 * Incoming text and binary frames from SocketClient become a JSON head plus an optional payload
 * for dispatchMessage. dispatchMessage first tries to match a pending reply by cookie or relayid,
 * otherwise routes on the "f" field, and results reach the UI through dispatchReply on mainHandler
 * or through the CallbackProxy listener. init must run before getInstance or getConnState are
 * useful. An idle link sends a "k" heartbeat, and if no "k" comes back the socket is closed, which
 * also fails every pending reply.
 */
package com.car.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.common.util.StreamSaver;
import com.car.common.map.MapCache;
import com.car.control.browser.BrowserItem;
import com.car.control.browser.FileListing;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.MessageManager;
import com.car.control.dvr.BondUser;
import com.car.control.dvr.CameraManager;
import com.car.control.dvr.CameraPreviewView;
import com.media.tool.GpsPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocketUtil use to management websocket and implement they logic.
 */
public class WebSocketUtil {

    private static final String TAG = "Car_WebSocketUtil";
    /**
     * Default idle interval before a heartbeat "k" is sent. A successful login replaces it with
     * the server's keepAlive value, which is used directly as milliseconds.
     */
    private static final long HEARTBEAT_TIMEOUT = 60000L;// default 60 s
    /**
     * How long the work thread waits for the "k" answer after a heartbeat before closing the
     * socket.
     */
    private static final long KEEPALIVE_TIMEOUT = 10000L;// 10 s

    // WebSocket reply code
    public static final int OK = 100;

    // WebSocket events
    private static final int EVENT_OPEN = 1000;
    /**
     * Event codes for WorkHandler; each is handled on the work thread in the order it was queued.
     */
    private static final int EVENT_CLOSE = 1003;
    private static final int EVENT_SEND_TEXT = 1002;
    private static final int EVENT_SEND_DATA = 1001;
    /**
     * Posted with a delay by resetHeartbeat; when it fires the work thread sends "k" and arms
     * EVENT_KEEPALIVE_WAIT.
     */
    private static final int EVENT_HEARTBEAT_WAIT = 1010;
    /**
     * Cancelled when a "k" message arrives in dispatchMessage; if it fires first, the socket is
     * closed.
     */
    private static final int EVENT_KEEPALIVE_WAIT = 1022;

    // WebSocket connection state.
    private static final int STATE_CONN_INIT = 0;
    /**
     * Set in SocketClient.onOpen. Only handleUserLogin moves to STATE_CONN_DONE, and only for ret
     * 0; closeWebSocket returns to STATE_CONN_INIT.
     */
    private static final int STATE_CONN_CONNECTING = 1;
    private static final int STATE_CONN_DONE = 2;

    // Role of this client.
    private static final int ROLE_DEVICE = 1;
    /**
     * Only this role initialises MapCache and may use the GPS-history, GPS-delete and
     * account-delete requests; those methods return early for other roles.
     */
    private static final int ROLE_USER = 2;

    /**
     * Assigned by the constructor and again by init, so a second init replaces the object,
     * together with its own new work thread.
     */
    private static WebSocketUtil instance;

    /**
     * User role.
     */
    private int userRole;
    /**
     * Callback listener for User or Device.
     */
    private CallbackProxy listener;
    /**
     * Main looper handler
     */
    private Handler mainHandler;
    /**
     * Work thread.
     */
    private HandlerThread workThread;
    /**
     * Handler of workThread; opening, closing, every socket write and the heartbeat timers go
     * through it, and postWork runs downloads on it too.
     */
    private Handler workHandler;

    /**
     * The current client, or null when closed. SocketClient callbacks compare themselves with this
     * field, so events from a replaced client are ignored.
     */
    private SocketClient socketClient;
    private Context appContext;
    /**
     * Delay used by resetHeartbeat; 60000 ms until a login reply supplies keepAlive.
     */
    private long heartbeatTimeout = HEARTBEAT_TIMEOUT;
    /**
     * Read from any thread through getConnState; written on the socket and work threads.
     */
    private int connState = STATE_CONN_INIT;
    /**
     * Native method; sendUserLogin sends its result for the uid as the "h" field.
     */
    public native String nativeGetHash(String guid);
    /**
     * File listings of the remote device. "filelist" relay messages append to them and
     * refreshRemoteVideos clears them, so several messages build one listing.
     */
    private List<BrowserItem> lockList = new ArrayList<>();
    private List<BrowserItem> loopList = new ArrayList<>();
    private List<BrowserItem> captureList = new ArrayList<>();

    static {
        // A load failure is only logged, so the class still initialises; nativeGetHash needs the
        // library loaded when it is called.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("MediaToolJNI");
        } catch (Throwable e) {
            Log.e(TAG, "Can't load MediaToolJNI library:" + e.toString());
        }
    }

    /**
     * Instance the WebSocketUtil with special context and role.
     *
     * @param context of application.
     * @param role    of user role.
     */
    private WebSocketUtil(Context context, int role) {
        // instance points at this object while construction is still running; init then assigns
        // the same object again.
        instance = this;
        appContext = context.getApplicationContext();
        userRole = role;
        // getLooper waits until the started thread has prepared its looper, so workHandler is
        // bound to the work thread before the constructor returns.
        workThread = new HandlerThread("websocket work");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper());
        socketClient = null;
        if (role == ROLE_USER) {
            // Only users cache map and GPS data; the capacity argument is 20 * 1024 * 1024 =
            // 20971520, and fetchGpsDataRemote reads and writes this cache.
            MapCache.init(appContext, 20 * 1024 * 1024);
        }
        // new Handler() binds to the looper of the thread calling init, so that thread must have
        // one; replies and callbacks run there.
        mainHandler = new Handler();
        // Callbacks to listeners go through this proxy, which is built on mainHandler.
        listener = new CallbackProxy(mainHandler);
    }

    /**
     * Initlize the webSocket.
     *
     * @param context of application.
     * @param role    of user role.
     */
    public static void init(Context context, int role) {
        // Each call builds a new object and a new work thread; an older object's socket and thread
        // are left to it.
        instance = new WebSocketUtil(context, role);
    }

    /**
     * Get the instance of the WebSocketUtil. If not initlized, get null.
     *
     * @return be inited.
     */
    public static WebSocketUtil getInstance() {
        // Null until init has run.
        return instance;
    }

    /**
     * Check the connect state. STATE_CONN_INIT means not connected.
     * STATE_CONN_CONNECTING means socket opened but not logged in.
     * STATE_CONN_DONE means logged in.
     *
     * @return connect state.
     */
    public static int getConnState() {
        // Dereferences instance, so calling this before init throws NullPointerException.
        return instance.connState;
    }

    /**
     * Request the work thread to open the socket.
     *
     * @param url the url of websocket host.
     */
    public void openWebSocket(String url) {
        // Only queues the request; openSocket connects later on the work thread, so this returns
        // at once.
        Message msg = workHandler.obtainMessage(EVENT_OPEN, url);
        workHandler.sendMessage(msg);
    }

    /**
     * Open the socket.
     *
     * @param url the url of websocket host.
     */
    private void openSocket(String url) {
        try {
            // A second open while a client exists is ignored; closeWebSocket must clear
            // socketClient before a new connection can start.
            if (socketClient == null) {
                Log.i(TAG, "doOpenWebSocket:server = " + url);
                socketClient = new SocketClient(new URI(url));
                // WebSocketClient.connect does not block; success or failure arrives later through
                // onOpen, onError or onClose.
                socketClient.connect();
            } else {
                Log.w(TAG, "OpenWebSocket ignored as exists:" + socketClient);
            }
        } catch (Exception e) {
            Log.w(TAG, "doOpenWebSocket: ", e);
            // A bad URI or a failing connect goes through closeWebSocket, which fails pending
            // replies and resets the state.
            closeWebSocket(e);
        }
    }

    /**
     * Reply handler for a relay request; it removes the paired relay reply handler on failure.
     */
    private final class RelayReplyHandler extends ReplyHandler {
        /**
         * relayId is the cookie of the relay request itself; sendWsRequest registers the caller's
         * handler under relayId + 1, the next counter value.
         */
        private long relayId;
        private ReplyHandler callback;

        public RelayReplyHandler(long relayid, ReplyHandler cb) {
            relayId = relayid;
            callback = cb;
        }

        @Override
        public void onReply(int code, JSONObject json, byte[] data) {
            // Receives the server's answer to the "relay:cookie" send. A null json (socket closed)
            // or a ret other than 0 means the relay did not go through, so the caller is told now
            // and its handler at relayId + 1 is dropped; on success nothing happens and the caller
            // waits for the peer's answer tagged with relayid.
            if (json == null || json.optInt("ret", -1) != 0) {
                dispatchReply(callback, code, json, data);
                removeReplyById(relayId + 1);
            }
        }
    }

    /**
     * Create a reply handler of ReplyHandler interface.
     */
    public static abstract class ReplyHandler {
        /**
         * code is OK (100) for a final reply or 0..99 as progress of a fragmented binary reply;
         * json is null when the socket closed first; data is the payload after the JSON head, if
         * any.
         */
        public abstract void onReply(int code, JSONObject json, byte[] data);
    }

    /**
     * Parse the null-terminated json head of binary data.
     *
     * @param data message to be parsed
     */
    private JSONObject parseHead(ByteBuffer data) {
        // Reads bytes from position 0 up to the first zero byte, one char per byte. The buffer is
        // left just after the zero, where handleBinary copies the payload from. Example: the 9
        // bytes of {"f":"x"}, then 0, 1, 2 give the head {"f":"x"}, position 10 and payload [1,
        // 2]. Returns null if no zero is found or the head is not JSON.
        JSONObject json;
        data.position(0);
        StringBuffer sb = new StringBuffer();
        // Starts non-zero so an empty buffer counts as not null-terminated.
        char c = 1;
        while (data.hasRemaining()) {
            // A byte cast to char is sign-extended, so bytes above 0x7F become chars
            // U+FF80..U+FFFF; the head is not decoded as UTF-8.
            c = (char) data.get();
            if (c == 0) {
                break;
            }
            sb.append(c);
        }
        if (c != 0) {
            Log.i(TAG, "parseBinaryJson no null-terminted");
            return null;
        }
        String head = sb.toString();
        Log.i(TAG, "doParseBinary:head = " + head);
        try {
            json = new JSONObject(head);
        } catch (JSONException e) {
            Log.w(TAG, "doParseBinary err:" + e.toString());
            Log.w(TAG, "Not json, unknown head:" + head);
            json = null;
        }
        return json;// 返回 json 数据
    }

    /**
     * Dispatch the message from binary
     *
     * @param json from binary stream.
     * @param buf  bytes from binary.
     * @param cont of message.
     */
    private void dispatchMessage(JSONObject json, byte[] buf, int cont) {
        // cont is OK for a complete message or 0..99 for an unfinished fragmented one. Replies to
        // our own requests are taken first; only complete messages reach the routing on "f", and a
        // missing "f" raises JSONException, which is only logged.
        String f;
        try {
            if (tryDispatchReply(json, buf, cont)) {
                return;//如果是数据返回包回调， 直接返回不做后面的判断
            }
            // Progress of a message that no pending request claims is dropped here.
            if (cont != OK) {
                return;
            }

            f = json.getString("f");
            if (f.equals("cmd")) {
                handleCmd(json);
            } else if (f.equals("relay")) {//relay包
                handleRelay(json);
            } else if (f.equals("devicelogin")) {
                handleDeviceLogin(json);
            } else if (f.equals("userlogin")) {
                handleUserLogin(json);
            } else if (f.equals("k")) {//心跳 收到k回复
                // Any "k" shows the link is alive: the next heartbeat is rescheduled and the
                // keepalive timeout cancelled.
                resetHeartbeat();
                workHandler.removeMessages(EVENT_KEEPALIVE_WAIT);
            } else if (f.equals("bondlist")) {
                handleBondList(json);
            } else if (f.equals("msglist")) {
                handleMsgList(json);
            } else if (f.equals("ackbond")) {
                //无实际处理
            } else if (f.equals("removebond")) {
                //无实际处理
            } else if (f.equals("gpshis")) {
                // getInt throws when "ret" is missing, so no callback is made for such a message.
                int ret = json.getInt("ret");
                String day = json.optString("day");
                listener.onGpsHistory(day, ret);
            } else if (f.equals("curgps")) {
                GpsPoint g = new GpsPoint();
                String sn = json.getString("sn");
                g.time = json.getInt("tm");
                int lat = json.getInt("lat");
                int lon = json.getInt("lon");
                // Points whose lat is -6000 or 0, or whose lon is -6500 or 0, are dropped without
                // a callback.
                if (lat == -6000 || lon == -6500 || lat == 0 || lon == 0) {
                    //invalid for wgs, discard it.
                    return;
                }
                // lat and lon arrive as integer millionths of a degree; 31230416 becomes
                // 31.230416.
                g.latitude = lat * 1.0 / 1000000;
                g.longitude = lon * 1.0 / 1000000;
                int ex = json.getInt("ex");
                // ex packs altitude, speed and vertical speed. With both top bits set, altitude is
                // the signed top 16 bits; otherwise the top two bits give the format and altitude
                // is the signed 14 bits below them (bits 16..29). In both cases speed is bits
                // 7..15 and vertical speed bits 0..6.
                if ((ex & 0xc0000000) == 0xc0000000) {
                    g.format = GpsPoint.FORMAT_EXTENDED;
                    g.altitude = ex >> 16;
                    g.speed = ((ex & 0xffff) >>> 7);
                    g.verticalSpeed = ex & 0x7f;
                } else {
                    // Example: ex = 0x00640A05 gives format 0, altitude 0x64 = 100, speed 0x0A05
                    // >>> 7 = 20 and vertical speed 5.
                    g.format = ex >>> 30;
                    g.altitude = (ex << 2 & 0xffffffc0) >> 18;
                    g.speed = ((ex & 0xffff) >>> 7);
                    g.verticalSpeed = ex & 0x7f;
                }
                Log.i(TAG, "GPSData = " + g);
                listener.onCurrentGps(sn, g);
            } else {
                Log.w(TAG, "recv unknown messsage:" + f);
            }
        } catch (JSONException e) {
            Log.w(TAG, "doParseMessage:" + e.toString());
        }
    }

    /**
     * Handle the binary message
     *
     * @param data from binary.
     */
    private void handleBinary(ByteBuffer data) {
        // Splits a binary message into its JSON head and the bytes after the terminating zero,
        // then dispatches it as complete. A message without a valid head is dropped.
        Log.i(TAG, "doParseBinary:length = " + data.array().length);
        JSONObject json = parseHead(data);
        if (json == null) {
            return;
        }
        byte[] buf = null;
        // parseHead left the position after the zero, so remaining() is exactly the payload
        // length; no payload gives a zero-length array.
        if (data != null) {
            buf = new byte[data.remaining()];
            data.get(buf);
        }
        dispatchMessage(json, buf, OK);
    }

    /**
     * Close web socket immediately.
     */
    public void requestClose() {
        // Closing runs on the work thread after any sends already queued.
        workHandler.sendEmptyMessage(EVENT_CLOSE);
    }


    /**
     * Big deal management work thread, response websocket events.
     */
    final class WorkHandler extends Handler {

        WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Events run one at a time in queue order on the work thread.
            switch (msg.what) {
                case EVENT_OPEN:
                    String url = (String) msg.obj;
                    openSocket(url);
                    break;
                case EVENT_CLOSE:
                    closeWebSocket(null);
                    break;
                case EVENT_SEND_TEXT:
                    String text = (String) msg.obj;
                    // Texts from sendWsRequest arrive here already formatted as type:cookie{json}.
                    doSendData(text, null);
                    break;
                case EVENT_SEND_DATA:
                    byte[] bytes = (byte[]) msg.obj;
                    doSendData(null, bytes);
                    break;
                case EVENT_HEARTBEAT_WAIT:
                    // A heartbeat is the bare text "k". The keepalive timer is armed only if it
                    // was written, and doSendData has already scheduled the next heartbeat.
                    if (doSendData("k", null)) {//发送心跳 k
                        workHandler.removeMessages(EVENT_KEEPALIVE_WAIT);
                        workHandler.sendEmptyMessageDelayed(EVENT_KEEPALIVE_WAIT, KEEPALIVE_TIMEOUT);
                    }
                    break;
                case EVENT_KEEPALIVE_WAIT:
                    // No "k" came back within KEEPALIVE_TIMEOUT.
                    Log.d(TAG, "Get keepalive response timeout, close ws now!");
                    closeWebSocket(null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Socket client; callbacks from a client other than the current one close it.
     **/
    class SocketClient extends WebSocketClient {

        /**
         * Collects the frames of a fragmented message until the final frame; any complete message,
         * close or error resets it.
         */
        private PendingFrame pendingFrame;

        /**
         * Implements this constructor to construct a socket client object.
         *
         * @param serverUri the server URI to connect to
         */
        public SocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            Log.i(TAG, "onOpen:this = " + this);
            // Events from a client that is no longer socketClient close that client and are
            // otherwise ignored.
            if (this != socketClient) {
                close();
                return;
            }
            pendingFrame = null;
            // Open but not logged in; only a successful userlogin reply moves on to
            // STATE_CONN_DONE.
            connState = STATE_CONN_CONNECTING;
            listener.onConnectionState(connState);
        }

        @Override
        public void onMessage(String message) {
            Log.i(TAG, "onMessage : message = " + message + ", this = " + this);
            if (this != socketClient) {
                close();
                return;
            }
            pendingFrame = null;
            JSONObject json;
            try {
                // Text frames must be whole JSON objects; anything else is logged and dropped.
                json = new JSONObject(message);
            } catch (JSONException e) {
                Log.w(TAG, "onMessage bad json: message = " + message);
                return;
            }
            dispatchMessage(json, null, OK);
        }

        @Override
        public void onClose(int code, String reason, boolean b) {
            Log.i(TAG, "onClose code=" + code + ",reason=" + reason + ",remote=" + b + ", this = " + this);
            // A stale client's close is ignored so that it does not tear down the current socket.
            if (this != socketClient) {
                return;
            }
            pendingFrame = null;
            // Fails pending replies, resets the state and tells listeners.
            closeWebSocket(null);
        }

        @Override
        public void onError(Exception ex) {
            Log.w(TAG, "onError : this = " + this, ex);
            if (this != socketClient) {
                close();
                return;
            }
            pendingFrame = null;

            closeWebSocket(null);
        }

        @Override
        public void onMessage(ByteBuffer data) {
            Log.i(TAG, "onMessage : this = " + this);
            if (this != socketClient) {
                close();
                return;
            }
            pendingFrame = null;
            Log.i(TAG, "onMessage bytes");
            handleBinary(data);
        }

        @Override
        public void onFragment(Framedata frame) {
            // Frames of a fragmented message accumulate in pendingFrame: the first frame fixes the
            // opcode, later frames are appended and the final frame dispatches the whole payload.
            // While a binary message is still arriving, its head is parsed from the bytes so far
            // and progress goes to the reply handler.
            Log.i(TAG, "onFragment : this = " + this);
            if (this != socketClient) {
                close();
                return;
            }
            Framedata.Opcode type = frame.getOpcode();
            Log.i(TAG, "onFragment, fin=" + frame.isFin() + ",opcode=" + type);
            if (type == Framedata.Opcode.CONTINUOUS ||
                    type == Framedata.Opcode.BINARY ||
                    type == Framedata.Opcode.TEXT) {
                if (pendingFrame == null) {
                    pendingFrame = new PendingFrame(frame, type);
                } else {
                    try {
                        pendingFrame.frame.append(frame);
                    } catch (Exception e) {
                        Log.e(TAG, "append(frame) error", e);
                    }
                }
                if (frame.isFin()) {
                    if (pendingFrame.opcode == Framedata.Opcode.BINARY) {
                        handleBinary(pendingFrame.frame.getPayloadData());
                    } else if (pendingFrame.opcode == Framedata.Opcode.TEXT) {
                        // new String(byte[]) uses the platform default charset, UTF-8 on Android;
                        // the text then takes the normal onMessage path, including the
                        // stale-client check.
                        onMessage(new String(pendingFrame.frame.getPayloadData().array()));
                    } else {
                        Log.e(TAG, "mPendingFrame.msgType=" + pendingFrame.opcode + " Error??????");
                    }
                    pendingFrame = null;
                } else {
                    if (pendingFrame.opcode == Framedata.Opcode.BINARY) {
                        // parseHead needs the terminating zero among the bytes received so far;
                        // until then json stays null and no progress is reported.
                        if (pendingFrame.json == null) {
                            pendingFrame.json = parseHead(pendingFrame.frame.getPayloadData());
                        }
                        if (pendingFrame.json != null) {
                            // size is the expected total payload length; when it is missing, 512
                            // KiB is assumed.
                            int total = pendingFrame.json.optInt("size");
                            ByteBuffer data = pendingFrame.frame.getPayloadData();
                            if (total == 0) {
                                Log.w(TAG, "miss size field for fragment data");
                                total = 512 * 1024;
                            }
                            // Progress percent, capped at 99 so that 100 (OK) only marks the final
                            // dispatch. Example: 300000 bytes of size 600000 give 50; with no size
                            // field, 600000 bytes give 114, reported as 99.
                            int completed = (int) (data.remaining() * 100.0 / total);
                            if (completed >= 100) {
                                completed = 99;
                            }
                            // cont is not OK, so tryDispatchReply leaves the handler registered
                            // for later frames.
                            dispatchMessage(pendingFrame.json, null, completed);
                        }
                    }
                }
            }
        }
    }

    /**
     * Close Websocket
     */
    private void closeWebSocket(Exception ex) {

        // Every pending reply handler is failed in ascending cookie order with code OK and null
        // json, so no caller waits past a disconnect. A RelayReplyHandler is called directly: it
        // forwards to its caller and removes the caller's entry at cookie + 1, which comes next in
        // the order, so the caller hears once.
        synchronized (replyHandlers) {
            while (!replyHandlers.isEmpty()) {
                // Linear scan for the smallest remaining cookie, repeated for each entry, so n
                // pending handlers cost about n*n/2 steps.
                long k = Long.MAX_VALUE;
                ReplyHandler handler = null;
                Iterator<Map.Entry<Long, ReplyHandler>> iter = replyHandlers
                        .entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Long, ReplyHandler> entry = iter.next();
                    if (entry.getKey() < k) {
                        k = entry.getKey();
                        handler = entry.getValue();
                    }
                }
                Log.d(TAG, "socket closed, notify reply:" + k);
                replyHandlers.remove(k);
                if (handler instanceof RelayReplyHandler) {
                    handler.onReply(OK, null, null);
                } else {
                    dispatchReply(handler, OK, null, null);
                }
            }
        }

        // State changes and listener calls happen only for a real close of the current client; a
        // second call with socketClient already null only cancels the timers.
        if (socketClient != null) {
            socketClient.close();
            socketClient = null;
            if (ex != null) {
                Log.w(TAG, "close websocket, err:" + ex.toString());
            } else {
                Log.w(TAG, "close websocket");
            }
            connState = STATE_CONN_INIT;
            // Device online states kept by CloudStorage are reset along with the connection.
            CloudStorage cs = CloudConfig.getCloud();
            if (cs != null) {
                cs.resetDeviceStates();
            }
            listener.onConnectionState(connState);
        }
        // Without these, a pending heartbeat or keepalive event could fire after the close.
        workHandler.removeMessages(EVENT_HEARTBEAT_WAIT);
        workHandler.removeMessages(EVENT_KEEPALIVE_WAIT);
    }

    /**
     * Dispatch refly to UI by handler.
     *
     * @param handler to implement UI dispatch.
     * @param code    of web cloud. 100 for ok.
     * @param json    of message to dispatch.
     * @param buf     of buffer to dispatch.
     */
    private void dispatchReply(final ReplyHandler handler, final int code, final JSONObject json, final byte[] buf) {
        // Handlers passed here run on mainHandler's looper, not on the socket or work thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onReply(code, json, buf);
            }
        });
    }

    /**
     * Pending packet for web socket.
     */
    private static final class PendingFrame {

        public PendingFrame(Framedata f, Framedata.Opcode type) {
            frame = f;
            opcode = type;
        }

        /**
         * Parsed head of a binary message in progress; set once parseHead succeeds and then
         * reused.
         */
        JSONObject json;

        private Framedata frame;

        public Framedata.Opcode opcode;
    }

    /**
     * Logic for special ws message.
     */
    private void handleDeviceLogin(JSONObject json) {
        // devicelogin has two meanings: for any role other than device it reports a bound device
        // going online or offline; for the device itself it is the reply to its own login.
        if (userRole != ROLE_DEVICE) {
            String sn = json.optString("sn");
            int online = json.optInt("online", 0);
            if (sn != null && sn.length() > 0) {
                CloudStorage cs = CloudConfig.getCloud();
                if (cs != null) {
                    cs.setDeviceState(sn, online);
                }
                listener.onDeviceOnline(sn, online);
            }
        } else {
            ServerResponse response = ServerResponse.fromJson(json);
            listener.onServerResponse(response);
            // keepAlive of Integer.MAX_VALUE marks a suspend reply: listeners get it, but the bond
            // list and heartbeat are left alone.
            if (response.keepAlive == Integer.MAX_VALUE) {
                Log.i(TAG, "Received suspend reply");
                return;
            }
            // bondlist_lasttime is the newest bond time saved by handleBondList. If the server's
            // bondUpdateTime is later, the list is fetched again; otherwise the stored users are
            // reported. Example: stored 1000 and bondUpdateTime 1200 send a bondlist request.
            long last = 0;
            CloudStorage cs = CloudConfig.getCloud();
            if (cs != null) {
                String val = cs.getMisc("bondlist_lasttime");
                if (val != null) {
                    last = Long.parseLong(val);
                }
            }

            if (last < response.bondUpdateTime) {
                requestBondList();
            } else {
                ArrayList<UserInfo> users = new ArrayList<>();
                if (cs != null) {
                    users = cs.getUsers();
                }

                listener.onUserList(users);
            }

            // Heartbeats start only after ret 0, at the server's keepAlive interval; on this path
            // connState stays STATE_CONN_CONNECTING.
            if (response.ret == 0) {
                heartbeatTimeout = response.keepAlive;
                Log.i(TAG, "mBeatHeartTimeout = " + heartbeatTimeout);
                resetHeartbeat();
            }
        }
    }

    /**
     * For the user role this is the reply to its own login; for a device it carries a bound user's
     * online flag.
     */
    private void handleUserLogin(JSONObject json) {
        if (userRole == ROLE_USER) {
            ServerResponse response = ServerResponse.fromJson(json);
            listener.onServerResponse(response);
            long last = 0;
            CloudStorage cs = CloudConfig.getCloud();
            if (cs != null) {
                String val = cs.getMisc("bondlist_lasttime");
                if (val != null) {
                    last = Long.parseLong(val);
                }
            }
            // Same bondlist_lasttime comparison as the device login, but with the stored device
            // list.
            if (last < response.bondUpdateTime) {
                requestBondList();
            } else {
                ArrayList<DeviceInfo> devices = new ArrayList<>();
                if (cs != null) {
                    devices = cs.getDevices();
                }
                listener.onDeviceUpdate(devices);
            }
            // Only ret 0 completes login and moves to STATE_CONN_DONE; any other result closes the
            // socket and fails pending replies.
            if (response.ret == 0) {
                heartbeatTimeout = response.keepAlive;
                Log.i(TAG, "mBeatHeartTimeout = " + heartbeatTimeout);
                resetHeartbeat();
                connState = STATE_CONN_DONE;
                listener.onConnectionState(connState);
            } else {
                closeWebSocket(null);
            }
        } else {// online state of a bound user
            String uid = json.optString("uid");
            // online 1 means online; any other value or a missing field counts as offline.
            boolean flag = json.optInt("online", 0) == 1;
            if (uid != null && uid.length() > 0) {
                listener.onUserOnline(uid, flag);
            }
        }
    }

    /**
     * Handle relay cmd and its reply.
     */
    private void handleRelay(JSONObject json) throws JSONException {
        // relayid is 0 when absent.
        long relayId = json.optLong("relayid");
        if (userRole == ROLE_DEVICE) {
            if (!json.has("ret")) { //Only request with no "ret" field will trigger notifications.
                String cmd = json.optString("cmd");
                String uid = json.optString("peer");
                // Each request needs a non-empty peer uid. tp and vr go to the listener with the
                // relayid so the answer can be tagged, and gpslist is rebuilt as a JSON string
                // prefixed with "relay" for the listener.
                if (cmd.equals("tp") && uid.length() > 0) {
                    listener.onPhotoRequest(uid, relayId);
                } else if (cmd.equals("vr") && uid.length() > 0) {
                    listener.onVideoRequest(uid, relayId);
                } else if (cmd.equals("gpslist") && uid.length() > 0) {
                    Log.d(TAG, "get today gps data");
                    JSONObject request = new JSONObject();
                    request.put("cmd", "gpslist");
                    request.put("peer", uid);
                    request.put("relayid", relayId);
                    listener.onGpsListRequest("relay" + request.toString());
                }
            }
        } else if (userRole == ROLE_USER) {
            String cmd = json.optString("cmd");
            if (cmd.equals("camerachange")) {
                listener.onCameraChange(json.toString());
            } else if (cmd.equals("thumbnails")) {
                String url = json.optString("url");
                String deviceName = json.optString("sn");
                Log.d(TAG, "handleRelay: url=" + url);
                // Download and file writing run on the work thread, so socket sends queued behind
                // them wait until they finish.
                postWork(new Runnable() {
                    @Override
                    public void run() {
                        String cacheDir = (appContext.getExternalCacheDir() != null) ?
                                appContext.getExternalCacheDir().getPath() : appContext.getCacheDir().getPath();
                        // The "sn" from the server becomes a path element; the canonical-path
                        // check rejects names such as ../x that would leave remoteVideoThumb.
                        if (!isWithinDir(new File(cacheDir + "/remoteVideoThumb"),
                                new File(cacheDir + "/remoteVideoThumb" + File.separator + deviceName))) {
                            Log.w(TAG, "handleRelay: invalid device name:" + deviceName);
                            return;
                        }
                        byte[] data = download(url);
                        if (data == null) {
                            Log.w(TAG, "handleRelay: thumbnails download failed");
                            return;
                        }
                        //写文件操作
                        InputStream is = new ByteArrayInputStream(data);

                        // checkThumbTimes then reads this same path as a directory of thumbnail
                        // files.
                        StreamSaver.save(is, cacheDir + "/remoteVideoThumb" + File.separator + deviceName);

                        checkThumbTimes(cacheDir + "/remoteVideoThumb" + File.separator + deviceName, deviceName);
                    }
                });

            } else if (cmd.equals("filelist")) {
                // The three lists are parsed and appended to the member lists, then the full lists
                // are reported for "/", "/lock" and "/capture", so several filelist messages add
                // up until refreshRemoteVideos clears them.
                String captureList = json.optString("capture");
                Log.d(TAG, "handleRelay: capture=" + captureList);
                List<BrowserItem> list = FileListing.parseList(captureList, false);
                // drop .jpg entries from the capture list
                List<BrowserItem> jpgList = new ArrayList<>();
                for (BrowserItem item : list) {
                    // Any name containing ".jpg" anywhere is removed, not only names that end with
                    // it.
                    if (item.name.contains(".jpg")) {
                        jpgList.add(item);
                    }
                }
                list.removeAll(jpgList);
                this.captureList.addAll(list);

                list = FileListing.parseList(json.optString("loop"), false);
                this.loopList.addAll(list);

                list = FileListing.parseList(json.optString("lock"), false);
                this.lockList.addAll(list);

                Log.d(TAG, "handleRelay: list=" + this.loopList);
                Log.d(TAG, "handleRelay: list=" + this.captureList);
                Log.d(TAG, "handleRelay: list=" + this.lockList);
                listener.onDeviceList("/", this.loopList);
                listener.onDeviceList("/lock", this.lockList);
                listener.onDeviceList("/capture", this.captureList);
            } else {
                Log.w(TAG, "unknown relay command:" + cmd);
                // lastPeer keeps the peer of the last unrecognised relay command; applySettings
                // stops at the mobile, gps and record groups unless it equals the current cloud
                // name.
                lastPeer = json.optString("peer");
            }
            // Any user relay with a "get" value, whatever its cmd, is applied; optString turns a
            // JSON object into its text, which applySettings parses again.
            String command = json.optString("get");
            if (!command.equals("")) {
                applySettings(command);
            }
        }
    }


    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A target equal to base, or
     * under base plus a separator, counts, so a sibling such as remoteVideoThumbX does not. An
     * IOException counts as outside.
     */
    private static boolean isWithinDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores, for each kind of thumbnail, the newest file time plus 10 seconds;
     * refreshRemoteVideos sends these values. Names starting FPZ or BPZ are lock, FCP or BCP are
     * capture and all others are loop, with a yyyyMMddHHmmss stamp after a 3-char or 1-char
     * prefix.
     */
    private void checkThumbTimes(String path, String deviceName) {

        File[] thumbList = new File(path).listFiles();

        SharedPreferences sharedPreferences = appContext.getSharedPreferences("remotevideo_" + deviceName, Context.MODE_PRIVATE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        int type;
        String dateStr;
        long[] findTimes = {0, 0, 0};

        for (File file : thumbList) {
            int realNameStartPos;
            if (file.getName().startsWith("FPZ") || file.getName().startsWith("BPZ")) {
                type = 1;
                realNameStartPos = 3;
            } else if (file.getName().startsWith("FCP") || file.getName().startsWith("BCP")) {
                type = 2;
                realNameStartPos = 3;
            } else { //loop
                type = 0;
                realNameStartPos = 1;
            }

            // Reads characters 3..16 for lock and capture names and 1..14 for loop names.
            dateStr = file.getName().substring(realNameStartPos, realNameStartPos + 14);

            Log.d(TAG, "checkRemoteVideoThumbTime: dateStr=" + dateStr + ", type=" + type + ", file.getName()=" + file.getName());

            try {
                // Parsed in the device's default time zone; a name that does not parse is skipped.
                Date date = sdf.parse(dateStr);
                // The stored value is the time plus 10000 ms, and later files are compared with
                // that padded value. Example: files at t and t + 5 s keep t + 10000; a file at t +
                // 12 s gives t + 22000.
                if (date.getTime() > findTimes[type]) {
                    findTimes[type] = date.getTime() + 10000;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }
        Log.d(TAG, "checkRemoteVideoThumbTime: findTimes=" + Arrays.toString(findTimes));
        // A kind with no parsable file gets 0.
        sharedPreferences.edit().putLong("loop_thumbnail_time", findTimes[0]).apply();
        sharedPreferences.edit().putLong("lock_thumbnail_time", findTimes[1]).apply();
        sharedPreferences.edit().putLong("capture_thumbnail_time", findTimes[2]).apply();
    }

    /**
     * Pushes a settings reply into the live CameraPreviewView group by group, and does nothing
     * when there is no preview view. The mobile, gps and record groups return early when lastPeer
     * is not the current cloud name, which skips every later group as well.
     */
    private void applySettings(String command) {
        CameraPreviewView mCameraPreviewView = CameraManager.getPreviewView();
        if (mCameraPreviewView == null) {
            return;
        }
        try {

            JSONObject setting = new JSONObject(command);
            JSONObject settings = setting.optJSONObject("generic");
            if (settings != null) {
                mCameraPreviewView.setAutoSleepTime(settings.optInt("autosleeptime"));
                mCameraPreviewView.setGsensorWakeup(settings.optInt("gsensor_enable"));
                mCameraPreviewView.setGsensorSensity(settings.optInt("gsensor_sensitive"));
                int rsys_vol = settings.optInt("system_volume");
                // Volume is passed as (0, max, current), with max 15 when "system_volume_max" is
                // missing.
                mCameraPreviewView.setVolumeStatue(0,
                        settings.optInt("system_volume_max", 15), rsys_vol);
                mCameraPreviewView.setGsensorLock(settings.optInt("video_lock_enable"));
                if (settings.has("slow_time")) {
                    mCameraPreviewView.setDvrSlowTime(settings.optInt("slow_time"));
                }
                if (settings.has("mcu_voltage")) {
                    mCameraPreviewView.setVoltage(settings.optInt("mcu_voltage"),
                            settings.optString("voltage_steps"));
                }
            }
            settings = setting.optJSONObject("softap");
            if (settings != null) {
                String pwd = settings.optString("pwd");
                mCameraPreviewView.setSoftApConfig(settings.optString("ssid"), pwd);
            }
            settings = setting.optJSONObject("hud");
            if (settings != null) {

                mCameraPreviewView.setHUDConfig(settings.optInt("timeout"));
            }
            settings = setting.optJSONObject("user_agreement");
            if (settings != null) {

                mCameraPreviewView.setUserAgreementConfig(settings.optInt("user_agreement"));
            }
            settings = setting.optJSONObject("dvr");
            if (settings != null) {

                mCameraPreviewView.setDvrSaveTime(settings.optInt("autosave_time"));
                mCameraPreviewView.setDvrMode(settings.optString("front_quality"));
                mCameraPreviewView.setDvrGps(settings.optBoolean("gps_watermark"));
                mCameraPreviewView.setDvrMute(settings.optBoolean("mute_record"));
            }
            settings = setting.optJSONObject("sdcard");
            if (settings != null) {
                long sdcard_size_rem = settings.optLong("dvrdir");
                long dvr_in_rem = settings.optLong("left");
                // Argument order is "total", then "left", then "dvrdir".
                mCameraPreviewView.setSdcardSize(settings.optLong("total"), dvr_in_rem, sdcard_size_rem);

            }
            settings = setting.optJSONObject("mobile");
            if (settings != null) {
                String peer = CloudConfig.getCloudName();
                if (!peer.equals(lastPeer)) {
                    return;
                }
                boolean sim = settings.optBoolean("ready");
                boolean reg = settings.optBoolean("connected");
                boolean mobile = settings.optBoolean("enable");
                // getInt and getBoolean throw when a field is missing, which ends processing of
                // all later groups.
                int rsignal = settings.getInt("type");
                long rnet_flow = settings.optLong("usage");
                // Mobile, gps and record status are shown only while getmCurrentPlay() returns 1.
                if (mCameraPreviewView.getmCurrentPlay() == 1)
                    mCameraPreviewView.setMobileStatus(sim, mobile, reg, rsignal, rnet_flow);
            }
            settings = setting.optJSONObject("gps");
            if (settings != null) {
                String peer = CloudConfig.getCloudName();
                if (!peer.equals(lastPeer)) {
                    return;
                }
                int rsatellites = settings.getInt("satellites");
                if (mCameraPreviewView.getmCurrentPlay() == 1) {
                    mCameraPreviewView.setSatellites(rsatellites);
                }
            }
            settings = setting.optJSONObject("record");
            if (settings != null) {
                String peer = CloudConfig.getCloudName();
                if (!peer.equals(lastPeer)) {
                    return;
                }
                boolean recording = settings.getBoolean("start");
                int rfrontNum = settings.getInt("num");
                int rtime = settings.getInt("time");
                if (mCameraPreviewView.getmCurrentPlay() == 1) {
                    mCameraPreviewView.setRecordStatus(recording, rfrontNum, rtime);
                }
            }
            settings = setting.optJSONObject("update");
            if (settings != null) {
                int percent = settings.optInt("percent");
                String version = settings.optString("version");
                mCameraPreviewView.setUpdate(percent, version);
            }
            // Each entry becomes a BondUser from uname and uid, with img as headUrl; the whole
            // list replaces the view's user list.
            JSONArray list = setting.optJSONArray("bondlist");
            if (list != null) {
                List<BondUser> users = new ArrayList<>();
                String name = setting.optString("deviceid");
                int type = setting.optInt("cloudid");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    BondUser user = new BondUser(item.optString("uname"), item.optString("uid"));
                    user.headUrl = item.optString("img");
                    users.add(user);
                }
                mCameraPreviewView.setUserList(users);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and shared by every instance; starts empty.
     */
    private static String lastPeer = "";

    /**
     * Special message by command.
     *
     * @param json of command.
     */
    private void handleCmd(JSONObject json) {
        // pickup is acted on only by a device; set applies a positive gpsi in any role; logout is
        // forwarded; other commands are ignored.
        String cmd = json.optString("cmd");
        if (cmd.equals("pickup")) {
            if (userRole == ROLE_DEVICE) {
                double longitude = json.optDouble("lng");
                double latitude = json.optDouble("lat");
                String address = json.optString("name");
                listener.onPickUpLocation(longitude, latitude, address);
                int code = json.optInt("gpsi");
                if (code > 0) {
                    listener.onGpsInterval(code);
                }
            }
        } else if (cmd.equals("set")) {
            int code = json.optInt("gpsi");
            if (code > 0) {
                listener.onGpsInterval(code);
            }
        } else if (cmd.equals("logout")) {
            listener.onLogout();
        }
    }

    /**
     * Construct a request and queue it for sending.
     *
     * @param type    type of request.
     * @param request body of request, may be null.
     * @param cb      to handle the reply, may be null.
     * @return cookie of requested.
     */
    private long sendWsRequest(String type, JSONObject request, ReplyHandler cb) {
        // The lock makes cookie choice, handler registration and queueing one step, so texts reach
        // the work queue in cookie order and a handler is stored before its request can be sent.
        synchronized (replyHandlers) {
            long cookie = ++msgCounter;
            if (cb != null) {
                // A relay takes two cookies: cookie for the server's answer, handled by
                // RelayReplyHandler, and cookie + 1, written into the request as relayid, for the
                // peer's answer. Example: with msgCounter 7 the text is relay:8{...,"relayid":9}.
                // Without cb nothing is registered and no relayid is added.
                if (type.equals("relay")) {
                    replyHandlers.put(cookie, new RelayReplyHandler(cookie, cb));
                    try {
                        long relayId = ++msgCounter;
                        request.put("relayid", relayId);
                        replyHandlers.put(relayId, cb);
                    } catch (JSONException ignored) {
                    }
                } else {
                    replyHandlers.put(cookie, cb);
                }
            }

            // Wire format is the type, a colon, the cookie and the JSON text with no separator,
            // for example bondlist:12{}.
            String data = type + ":" + cookie + (request != null ? request.toString() : "");
            Log.d(TAG, "sendWSTextMsg: Send " + data);
            Message msg;
            msg = workHandler.obtainMessage(EVENT_SEND_TEXT, data);
            workHandler.sendMessage(msg);
            // The caller can pass this cookie to removeReplyById; for a relay the caller's handler
            // sits at cookie + 1.
            return cookie;
        }
    }

    private static final String MSG_CMD = "cmd";

    /**
     * Exposed function to call in UI.
     *
     * @param sn to operation.
     */
    public void pickUp(String sn, ReplyHandler cb) {
        JSONObject request = new JSONObject();
        try {
            request.put("cmd", "pickup");
            request.put("sn", sn);
            sendWsRequest(MSG_CMD, request, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Remove the bond with a peer (user id for a device, serial number for a user).
     *
     * @param peer to unbind.
     * @param cb   to handle reply.
     */
    public void removeBond(String peer, ReplyHandler cb) {
        JSONObject json = new JSONObject();
        try {
            if (userRole == ROLE_DEVICE) {
                json.put("uid", peer);
            } else {
                json.put("sn", peer);
            }
            sendWsRequest("removebond", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Send video recording request to DVR.
     *
     * @param sn to be operated.
     */
    public long sendVideoRecord(String sn, ReplyHandler cb) {
        JSONObject json = new JSONObject();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // key_capture_time is stored as a string; "length" is that value minus 5, so the default
        // "10" gives 5. A non-numeric value throws, is logged and -1 is returned.
        String save_time = preferences.getString("key_capture_time", "10");
        try {
            json.put("peer", sn);
            json.put("cmd", "vr");
            json.put("wakeup", 1);
            json.put("length", Integer.parseInt(save_time)-5);
            json.put("camid", preferences.getInt("camid", 0));
            return sendWsRequest("relay", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return -1;
    }

    /**
     * Pending reply handlers keyed by cookie; every access locks the map because callers, the
     * socket thread and the work thread all use it.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, ReplyHandler> replyHandlers = new HashMap<>();

    /**
     * Changed only while holding the replyHandlers lock; the first cookie is 1, so 0 never names a
     * request.
     */
    private long msgCounter = 0;

    /**
     * Dispatch message to repliers or caller.
     *
     * @param json to dispatch.
     * @param buf  of buffer.
     * @param cont of message.
     * @return true if has replyHandler.
     */
    private boolean tryDispatchReply(JSONObject json, byte[] buf, int cont) {
        // A null head is treated as handled so nothing more is done with it.
        if (json == null) {
            return true;
        }
        // A relay message is matched by relayid. Its handler stays registered while progress
        // arrives or while the peer's "cont" field is non-zero, and is removed only by a complete
        // message whose "cont" is 0 or missing.
        boolean isRelay = json.optString("f").equals("relay");
        long cookie;
        if (isRelay) {
            cookie = json.optLong("relayid");
            if (cookie != 0) {
                int reject = json.optInt("cont", 0);
                ReplyHandler replyHandler;
                synchronized (replyHandlers) {
                    if (cont == OK && reject == 0) {
                        replyHandler = replyHandlers.remove(cookie);
                    } else {
                        replyHandler = replyHandlers.get(cookie);
                    }
                }
                if (replyHandler != null) {
                    dispatchReply(replyHandler, cont, json, buf);
                    return true;
                }
            }
        }

        // Otherwise the "cookie" field, as decimal text, matches the request's own cookie; an
        // unparsable one becomes 0, which no request uses. Complete messages remove the handler
        // and progress leaves it.
        String key = json.optString("cookie");
        if (key != null && key.length() > 0) {
            try {
                cookie = Long.parseLong(key);
            } catch (NumberFormatException e) {
                Log.w(TAG, "cookie parse error:" + key);
                cookie = 0;
            }
            ReplyHandler replyHandler;
            synchronized (replyHandlers) {
                if (OK == cont) {
                    replyHandler = replyHandlers.remove(cookie);
                } else {
                    replyHandler = replyHandlers.get(cookie);
                }
            }
            if (replyHandler != null) {
                dispatchReply(replyHandler, cont, json, buf);
                return true;
            }
        }
        // false means the message answers no pending request and is routed as a server event.
        return false;
    }

    /**
     * Send request for keep alive of live stream.
     *
     * @param peer to device to transfer.
     * @param cb   to handler keep live reply.
     * @return work of sent.
     */
    public long sendLiveKeep(String peer, ReplyHandler cb) {
        JSONObject json = new JSONObject();
        try {
            json.put("peer", peer);
            json.put("cmd", "livekeep");
            json.put("wakeup", 1);
            return sendWsRequest("relay", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return -1;
    }

    /**
     * Send "tp" request to the device of serial number.
     *
     * @param peer of serial number.
     * @param cb   to deal with it.
     * @return work of sent.
     */
    public long sendTakePhoto(String peer, ReplyHandler cb) {
        JSONObject json = new JSONObject();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        try {
            json.put("peer", peer);
            json.put("cmd", "tp");
            json.put("wakeup", 1);
            // camid comes from the default preferences, 0 when never set.
            json.put("camid", preferences.getInt("camid", 0));
            return sendWsRequest("relay", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return -1;
    }

    /**
     * Post message to work thread.
     *
     * @param runnable of message.
     */
    private void postWork(Runnable runnable) {
        // Runnables share the work thread with socket writes, so long work here delays sends and
        // heartbeats.
        workHandler.post(runnable);
    }

    /**
     * Set text with group and key for serial in server..
     *
     * @param serial Of device.
     * @param group  Of text.
     * @param name   To key.
     * @param value  To set.
     * @param cb     To reply.
     */
    public void setSettingsText(String serial, String group, String name, String value, ReplyHandler cb) {
        // Builds {"peer":serial,"cmd":"settings","set":{group:{name:value}}} and sends it as a
        // relay; the Int and Bool variants differ only in the value type.
        JSONObject cmd = new JSONObject();
        JSONObject item = new JSONObject();
        JSONObject text = new JSONObject();
        try {
            cmd.put("peer", serial);
            cmd.put("cmd", "settings");
            text.put(name, value);
            item.put(group, text);
            cmd.put("set", item);
            sendWsRequest("relay", cmd, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Send int value to group and key for serial in server.
     *
     * @param serial Of device.
     * @param group  Of text.
     * @param name   To key.
     * @param value  To set.
     * @param cb     To reply.
     */
    public void setSettingsInt(String serial, String group, String name, int value, ReplyHandler cb) {
        JSONObject cmd = new JSONObject();
        JSONObject item = new JSONObject();
        JSONObject text = new JSONObject();
        try {
            cmd.put("peer", serial);
            cmd.put("cmd", "settings");
            text.put(name, value);
            item.put(group, text);
            cmd.put("set", item);
            sendWsRequest("relay", cmd, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Send bool value to group and key for serial in server.
     *
     * @param serial Of device.
     * @param group  Of text.
     * @param name   To key.
     * @param value  To set.
     * @param cb     To reply.
     */
    public void setSettingsBool(String serial, String group, String name, boolean value, ReplyHandler cb) {
        JSONObject cmd = new JSONObject();
        JSONObject item = new JSONObject();
        JSONObject text = new JSONObject();
        try {
            cmd.put("peer", serial);
            cmd.put("cmd", "settings");
            text.put(name, value);
            item.put(group, text);
            cmd.put("set", item);
            sendWsRequest("relay", cmd, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Set soft AP ssid and password of device.
     *
     * @param serial of device.
     * @param ssid   to set.
     * @param pwd    to set.
     * @param cb     to reply.
     */
    public void setSoftAp(String serial, String ssid, String pwd, ReplyHandler cb) {
        JSONObject cmd = new JSONObject();
        JSONObject item = new JSONObject();
        JSONObject softap = new JSONObject();
        try {
            cmd.put("peer", serial);
            cmd.put("cmd", "settings");
            softap.put("ssid", ssid);
            softap.put("pwd", pwd);
            item.put("softap", softap);
            cmd.put("set", item);
            sendWsRequest("relay", cmd, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Get the settings groups of device.
     *
     * @param serial of device.
     * @param cb     to handle result.
     */
    public void getSettings(String serial, ReplyHandler cb) {
        // Asks for ten groups in one relay, and the answer goes to cb.
        JSONObject cmd = new JSONObject();
        JSONObject get = new JSONObject();
        JSONArray what = new JSONArray();
        try {
            cmd.put("peer", serial);
            cmd.put("cmd", "settings");
            what.put("generic");
            what.put("mobile");
            what.put("softap");
            what.put("dvr");
            what.put("sdcard");
            what.put("bondlist");
            what.put("update");
            what.put("adas");
            what.put("hud");
            what.put("user_agreement");
            get.put("what", what);
            cmd.put("get", get);
            sendWsRequest("relay", cmd, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Get the report times setting of device.
     *
     * @param serial of device.
     * @param cb     to handle result.
     */
    public void getReportTimes(String serial, ReplyHandler cb) {
        JSONObject cmd = new JSONObject();
        JSONObject get = new JSONObject();
        JSONArray what = new JSONArray();
        try {
            cmd.put("peer", serial);
            cmd.put("cmd", "settings");
            what.put("reporttimes");
            get.put("what", what);
            cmd.put("get", get);
            sendWsRequest("relay", cmd, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Refresh files from device with serial number.
     *
     * @param serial of device.
     */
    public void refreshRemoteVideos(String serial) {
        // Clearing the three lists first lets the filelist messages that follow build a fresh
        // listing. Thumbnail times saved by checkThumbTimes, 1 when never saved, are sent with the
        // request, and no handler is registered, so answers take the handleRelay path.
        lockList.clear();
        loopList.clear();
        captureList.clear();
        SharedPreferences remoteVideoPreferences = appContext.getSharedPreferences("remotevideo_" + serial, Context.MODE_PRIVATE);
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd", "filelist");
            cmd.put("peer", serial);
            cmd.put("wakeup", 1);
            cmd.put("loop_thumbnail_time", remoteVideoPreferences.getLong("loop_thumbnail_time", 1));
            cmd.put("lock_thumbnail_time", remoteVideoPreferences.getLong("lock_thumbnail_time", 1));
            cmd.put("capture_thumbnail_time", remoteVideoPreferences.getLong("capture_thumbnail_time", 1));
            sendWsRequest("relay", cmd, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * A push without "ret" counts as success and goes to onMessage; a reply with "ret" is stored
     * but not passed to onMessage. Every received index is acknowledged with a msglist request,
     * and the highest is saved as msgindex, which sendUserLogin sends as msgidx.
     */
    private void handleMsgList(JSONObject json) throws JSONException {
        int ret = json.has("ret") ? json.getInt("ret") : 0;
        long lastIndex = 0;
        if (ret == 0) {

            ArrayList<CloudMessage> disps = new ArrayList<>();
            ArrayList<Long> ids = new ArrayList<>();
            JSONArray list = json.getJSONArray("list");
            CloudStorage cs = CloudConfig.getCloud();
            String owner = "";
            if (cs != null) {
                owner = cs.getOwnerId();
            }
            for (int i = 0; i < list.length(); i++) {
                CloudMessage msg = CloudMessage.fromJson(list.getJSONObject(i), owner);
                ids.add(msg.msgIndex);
                if (lastIndex < msg.msgIndex) {
                    lastIndex = msg.msgIndex;
                }
                // For alarms the send time is replaced by "time" from the content JSON.
                if (msg.msgType.equals("alarm")) {
                    JSONObject content = new JSONObject(msg.content);
                    if (content.has("time")) {
                        msg.sendTime = content.optLong("time");
                    }
                } else if (msg.msgType.equals("pickup") || msg.msgType.equals("appointment")) {
                    // On a device, pickup and appointment messages become location callbacks and
                    // are neither stored nor reported; on a user they fall through and are stored.
                    if (userRole == ROLE_DEVICE) {
                        JSONObject content = new JSONObject(msg.content);
                        double longitude = content.optDouble("lng");
                        double latitude = content.optDouble("lat");
                        String name = content.optString("addr");
                        if (msg.msgType.equals("pickup")) {
                            listener.onPickUpLocation(longitude, latitude, name);
                        } else {
                            listener.onAppointmentLocation(longitude, latitude, name);
                        }
                        int code = content.optInt("gpsi");
                        if (code > 0) {
                            listener.onGpsInterval(code);
                        }
                        continue;
                    }
                } else if (msg.msgType.equals("notice")) {
                    // Notices go straight to listeners and are not stored, though their index is
                    // still acknowledged.
                    listener.onNotify(msg.content);
                    continue;
                }
                Log.d(TAG, msg.toString());
                disps.add(msg);
                // Only these four types are also added to MessageManager.
                if (msg.msgType.equals("alarm") || msg.msgType.equals("text") || msg.msgType.equals("forum") || msg.msgType.equals("system")) {
                    Log.d(TAG, String.valueOf(MessageManager.getInstance().addMessage(msg)));
                }
            }
            if (cs != null) {
                cs.insertMessages(disps);
            }       //Confirm message has been received.
            if (ids.size() > 0) {
                JSONObject request = new JSONObject();
                request.put("list", new JSONArray(ids));
                sendWsRequest("msglist", request, null);
            }
            if (disps.size() > 0) {
                if (!json.has("ret")) {
                    for (CloudMessage cm : disps) {
                        listener.onMessage(cm);
                    }
                }
            }
        }

        if (lastIndex > 0) {
            CloudStorage cs = CloudConfig.getCloud();
            if (cs != null) {
                cs.setMisc("msgindex", String.valueOf(lastIndex));
            }
        }
    }

    private void handleBondList(JSONObject json) throws JSONException {
        // Status 0 entries are bonded users and status 1 are pending requests; other statuses are
        // skipped but still count toward the newest bond time.
        if (userRole == ROLE_DEVICE) {
            if (json.has("ret")) {
                int ret = json.getInt("ret");
                if (ret != 0) {
                    return;
                }
            }
            long bondTime;
            ArrayList<UserInfo> users = new ArrayList<>();
            ArrayList<UserInfo> waitingUsers = new ArrayList<>();
            JSONArray list = json.getJSONArray("list");
            long lastTime = 0;
            for (int i = 0; i < list.length(); i++) {
                UserInfo user = UserInfo.fromJson(list.getJSONObject(i));
                if (user.status == 0) {// bonded
                    users.add(user);
                } else if (user.status == 1) {// waiting for bond
                    waitingUsers.add(user);
                }
                bondTime = user.bondTime;
                if (lastTime < bondTime) {
                    lastTime = bondTime;
                }
            }
            CloudStorage cs;
            // bondlist_lasttime becomes the newest bondTime, or the current time when none is
            // above 0; the next login compares bondUpdateTime with it.
            if (lastTime > 0) {
                cs = CloudConfig.getCloud();
                if (cs != null) {
                    cs.setMisc("bondlist_lasttime", String.valueOf(lastTime));
                }
            } else {
                cs = CloudConfig.getCloud();
                if (cs != null) {
                    cs.setMisc("bondlist_lasttime", String.valueOf(System.currentTimeMillis()));
                }
            }
            List<UserInfo> curUser = new ArrayList<>();
            cs = CloudConfig.getCloud();
            if (cs != null) {
                curUser = cs.getUsers();
            }
            // Stored users missing from the new bonded list count as unbound, and their messages
            // are deleted before the stored list is replaced.
            List<String> unbondedPeers = new ArrayList<>();
            for (UserInfo u : curUser) {
                unbondedPeers.add(u.uid);
            }
            for (UserInfo u : users) {
                unbondedPeers.remove(u.uid);
            }
            if (unbondedPeers.size() > 0) {
                for (String uid : unbondedPeers) {
                    if (cs != null) {
                        cs.deleteMessagesByPeer(uid);
                    }
                }
            }
            if (cs != null) {
                cs.setUsers(users);
            }
            listener.onUserList(users);
            // Only the pending request with the latest bondTime is reported; on a tie the earlier
            // entry in the list wins.
            if (waitingUsers.size() > 0) {
                UserInfo selected = waitingUsers.get(0);
                for (UserInfo user : waitingUsers) {
                    bondTime = user.bondTime;
                    if (bondTime > selected.bondTime) {
                        selected = user;
                    }
                }
                listener.onUserInfo(selected);
            }
        } else if (userRole == ROLE_USER) {
            // A missing "ret" counts as success.
            int ret = json.optInt("ret");
            if (ret != 0) {
                return;
            }
            ArrayList<DeviceInfo> devices = new ArrayList<>();
            JSONArray list = json.getJSONArray("list");
            long lastTime = 0;
            for (int i = 0; i < list.length(); i++) {
                DeviceInfo device = DeviceInfo.fromJson(list.getJSONObject(i));
                if (device.status == 0) {// bonded
                    devices.add(device);
                }
                long bondTime = device.bondTime;
                if (lastTime < bondTime) {
                    lastTime = bondTime;
                }
            }
            CloudStorage cs = CloudConfig.getCloud();
            if (lastTime > 0) {
                if (cs != null) {
                    cs.setMisc("bondlist_lasttime", String.valueOf(lastTime));
                }
            } else {
                if (cs != null) {
                    cs.setMisc("bondlist_lasttime", String.valueOf(System.currentTimeMillis()));
                }
            }
            List<DeviceInfo> curDevice = new ArrayList<>();
            if (cs != null) {
                curDevice = cs.getDevices();
            }

            List<String> unbondedPeers = new ArrayList<>();
            for (DeviceInfo device : curDevice) {
                unbondedPeers.add(device.serialNumber);
            }
            for (DeviceInfo device : devices) {
                if (unbondedPeers.contains(device.serialNumber)) {
                    unbondedPeers.remove(device.serialNumber);
                }
            }
            // Unbound devices also lose their MessageManager entries, but only when storage is
            // available.
            if (unbondedPeers.size() > 0) {
                for (String deviceSerial : unbondedPeers) {
                    if (cs != null) {
                        cs.deleteMessagesByPeer(deviceSerial);
                        MessageManager.getInstance().clearBySerial(deviceSerial);
                    }
                }
            }
            if (cs != null) {
                cs.setDevices(devices);
            }
            listener.onDeviceUpdate(devices);
            // Each bonded device's online flag from the list is pushed too.
            for (DeviceInfo d : devices) {
                listener.onDeviceOnline(d.serialNumber, d.online);
            }
        }
    }

    /**
     * Send file request in preview type to serial number.
     *
     * @param serial of device.
     * @param action to perform.
     * @param file   to operate.
     * @param cb     of it.
     */
    public void sendFilePreview(String serial, int action, String file, ReplyHandler cb) {
        JSONObject command = new JSONObject();
        try {
            command.put("cmd", "preview");
            command.put("peer", serial);
            command.put("wakeup", 1);
            command.put("action", action);
            command.put("file", file);
            // camid is 70 for file names starting with "F" and 66 otherwise.
            command.put("camid", file.startsWith("F") ? 70 : 66);
            sendWsRequest("relay", command, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Send preview message to the serial number.
     *
     * @param peer    of device.
     * @param act     action to perform.
     * @param rec     peer url.
     * @param rscreen camera id.
     * @param cb      to handle reply.
     */

    public void sendPreview(String peer, int act, String rec, int rscreen, ReplyHandler cb) {
        JSONObject json = new JSONObject();
        try {
            json.put("peer", peer);
            json.put("cmd", "preview");
            json.put("wakeup", 1);
            json.put("action", act);
            json.put("peerurl", rec);
            json.put("camid", rscreen);
            sendWsRequest("relay", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }


    /**
     * Send subscribe gps message to the serial.
     *
     * @param sn      of device.
     * @param command to operate.
     */
    public void subscribeGps(String sn, int command) {
        // Sent as a plain cmd with no reply handler; "on" is passed through unchanged.
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "subgps");
            json.put("sn", sn);
            json.put("on", command);
            sendWsRequest("cmd", json, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Get mobile setting from not sleeped device.
     *
     * @param serial of device.
     * @param cb     to handle result.
     */
    public void getMobileSettings(String serial, ReplyHandler cb) {
        // The mobile, gps and record groups asked for here are the ones applySettings checks
        // against lastPeer.
        JSONObject cmd = new JSONObject();
        JSONObject get = new JSONObject();
        JSONArray what = new JSONArray();
        try {
            cmd.put("peer", serial);
            cmd.put("cmd", "settings");
            what.put("mobile");
            what.put("gps");
            what.put("record");
            get.put("what", what);
            cmd.put("get", get);
            sendWsRequest("relay", cmd, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Send GPS data request to device.
     *
     * @param deviceName of the device.
     * @param day        to set.
     */
    public void getGpsData(final String deviceName, final String day, final ReplyHandler cb) {
        // day selects the request: null asks the device for today's points by relay, an empty
        // string asks the server for the list of days, and any other value runs a GpsDataTask on
        // the work thread.
        if (userRole != ROLE_USER) {
            Log.w(TAG, "getGPSData is used for user only:" + userRole);
            return;
        }
        if (day == null) { // get GPS data for today
            JSONObject cmd = new JSONObject();
            try {
                cmd.put("peer", deviceName);
                cmd.put("cmd", "gpslist");
                cmd.put("arg1", "today");
                sendWsRequest("relay", cmd, cb);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            return;
        }
        if (day.equals("")) { // get GPS days
            JSONObject cmd = new JSONObject();
            try {
                cmd.put("sn", deviceName);
                cmd.put("day", "");
                cmd.put("splens", 1);
                sendWsRequest("gpslist", cmd, cb);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            return;
        } // get GPS data for a day

        postWork(new GpsDataTask(this,deviceName,day,cb));
    }

    /**
     * Fetch GPS data from server, using the local cache when its size matches.
     *
     * @param sn       of device to fetch.
     * @param day      to start from.
     * @param callback to response .
     */
    public void fetchGpsDataRemote(final String sn, final String day, final ReplyHandler callback) {
        // Asks the server for the days from startdate, with their lengths and download URLs. Each
        // day is then served from MapCache when the cached byte count equals the server's length,
        // and downloaded otherwise. cb gets at most one reply per day, or a single reply with size
        // 0 and data {1} when there are no days.
        if (userRole != ROLE_USER) {
            Log.w(TAG, "getGPSData is used for user only:" + userRole);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("startdate", day);
            json.put("splens", 1);
            json.put("spurl", 1);
            sendWsRequest("gpslist", json, new ReplyHandler() {
                @Override
                public void onReply(int code, JSONObject json, byte[] data) {
                    // Only a successful reply is processed, on the work thread; any other complete
                    // reply, including a null json after a close, goes to callback unchanged, and
                    // progress codes are ignored.
                    if (code == WebSocketUtil.OK && json != null && json.optInt("ret", -1) == 0) {
                        postWork(new Runnable() {
                            @Override
                            public void run() {
                                List<String> days = new ArrayList<>();
                                Map<String, Integer> trackSize = new HashMap<>();
                                Map<String, String> urls = new HashMap<>();
                                try {
                                    JSONArray jsonArray = json.getJSONArray("list");
                                    JSONArray lenArray = json.getJSONArray("lens");

                                    if (jsonArray.length() == 0) {// no active day
                                        try {
                                            JSONObject reply = new JSONObject();
                                            reply.put("f", "gpslist");
                                            reply.put("sn", sn);
                                            reply.put("day", day);
                                            reply.put("size", 0);
                                            dispatchReply(callback, WebSocketUtil.OK, reply, new byte[]{1});
                                        } catch (JSONException e) {
                                            Log.w(TAG, "getGpsData err", e);
                                        }

                                        return;
                                    }

                                    JSONArray urlJsonArray = json.getJSONArray("urlsuffixes");
                                    String urlPrefix = json.optString("urlprefix");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String d = jsonArray.getString(i);
                                        days.add(d);
                                        // lens and urlsuffixes are read by the same index as list;
                                        // a day without a length also gets no URL and cannot be
                                        // downloaded.
                                        if (lenArray != null && i < lenArray.length()) {
                                            trackSize.put(d, lenArray.getInt(i));
                                            urls.put(d, urlPrefix + urlJsonArray.getString(i));
                                        }
                                    }
                                    for (String d : days) {
                                        Log.d(TAG, "day : " + d +", size="+trackSize.get(d)+ ", url=" + urls.get(d));
                                        boolean needAsk = true;
                                        //Check local first
                                        byte[] original = MapCache.getInstance().get(sn + d);
                                        if (original != null) {
                                            try {
                                                int trackSizeInt = 0;
                                                Integer trackSizeI = trackSize.get(d);
                                                if (trackSizeI != null) {
                                                    trackSizeInt = trackSizeI;
                                                }
                                                Log.d(TAG, "checkTrackCache: trackSize=" + trackSizeInt + ", original.length=" + original.length);
                                                // The cache key is sn followed by the day. A cached
                                                // array of a different length is removed and the day
                                                // is downloaded again. Example: server length 4096
                                                // and 4096 cached bytes reply from the cache with no
                                                // download.
                                                if (trackSizeInt == original.length) {
                                                    Log.d(TAG, "find local gps data:" + d + ",len=" + original.length);
                                                    needAsk = false;
                                                    JSONObject reply = new JSONObject();
                                                    try {
                                                        reply.put("f", "gpslist");
                                                        reply.put("sn", sn);
                                                        reply.put("day", d);
                                                        dispatchReply(callback, WebSocketUtil.OK, reply, original);
                                                    } catch (JSONException e) {
                                                        Log.w(TAG, "getGpsData err", e);
                                                    }
                                                } else {
                                                    //size error
                                                    MapCache.getInstance().remove(sn + d);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        if (needAsk) {
                                            Log.d(TAG, "ask remote gps data:" + d);
                                            String url = urls.get(d);
                                            // Each download runs on its own new thread, so replies
                                            // for different days may arrive in any order.
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (url != null && !url.isEmpty()) {
                                                        JSONObject request = new JSONObject();
                                                        try {
                                                            request.put("sn", sn);
                                                            request.put("day", d);
                                                            request.put("spurl", 1);

                                                            //ask for download.
                                                            byte[] downloaded = download(url);
                                                            if (downloaded != null) {
                                                                MapCache.getInstance().put(sn + d, downloaded);
                                                                dispatchReply(callback, code, request, downloaded);
                                                            } else {
                                                                // When the download fails, callback receives the
                                                                // payload of the server's gpslist reply instead.
                                                                dispatchReply(callback, code, request, data);
                                                            }
                                                        } catch (Exception ex) {
                                                            Log.e(TAG, "Exception", ex);
                                                        }
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "get gps days error", e);
                                }
                            }
                        });
                    } else if (code == WebSocketUtil.OK) {
                        dispatchReply(callback, code, json, null);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Fetches the whole body with a GET. It returns the bytes only for HTTP 200 when the count
     * read equals Content-Length or that header is absent (-1), and null for any other status,
     * error or short body. It blocks the calling thread.
     */
    private byte[] download(String urlString) {

        Log.d(TAG, "downloadGPSDataFromUrl: urlString=" + urlString);

        byte[] data = null;
        //返回的数据临时存放
        ByteArrayOutputStream outS = new ByteArrayOutputStream();
        URL url;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            //获取服务器端的响应码
            int code = conn.getResponseCode();

            Log.i(TAG, "code = " + code);

            if (code == HttpURLConnection.HTTP_OK) {
                //获取服务器端返回的流
                in = conn.getInputStream();
                byte[] b1 = new byte[1024];
                int len = 0;
                int count = 0;
                int total = conn.getContentLength();//内容的总长度
                while ((len = in.read(b1)) != -1) {
                    outS.write(b1, 0, len);
                    count += len;

                }
                outS.flush();
                Log.i(TAG, "total = " + total);
                Log.i(TAG, "count = " + count);
                // Example: Content-Length 2048 with 2048 bytes read returns them; with 1500 bytes
                // read it returns null.
                if (total == -1 || total == count) {
                    data = outS.toByteArray();
                }
                return data;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {//结束请求
                conn.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Send "voicesent" message to serial number.
     *
     * @param serial of device.
     * @param action value of "ep".
     * @param time   value of "bk".
     * @param url    value of "objkey".
     * @param cb     to return.
     */
    public void sendVoiceSent(String serial, String action, String time, String url, ReplyHandler cb) {
        JSONObject json = new JSONObject();
        try {
            json.put("peer", serial);
            json.put("cmd", "voicesent");
            json.put("wakeup", 1);
            json.put("ep", action);
            json.put("bk", time);
            json.put("objkey", url);
            sendWsRequest("relay", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Stores the message first and sends it only if insertMessage gave an id; otherwise -1 is
     * returned and nothing is sent. The message is stored with sentDone 1, and the reply then
     * updates the row to 0 for sent or -1 for failed before cb runs through a second post to the
     * main thread.
     */
    public long sendMsg(CloudMessage msg, ReplyHandler cb) {
        JSONObject json = new JSONObject();
        try {
            CloudStorage cloud = CloudConfig.getCloud();
            if (cloud != null) {
                msg.from = cloud.getOwnerId();
            }
            // The peer goes in "uid" for a device and "sn" for a user; any other role sends
            // neither.
            if (userRole == ROLE_DEVICE) {
                json.put("uid", msg.to);
            } else if (userRole == ROLE_USER) {
                json.put("sn", msg.to);
            }
            json.put("msgtp", msg.msgType);
            json.put("cont", msg.content);
            json.put("persist", msg.status);
            msg.sentDone = 1;
            long id = -1;
            if (cloud != null) {
                id = cloud.insertMessage(msg);
            }
            if (id == -1) {
                return -1;
            }
            final long finalId = id;
            msg.cookie = sendWsRequest("sendmsg", json, new ReplyHandler() {
                @Override
                public void onReply(int code,
                                    JSONObject json, byte[] data) {
                    int ret = -1;
                    if (json != null) {
                        ret = json.optInt("ret", -1);
                    }
                    // Only ret 0 counts as sent; a null json from a closed socket gives -1.
                    if (ret == 0) {
                        Log.d(TAG, "SendMsg ok:" + msg.content);
                        CloudStorage cs = CloudConfig.getCloud();
                        if (cs != null) {
                            cs.updateSentDone(finalId, 0);
                        }
                    } else {
                        Log.d(TAG, "SendMsg failed:" + msg.content);
                        CloudStorage cs = CloudConfig.getCloud();
                        if (cs != null) {
                            cs.updateSentDone(finalId, -1);
                        }
                    }
                    if (cb != null) {
                        dispatchReply(cb, code, json, data);
                    }
                }
            });
            return msg.cookie;

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return -1;
    }

    /**
     * Same request as sendMsg, but nothing is stored and the cookie is returned whether or not
     * storage exists.
     */
    public long sendAppointMsg(CloudMessage msg, ReplyHandler cb) {
        JSONObject json = new JSONObject();
        try {
            CloudStorage cloud = CloudConfig.getCloud();
            if (cloud != null) {
                msg.from = cloud.getOwnerId();
            }
            if (userRole == ROLE_DEVICE) {
                json.put("uid", msg.to);
            } else if (userRole == ROLE_USER) {
                json.put("sn", msg.to);
            }
            json.put("msgtp", msg.msgType);
            json.put("cont", msg.content);
            json.put("persist", msg.status);
            msg.sentDone = 1;
            msg.cookie = sendWsRequest("sendmsg", json, new ReplyHandler() {
                @Override
                public void onReply(int code,
                                    JSONObject json, byte[] data) {
                    int ret = -1;
                    if (json != null) {
                        ret = json.optInt("ret", -1);
                    }
                    if (ret == 0) {
                        Log.d(TAG, "SendAppointMsg ok:" + msg.content);
                    } else {
                        Log.d(TAG, "SendAppointMsg failed:" + msg.content);
                    }
                    if (cb != null) {
                        dispatchReply(cb, code, json, data);
                    }
                }
            });
            return msg.cookie;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return -1;
    }

    public void requestBond(String deviceSn, String connector, ReplyHandler cb) {
        JSONObject json = new JSONObject();
        try {
            json.put("sn", deviceSn);
            json.put("uname", connector);
            sendWsRequest("requestbond", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Drops a pending handler, so a later reply to that cookie is routed as a server event. For a
     * relay, the caller's handler is at the returned cookie + 1.
     */
    public void removeReplyById(long id) {
        synchronized (replyHandlers) {
            ReplyHandler handler = replyHandlers.remove(id);
            Log.d(TAG, "rm " + id + " reply handler=" + handler);
        }
    }

    /**
     * Removes each entry holding this exact object, compared by identity, and returns the count; a
     * relay's RelayReplyHandler is a different object and stays.
     */
    public int removeReplyHandler(ReplyHandler replyHandler) {
        int count = 0;
        synchronized (replyHandlers) {
            Iterator<Map.Entry<Long, ReplyHandler>> iter = replyHandlers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, ReplyHandler> entry = iter.next();
                ReplyHandler handler = entry.getValue();
                if (handler == replyHandler) {
                    iter.remove();
                    ++count;
                }
            }
        }
        Log.d(TAG, "rm " + replyHandler + " count=" + count);
        return count;
    }

    /**
     * Sent with no handler; the answer arrives with f "bondlist" and goes to handleBondList.
     */
    private void requestBondList() {
        JSONObject json = new JSONObject();
        try {
            sendWsRequest("bondlist", json, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void deleteAccount(ReplyHandler cb) {
        if (userRole != ROLE_USER) {
            Log.w(TAG, "delAccount is used for user only:" + userRole);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            sendWsRequest("unregister", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Both delete variants send a gpslist request with delete 1, one selecting by filename and the
     * other by day.
     */
    public void deleteGpsDataByName(String deviceName, String file, ReplyHandler cb) {
        if (userRole != ROLE_USER) {
            Log.w(TAG, "deleteGpsData is used for user only:" + userRole);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("sn", deviceName);
            json.put("filename", file);
            json.put("delete", 1);
            json.put("spurl", 1);
            sendWsRequest("gpslist", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void deleteGpsDataByDay(String deviceName, String day, ReplyHandler cb) {
        if (userRole != ROLE_USER) {
            Log.w(TAG, "deleteGpsData is used for user only:" + userRole);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("sn", deviceName);
            json.put("day", day);
            json.put("delete", 1);
            json.put("spurl", 1);
            sendWsRequest("gpslist", json, cb);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void addListener(CloudCallback cb) {
        listener.registerCallback(cb);
    }

    public void removeListener(CloudCallback cb) {
        listener.unregisterCallback(cb);
    }

    /**
     * Keeps at most one pending heartbeat, due heartbeatTimeout ms after the latest send or "k",
     * so heartbeats go out only when the link has been idle.
     */
    private void resetHeartbeat() {
        workHandler.removeMessages(EVENT_HEARTBEAT_WAIT);
        workHandler.sendEmptyMessageDelayed(EVENT_HEARTBEAT_WAIT, heartbeatTimeout);
    }

    /**
     * Runs on the work thread. It sends binary when data is given and text otherwise. With no open
     * client it returns false without sending, and the request's handler stays in replyHandlers
     * until the next closeWebSocket. A send failure closes the socket and fails pending replies.
     */
    private boolean doSendData(String text, byte[] data) {
        try {
            if (socketClient != null && socketClient.isOpen()) {
                if (data != null) {
                    socketClient.send(data);
                } else {
                    socketClient.send(text);
                }
                resetHeartbeat();
                return true;
            } else {
                Log.w(TAG, "doSendWebsocketData: WebSocket isOpen:" + ((socketClient != null) ? socketClient.isOpen() : "null"));
            }
        } catch (Exception e) {
            Log.w(TAG, "doSendWebsocketData: ", e);
            closeWebSocket(e);
        }
        return false;
    }

    /**
     * Builds the userlogin request with the uid, the native hash as "h", the saved msgindex as
     * msgidx, p 100 and the version. nickname and img are added only when they differ from the
     * saved login_nickname and login_headimgurl, or when no image was saved.
     */
    public void sendUserLogin(String uid, String userName, String userImg, String deviceVersion) {
        String savedNick = "";
        String savedImg;

        String hash = nativeGetHash(uid);
        CloudStorage cs = CloudConfig.getCloud();
        if (cs != null) {
            String val = cs.getMisc("login_nickname");
            savedImg = cs.getMisc("login_headimgurl");
            if (val == null) {
                val = "";
            }
            if (savedImg != null) {
                savedNick = val;
            }
        } else {
            savedImg = "";
        }

        // Example: saved "A" and "u" with a call passing "A" and "u" sends no nickname or img;
        // changing either one sends both.
        boolean userInfoIsChanged = savedImg == null
                || !savedNick.equals(userName) || !savedImg.equals(userImg);

        long msgIndex = 0;
        if (cs != null) {
            String stored = cs.getMisc("msgindex");
            if (stored != null) {
                msgIndex = Long.parseLong(stored);
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            if (userInfoIsChanged) {
                json.put("nickname", userName);
                json.put("img", userImg);
            }
            json.put("msgidx", msgIndex);
            json.put("h", hash);
            json.put("p", 100);
            json.put("ver", deviceVersion);
            // No handler is registered; the answer arrives with f "userlogin" and goes to
            // handleUserLogin.
            sendWsRequest("userlogin", json, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }

    }
}
