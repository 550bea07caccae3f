/*
 * Keeps one shared instance that learns of DVRs from NetworkListener announcements and follows the
 * control link through DeviceClient callbacks. onServerFound merges each announcement by serial
 * number, records when it was heard and may pick a server. selectServer stores that server's
 * address in the static ip and port and starts DeviceClient's connect. onOpen marks the selection
 * connected and onClose clears it. Callbacks come from other threads, so the list and server
 * fields change under the instance lock, and preview updates are posted to the main thread.
 */
package com.car.control.dvr;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.car.control.DeviceClient;
import com.car.control.util.NetworkListener;
import com.car.control.util.TrackParser;
import com.media.tool.GpsPoint;

import org.java_websocket.handshake.ServerHandshake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DVR on the LAN: the ones heard announcing themselves, the one selected (the first heard unless the user
 * picks another) and its control link ({@link DeviceClient}). Its state is shown by the preview tab.
 */
public class CameraManager implements NetworkListener.Callback, DeviceClient.Listener {
    /**
     * Milliseconds after its last announcement before a DVR drops out of getSearchedDevices.
     */
    private static final long HEARD_MS = 5000;
    private static CameraManager instance;
    private static CameraPreviewView previewView;

    /**
     * Copied from the server on each selectServer; they keep these defaults until the first
     * selection.
     */
    public static String ip = "";
    public static int port = 80;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NetworkListener.ServerInfo> searched = new ArrayList<>();
    private final Map<String, Long> lastHeard = new HashMap<>();
    private NetworkListener.ServerInfo currentServer;
    private NetworkListener.ServerInfo connectedServer;
    private boolean videoStream;
    private String softwareVersion;

    /**
     * The first call registers for link events and starts listening for announcements, so both
     * begin only once something asks for the instance.
     */
    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
            DeviceClient.getInstance().addListener(instance);
            new NetworkListener(instance).start();
        }
        return instance;
    }

    /**
     * Also creates the instance, so attaching a preview starts discovery.
     */
    static void setPreviewView(CameraPreviewView view) {
        previewView = view;
        getInstance();
    }

    public static CameraPreviewView getPreviewView() {
        return previewView;
    }

    /** the DVR selected on the LAN, connected or not */
    public static NetworkListener.ServerInfo getCurrentServer() {
        return getInstance().currentServer;
    }

    /** the DVR whose control link is open, or null */
    public static NetworkListener.ServerInfo getConnectedDevice() {
        return getInstance().connectedServer;
    }

    public static boolean isOnline() {
        return getConnectedDevice() != null;
    }

    public static CameraManager getConnectManager() {
        // Null while no link is open.
        return isOnline() ? instance : null;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /** the DVR streams H.264 (it told its video format) rather than JPEG frames */
    public static boolean isVideoStreamDevice() {
        return isOnline() && instance.videoStream;
    }

    /** the DVR answers cgi-bin/Config.cgi on its HTTP port */
    public static boolean isCgiDevice() {
        // videoStream is set from a reported video format and cleared on close, so an online DVR
        // that has reported no format counts as a CGI device.
        return isOnline() && !instance.videoStream;
    }

    /** the GPS track embedded in a DVR video */
    public static List<GpsPoint> loadGpsPoints(String path) {
        byte[] data = GpsPoint.parseGpsData(path);
        // Null when the file holds no GPS data.
        return data == null ? null : TrackParser.parse(data, false, false, false);
    }

    /** the DVRs heard in the last seconds */
    public synchronized List<NetworkListener.ServerInfo> getSearchedDevices() {
        List<NetworkListener.ServerInfo> list = new ArrayList<>();
        for (NetworkListener.ServerInfo info : searched) {
            // Uses elapsedRealtime, which does not jump when the wall clock changes; a DVR last
            // heard 6000 ms ago, for example, is left out.
            long age = SystemClock.elapsedRealtime() - lastHeard.get(info.serialNumber);
            if (age >= 0 && age < HEARD_MS) list.add(info);
        }
        return list;
    }

    /** the DVRs reachable on the LAN now: the connected one */
    public List<NetworkListener.ServerInfo> getLanDevices() {
        List<NetworkListener.ServerInfo> list = new ArrayList<>();
        // Read once into a local, since onClose on another thread can clear the field.
        NetworkListener.ServerInfo info = connectedServer;
        if (info != null) {
            list.add(info);
        }
        return list;
    }

    public synchronized void selectDeviceById(String serial) {
        for (NetworkListener.ServerInfo info : searched) {
            if (info.serialNumber.equals(serial)) {
                selectServer(info);
                return;
            }
        }
    }

    public void selectServer(final NetworkListener.ServerInfo info) {
        synchronized (this) {
            currentServer = info;
            // The old link state no longer applies; onOpen sets the connected server again once
            // this connect opens.
            connectedServer = null;
            ip = info.ipAddress;
            port = info.port;
        }
        handler.post(() -> {
            if (previewView != null) previewView.onConnecting(info);
        });
        DeviceClient.getInstance().connect(info.ipAddress);
    }

    public void showAddDevice(boolean show) {
        if (previewView != null) {
            previewView.showServerList(show);
        }
    }

    @Override
    public void onServerFound(NetworkListener.ServerInfo info) {
        boolean select;
        synchronized (this) {
            NetworkListener.ServerInfo known = null;
            for (NetworkListener.ServerInfo s : searched) {
                // Matching by serial keeps one object per DVR, whose address is updated in place.
                if (s.serialNumber.equals(info.serialNumber)) known = s;
            }
            if (known == null) {
                searched.add(info);
                known = info;
            } else {
                known.ipAddress = info.ipAddress;
                known.port = info.port;
            }
            known.count++;
            lastHeard.put(known.serialNumber, SystemClock.elapsedRealtime());
            // Connects when nothing is selected yet, or when the announcer is the selected DVR and
            // no link is open, so a dropped link is retried on the next announcement;
            // announcements from other DVRs never switch the selection.
            select = currentServer == null
                    || (currentServer == known && connectedServer == null && !DeviceClient.getInstance().isConnected());
            // The stored object is the one selected, so currentServer is the same object as its
            // list entry.
            info = known;
        }
        handler.post(() -> {
            if (previewView != null) previewView.updateServerList();
        });
        if (select) {
            // Called outside the lock; it takes the lock itself and then posts and connects.
            selectServer(info);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        synchronized (this) {
            // The link that opened is taken to be the one for the current selection.
            connectedServer = currentServer;
        }
        handler.post(() -> {
            // Reads the field when the post runs, so it may be null if the link closed in between.
            if (previewView != null) previewView.onConnected(connectedServer);
        });
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        synchronized (this) {
            connectedServer = null;
            // The format flag belongs to the closed link; the next link has to report it again.
            videoStream = false;
        }
        handler.post(() -> {
            if (previewView != null) previewView.onDisconnected();
        });
    }

    @Override
    public void onSoftwareVersion(int cloudId, String version) {
        softwareVersion = version;
    }

    @Override
    public void onVideoFormat(int width, int height, int frameRate) {
        // Any positive width marks the DVR as a video streamer; a zero width leaves it counted as
        // a CGI device.
        videoStream = width > 0;
    }
}
