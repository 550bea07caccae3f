/*
 * Stand-in for the car cloud WebSocket server (ws://ws8.cloudserver.example:8000, not available), which also answers
 * for the DVRs through its relay. It speaks the protocol WebSocketUtil uses (requests "<type>:<cookie><json>",
 * replies and pushes as JSON) and keeps what it is sent: accounts, bonds, devices, messages, GPS track days.
 * Tests and the start add devices, push messages and GPS fixes, and register how a DVR answers a relay command.
 */
package com.car.stub;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudServerStub {
    /** Base URL of the track files it serves over HTTP (through StubHttp). */
    public static final String TRACK_HOST = "api.cloudserver.example";
    private static final String TRACK_PATH = "/gpstrack/";

    /** How a DVR answers one relay command. */
    public interface RelayHandler {
        void handle(Relay relay) throws Exception;
    }

    /** One relayed request from a user to a DVR, and the DVR's way back. */
    public static final class Relay {
        public final String sn;
        public final String uid;
        public final JSONObject request;
        public final JSONObject device;

        Relay(String sn, String uid, JSONObject request, JSONObject device) {
            this.sn = sn;
            this.uid = uid;
            this.request = request;
            this.device = device;
        }

        private JSONObject head(JSONObject fields) throws JSONException {
            JSONObject json = new JSONObject(fields.toString());
            json.put("f", "relay").put("peer", sn);
            if (!json.has("cmd")) {
                json.put("cmd", request.optString("cmd"));
            }
            long relayid = request.optLong("relayid");
            if (relayid != 0) {
                json.put("relayid", relayid);
            }
            return json;
        }

        /** A partial answer (cont:1): the request stays open. */
        public void progress(JSONObject fields) throws JSONException {
            send(uid, head(fields).put("cont", 1).toString());
        }

        /** The final answer. */
        public void reply(JSONObject fields) throws JSONException {
            send(uid, head(fields).toString());
        }
    }

    private static final Map<Integer, Server> servers = new HashMap<>();
    private static final Map<String, RelayHandler> relays = new ConcurrentHashMap<>();
    private static final Map<WebSocket, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private static final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private static final Map<String, TreeMap<String, ByteArrayOutputStream>> tracks = new HashMap<>();
    private static final Map<String, String> pickups = new HashMap<>();
    private static final Map<Integer, String> redirects = new HashMap<>();
    private static long busyUntil;
    private static int retry;
    private static int nextId = 1000;
    private static long nextMsgIndex = 1;

    private CloudServerStub() {
    }

    /** One listening port; every port shares the state. */
    private static final class Server extends WebSocketServer {
        private final int port;
        private volatile boolean listening;

        Server(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            this.port = port;
        }

        @Override
        public void onStart() {
            listening = true;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            sessions.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            handle(conn, port, message);
        }
    }

    /** The server at the port the app's URL names (127.0.0.1:8000), and the track files' HTTP route. Idempotent. */
    public static void start() {
        start(8000);
    }

    /** One more server on another port, sharing the state (a redirect target). Idempotent. */
    public static synchronized void start(int port) {
        if (servers.containsKey(port)) {
            return;
        }
        StubHttp.start();
        StubHttp.route(TRACK_HOST, TRACK_PATH, ex -> {
            String[] parts = ex.getRequestURI().getPath().substring(TRACK_PATH.length()).split("/");
            byte[] data = parts.length == 2 ? track(parts[0], parts[1]) : null;
            StubHttp.reply(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
        });
        if (servers.isEmpty()) {
            defaultRelays();
        }
        Server server = new Server(port);
        server.start();
        servers.put(port, server);
        long deadline = System.currentTimeMillis() + 5000;
        while (!server.listening && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private static void defaultRelays() {
        relays.put("tp", CloudServerStub::capture);
        relays.put("vr", CloudServerStub::capture);
        relays.put("settings", CloudServerStub::settings);
    }

    /** Forgets everything it was sent, drops every connection and puts back its own tp, vr and settings handlers. */
    public static void reset() {
        defaultRelays();
        synchronized (CloudServerStub.class) {
            accounts.clear();
            devices.clear();
            tracks.clear();
            pickups.clear();
            redirects.clear();
            busyUntil = 0;
        }
        for (WebSocket conn : new ArrayList<>(sessions.keySet())) {
            conn.close();
        }
        sessions.clear();
    }

    /** Drops the connections of a user (as when the server restarts); the app reconnects. */
    public static void disconnect(String uid) {
        for (WebSocket conn : connections(uid)) {
            conn.close();
        }
    }

    /** Registers how the DVRs answer a relay command (replaces the one before). */
    public static void relay(String cmd, RelayHandler handler) {
        relays.put(cmd, handler);
    }

    /** A DVR known to the cloud, created when new; sets its online state and tells its bound users. Fields may be added to the returned object. */
    public static JSONObject device(String sn, boolean online) {
        JSONObject device;
        List<String> users = new ArrayList<>();
        synchronized (CloudServerStub.class) {
            device = devices.get(sn);
            try {
                if (device == null) {
                    device = new JSONObject().put("sn", sn).put("nickname", sn).put("module", "DVR").put("manufact", "stub")
                            .put("fw", "1.0").put("flag", 0).put("imei", "").put("iccid", "").put("settings", new JSONObject());
                    devices.put(sn, device);
                }
                device.put("online", online ? 1 : 0);
                for (JSONObject account : accounts.values()) {
                    if (account.getJSONObject("bonds").has(sn)) {
                        users.add(account.getString("uid"));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String uid : users) {
            send(uid, "{\"f\":\"devicelogin\",\"sn\":\"" + sn + "\",\"online\":" + (online ? 1 : 0) + "}");
        }
        return device;
    }

    /** The account of a user id, as kept (uid, id, nickname, img, bonds {sn: bondtime}, bondtime, msgs [unacked]), or null. */
    public static synchronized JSONObject account(String uid) {
        return accounts.get(uid);
    }

    /** Bonds a user to a DVR (the account is created when new) and pushes the new device list. */
    public static void bond(String uid, String sn) {
        if (!devices.containsKey(sn)) {
            device(sn, false);
        }
        synchronized (CloudServerStub.class) {
            try {
                account(uid, null, null).getJSONObject("bonds").put(sn, System.currentTimeMillis());
                account(uid).put("bondtime", System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        send(uid, bondList(uid, null));
    }

    /** Stores a message for a user and pushes it when the user is online; it stays until acknowledged. Returns its index. */
    public static long message(String uid, String from, String msgtp, String cont) {
        JSONObject msg;
        synchronized (CloudServerStub.class) {
            try {
                msg = new JSONObject().put("msgidx", nextMsgIndex++).put("from", from).put("to", uid).put("msgtp", msgtp)
                        .put("cont", cont).put("sendtime", System.currentTimeMillis() / 1000).put("download", "");
                account(uid, null, null).getJSONArray("msgs").put(msg);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        send(uid, "{\"f\":\"msglist\",\"list\":[" + msg + "]}");
        return msg.optLong("msgidx");
    }

    /** A GPS fix of a DVR (time in s, degrees, packed extra word): added to its track of that day, pushed to subscribers. */
    public static void gps(String sn, long time, double lat, double lon, int ex) {
        int la = (int) Math.round(lat * 1000000);
        int lo = (int) Math.round(lon * 1000000);
        List<String> subscribers = new ArrayList<>();
        synchronized (CloudServerStub.class) {
            ByteArrayOutputStream day = tracks.computeIfAbsent(sn, k -> new TreeMap<>())
                    .computeIfAbsent(day(time), k -> new ByteArrayOutputStream());
            DataOutputStream out = new DataOutputStream(day);
            try {
                out.writeInt((int) time);
                out.writeInt(la);
                out.writeInt(lo);
                out.writeInt(ex);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (JSONObject account : accounts.values()) {
                JSONArray gps = account.optJSONArray("subgps");
                for (int i = 0; gps != null && i < gps.length(); i++) {
                    if (sn.equals(gps.optString(i))) {
                        subscribers.add(account.optString("uid"));
                    }
                }
            }
        }
        for (String uid : subscribers) {
            send(uid, "{\"f\":\"curgps\",\"sn\":\"" + sn + "\",\"tm\":" + time + ",\"lat\":" + la + ",\"lon\":" + lo + ",\"ex\":" + ex + "}");
        }
    }

    /** A DVR's track of a day (yyyy-MM-dd): 16-byte big-endian records {time s, lat*1e6, lon*1e6, extra}, or null. */
    public static synchronized byte[] track(String sn, String day) {
        TreeMap<String, ByteArrayOutputStream> days = tracks.get(sn);
        ByteArrayOutputStream data = days == null ? null : days.get(day);
        return data == null ? null : data.toByteArray();
    }

    /** The DVR a pick-up share token was given for, or null. */
    public static synchronized String pickup(String token) {
        return pickups.get(token);
    }

    /** Logins at this port are told the server moved to url (302). */
    public static synchronized void redirect(int port, String url) {
        redirects.put(port, url);
    }

    /** Logins are told to come back later (17) for the next millis. */
    public static synchronized void busy(int millis) {
        busyUntil = System.currentTimeMillis() + millis;
        retry = millis;
    }

    static List<WebSocket> connections(String uid) {
        List<WebSocket> list = new ArrayList<>();
        for (Map.Entry<WebSocket, String> e : sessions.entrySet()) {
            if (e.getValue().equals(uid) && e.getKey().isOpen()) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    static void send(String uid, String text) {
        for (WebSocket conn : connections(uid)) {
            conn.send(text);
        }
    }

    private static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000));
    }

    private static JSONObject account(String uid, String nickname, String img) throws JSONException {
        JSONObject account = accounts.get(uid);
        if (account == null) {
            account = new JSONObject().put("uid", uid).put("id", nextId++).put("nickname", "").put("img", "")
                    .put("bonds", new JSONObject()).put("bondtime", 0).put("msgs", new JSONArray()).put("subgps", new JSONArray());
            accounts.put(uid, account);
        }
        if (nickname != null) {
            account.put("nickname", nickname).put("img", img == null ? "" : img);
        }
        return account;
    }

    private static synchronized String bondList(String uid, String cookie) {
        try {
            JSONObject reply = new JSONObject().put("f", "bondlist").put("ret", 0);
            if (cookie != null) {
                reply.put("cookie", cookie);
            }
            JSONArray list = new JSONArray();
            JSONObject bonds = account(uid, null, null).getJSONObject("bonds");
            for (java.util.Iterator<String> it = bonds.keys(); it.hasNext(); ) {
                String sn = it.next();
                JSONObject device = new JSONObject(devices.get(sn).toString());
                device.remove("settings");
                list.put(device.put("status", 0).put("bondtime", bonds.getLong(sn)));
            }
            return reply.put("list", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(WebSocket conn, int port, String message) {
        if (message.equals("k")) {
            conn.send("{\"f\":\"k\"}");
            return;
        }
        int colon = message.indexOf(':');
        int brace = message.indexOf('{');
        if (colon < 0 || brace < colon) {
            return;
        }
        String type = message.substring(0, colon);
        String cookie = message.substring(colon + 1, brace);
        try {
            JSONObject req = new JSONObject(message.substring(brace));
            String reply = type.equals("userlogin") ? login(conn, port, cookie, req) : request(sessions.get(conn), type, cookie, req);
            if (reply != null) {
                conn.send(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String login(WebSocket conn, int port, String cookie, JSONObject req) throws JSONException {
        String uid = req.optString("uid");
        JSONObject reply = new JSONObject().put("f", "userlogin").put("cookie", cookie);
        JSONObject pending = null;
        List<WebSocket> others;
        synchronized (CloudServerStub.class) {
            JSONObject account = accounts.get(uid);
            if (redirects.containsKey(port)) {
                return reply.put("ret", 302).put("redirect", redirects.get(port)).toString();
            } else if (System.currentTimeMillis() < busyUntil) {
                return reply.put("ret", 17).put("retry", retry).toString();
            } else if (uid.isEmpty() || !StubHash.hash(uid).equals(req.optString("h"))) {
                return reply.put("ret", 1).put("err", "bad signature").toString();
            } else if ((account == null || account.optString("nickname").isEmpty()) && !req.has("nickname")) {
                return reply.put("ret", 2).put("err", "profile needed").toString();
            }
            account = account(uid, req.has("nickname") ? req.optString("nickname") : null, req.optString("img"));
            long msgidx = req.optLong("msgidx");
            JSONArray msgs = account.getJSONArray("msgs");
            JSONArray list = new JSONArray();
            for (int i = msgs.length() - 1; i >= 0; i--) {
                if (msgs.getJSONObject(i).getLong("msgidx") <= msgidx) {
                    msgs.remove(i);     // the app has it
                }
            }
            for (int i = 0; i < msgs.length(); i++) {
                list.put(msgs.get(i));
            }
            if (list.length() > 0) {
                pending = new JSONObject().put("f", "msglist").put("list", list);
            }
            reply.put("ret", 0).put("id", account.getInt("id")).put("k", 60000).put("bondtime", account.getLong("bondtime"))
                    .put("msgidx", nextMsgIndex - 1).put("servtime", String.valueOf(System.currentTimeMillis() / 1000));
            others = connections(uid);
            sessions.put(conn, uid);
        }
        for (WebSocket other : others) {
            if (other != conn) {
                sessions.remove(other);
                other.send("{\"f\":\"cmd\",\"cmd\":\"logout\"}");
            }
        }
        conn.send(reply.toString());
        return pending == null ? null : pending.toString();
    }

    private static String request(String uid, String type, String cookie, JSONObject req) throws Exception {
        if (uid == null) {
            return null;    // not logged in
        }
        JSONObject reply = new JSONObject().put("f", type).put("cookie", cookie).put("ret", 0);
        String sn = req.optString("sn");
        synchronized (CloudServerStub.class) {
            JSONObject account = account(uid, null, null);
            JSONObject bonds = account.getJSONObject("bonds");
            switch (type) {
                case "bondlist":
                    return bondList(uid, cookie);
                case "msglist":     // acknowledged
                    JSONArray acked = req.getJSONArray("list");
                    JSONArray msgs = account.getJSONArray("msgs");
                    for (int i = msgs.length() - 1; i >= 0; i--) {
                        for (int j = 0; j < acked.length(); j++) {
                            if (msgs.getJSONObject(i).getLong("msgidx") == acked.getLong(j)) {
                                msgs.remove(i);
                                break;
                            }
                        }
                    }
                    return null;
                case "requestbond":
                    JSONObject device = devices.get(sn);
                    if (device == null) {
                        return reply.put("ret", 5).toString();
                    } else if (bonds.has(sn)) {
                        return reply.put("ret", 8).toString();
                    } else if (device.optInt("online") == 0) {
                        return reply.put("ret", 7).toString();
                    } else if (device.optBoolean("unreachable")) {    // its link to the cloud is down: network error
                        return reply.put("ret", -1).toString();
                    }
                    break;  // the DVR accepts: bonded below
                case "removebond":
                    if (bonds.remove(sn) == null) {
                        return reply.put("ret", 5).toString();
                    }
                    account.put("bondtime", System.currentTimeMillis());
                    send(uid, reply.toString());
                    return bondList(uid, null);
                case "unregister":
                    accounts.remove(uid);
                    return reply.toString();
                case "sendmsg":
                    if (!bonds.has(sn)) {
                        return reply.put("ret", 5).toString();
                    }
                    JSONObject msg = new JSONObject().put("msgidx", nextMsgIndex++).put("from", uid).put("msgtp", req.optString("msgtp"))
                            .put("cont", req.optString("cont")).put("sendtime", System.currentTimeMillis() / 1000);
                    JSONObject inbox = devices.get(sn);
                    if (!inbox.has("inbox")) {
                        inbox.put("inbox", new JSONArray());
                    }
                    inbox.getJSONArray("inbox").put(msg);
                    return reply.toString();
                case "cmd":
                    return command(uid, account, bonds, reply, req);
                case "gpslist":
                    return gpsList(bonds, reply, req);
                case "relay":
                    break;
                default:
                    return reply.put("ret", 22).put("err", "unknown request").toString();
            }
        }
        if (type.equals("requestbond")) {
            send(uid, reply.toString());
            send(uid, "{\"f\":\"ackbond\",\"sn\":\"" + sn + "\"}");
            bond(uid, sn);
            return null;
        }
        return relay(uid, reply, req);
    }

    private static String command(String uid, JSONObject account, JSONObject bonds, JSONObject reply, JSONObject req)
            throws JSONException {
        String sn = req.optString("sn");
        if (!bonds.has(sn)) {
            return reply.put("ret", 5).toString();
        }
        switch (req.optString("cmd")) {
            case "pickup":
                String token = StubHash.hash(uid + "/" + sn + "/" + System.nanoTime());
                pickups.put(token, sn);
                return reply.put("token", token).toString();
            case "subgps":
                JSONArray gps = account.getJSONArray("subgps");
                for (int i = gps.length() - 1; i >= 0; i--) {
                    if (sn.equals(gps.optString(i))) {
                        gps.remove(i);
                    }
                }
                if (req.optInt("on") == 1) {
                    gps.put(sn);
                }
                return reply.toString();
            default:
                return reply.put("ret", 22).put("err", "unknown command").toString();
        }
    }

    private static String gpsList(JSONObject bonds, JSONObject reply, JSONObject req) throws JSONException {
        String sn = req.optString("sn");
        if (!bonds.has(sn)) {
            return reply.put("ret", 5).toString();
        }
        TreeMap<String, ByteArrayOutputStream> days = tracks.computeIfAbsent(sn, k -> new TreeMap<>());
        if (req.optInt("delete") == 1) {
            String day = req.has("filename") ? req.optString("filename").replaceFirst(".*/", "") : req.optString("day");
            if (day.isEmpty()) {
                days.clear();
            } else if (days.remove(day) == null) {
                reply.put("ret", 5);
            }
            return reply.toString();
        }
        JSONArray list = new JSONArray();
        JSONArray lens = new JSONArray();
        JSONArray urls = new JSONArray();
        String start = req.optString("startdate");
        for (Map.Entry<String, ByteArrayOutputStream> e : days.entrySet()) {
            if (start.isEmpty() || start.equals(e.getKey())) {
                list.put(e.getKey());
                lens.put(e.getValue().size());
                urls.put(sn + "/" + e.getKey());
            }
        }
        reply.put("list", list).put("lens", lens);
        if (req.optInt("spurl") == 1) {
            reply.put("urlsuffixes", urls).put("urlprefix", "http://" + TRACK_HOST + TRACK_PATH);
        }
        return reply.toString();
    }

    private static String relay(String uid, JSONObject ack, JSONObject req) throws JSONException {
        String sn = req.optString("peer");
        JSONObject device;
        synchronized (CloudServerStub.class) {
            device = devices.get(sn);
            if (device == null || !account(uid, null, null).getJSONObject("bonds").has(sn)) {
                return ack.put("f", "relay").put("ret", 5).toString();
            } else if (device.optInt("online") == 0) {
                return ack.put("f", "relay").put("ret", 7).toString();
            }
        }
        RelayHandler handler = relays.get(req.optString("cmd"));
        Relay relay = new Relay(sn, uid, req, device);
        send(uid, ack.put("f", "relay").toString());
        new Thread(() -> {
            try {
                if (handler != null) {
                    handler.handle(relay);
                } else if (req.optLong("relayid") != 0) {
                    relay.reply(new JSONObject().put("ret", 22).put("err", "unsupported"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "relay " + req.optString("cmd")).start();
        return null;
    }

    /** The DVR takes a photo (tp) or records a clip (vr): progress while capturing and uploading, then done. */
    private static void capture(Relay r) throws Exception {
        String step = r.request.optString("cmd").equals("tp") ? "tping" : "vring";
        for (int prog = 0; prog <= 100; prog += 50) {
            r.progress(new JSONObject().put("cmd", step).put("prog", prog));
        }
        for (int prog = 0; prog <= 100; prog += 50) {
            r.progress(new JSONObject().put("cmd", "upl").put("prog", prog));
        }
        r.progress(new JSONObject().put("cmd", "capd").put("prog", 100));
        r.reply(new JSONObject().put("cmd", step));
    }

    /** The DVR's settings: "set" merges groups into what it keeps, "get" answers the groups asked for. */
    private static void settings(Relay r) throws Exception {
        JSONObject kept = r.device.getJSONObject("settings");
        JSONObject reply = new JSONObject().put("ret", 0);
        synchronized (CloudServerStub.class) {
            JSONObject set = r.request.optJSONObject("set");
            for (java.util.Iterator<String> it = set == null ? null : set.keys(); it != null && it.hasNext(); ) {
                String group = it.next();
                JSONObject values = set.getJSONObject(group);
                JSONObject target = kept.optJSONObject(group);
                if (target == null) {
                    kept.put(group, target = new JSONObject());
                }
                for (java.util.Iterator<String> k = values.keys(); k.hasNext(); ) {
                    String name = k.next();
                    target.put(name, values.get(name));
                }
            }
            JSONObject get = r.request.optJSONObject("get");
            JSONArray what = get == null ? null : get.optJSONArray("what");
            if (what != null) {
                JSONObject groups = new JSONObject();
                for (int i = 0; i < what.length(); i++) {
                    if (kept.has(what.getString(i))) {
                        groups.put(what.getString(i), kept.get(what.getString(i)));
                    }
                }
                reply.put("get", groups);
            }
        }
        r.reply(reply);
    }
}
