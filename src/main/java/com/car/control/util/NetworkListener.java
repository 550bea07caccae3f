/*
 * Listens for DVR announcements on UDP port 8130 in a daemon thread. Each datagram is parsed as
 * JSON into a ServerInfo whose address comes from the sender. The ServerInfo is passed to the
 * callback on this listener thread, not the main thread. The loop runs until the socket fails;
 * start the thread once.
 */
package com.car.control.util;

import android.util.Log;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Finds the DVRs on the LAN: each DVR broadcasts a UDP datagram holding a JSON object
 * {"name","sn","id","port"} to {@link #PORT}; the sender's address is the DVR's.
 */
public class NetworkListener extends Thread {
    private static final String TAG = "NetworkListener";
    public static final int PORT = 8130;

    /** A DVR found on the LAN. */
    public static class ServerInfo {
        public String name;
        public String serialNumber;
        public String deviceId;
        public String ipAddress;
        public int port;
        public int count;   // announcements heard
        public String tip;

        @Override
        public String toString() {
            // Falls back to the serial number when the announcement gave no name, since optString
            // yields an empty string for a missing key.
            return name != null && name.length() > 0 ? name : serialNumber;
        }
    }

    public interface Callback {
        void onServerFound(ServerInfo info);
    }

    private final Callback callback;

    public NetworkListener(Callback callback) {
        super(TAG);
        this.callback = callback;
        setDaemon(true);
    }

    @Override
    public void run() {
        // The socket is created unbound because address reuse has to be set before bind takes
        // effect.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);   // every app process on the phone may listen
            socket.bind(new InetSocketAddress(PORT));
            // A datagram longer than 1024 bytes is cut off, and its truncated JSON then fails to
            // parse and is logged.
            byte[] buf = new byte[1024];
            while (true) {
                // A fresh packet each round restores the full buffer length, which receive would
                // otherwise shrink to the previous datagram's size.
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                // Errors are caught per datagram, so one malformed announcement doesn't stop the
                // listener.
                try {
                    JSONObject json = new JSONObject(new String(buf, 0, packet.getLength(), "UTF-8"));
                    ServerInfo info = new ServerInfo();
                    info.name = json.optString("name");
                    info.serialNumber = json.optString("sn");
                    // With no "id", the device id falls back to the serial number; with no "port",
                    // the port falls back to 80.
                    info.deviceId = json.optString("id", info.serialNumber);
                    info.port = json.optInt("port", 80);
                    info.ipAddress = packet.getAddress().getHostAddress();
                    callback.onServerFound(info);
                } catch (Exception e) {
                    Log.w(TAG, "bad announcement", e);
                }
            }
        } catch (Exception e) {
            // Reached when binding fails, for example when the port can't be taken, or when
            // receive throws; the thread then ends.
            Log.w(TAG, "listener stopped", e);
        }
    }
}
