/*
 * Stand-in for the car DVR on the phone's Wi-Fi (a device): it broadcasts its announcement on 127.255.255.255:8130, answers
 * cgi-bin/Config.cgi over HTTP (through StubHttp, host 127.0.0.1), streams its preview on ws://127.0.0.1:8129
 * (webcam_preview: JPEG frames; webcam_preview_high: cookie + MPEG-TS packets and GPS packets; text status),
 * and takes the app's JSON commands on ws://127.0.0.1:8129/control, answering with its state. It keeps what it
 * is sent (settings, LEDs, photos taken, seeks) in `received` and its state fields.
 */
package com.car.stub;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class DvrStub {
    public static final String SERIAL = "DVR00012345";
    public static final String IMEI = "861234567890123";
    public static final String ICCID = "89860012345678901234";

    /** every command and CGI call received, in order */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    /** state set through the commands: "led.red", "generic.gps_enable", "adas.adas_config_x", "jt808.<key>", ... */
    public static final Map<String, Object> state = new ConcurrentHashMap<>();
    public static volatile boolean videoStream;
    public static volatile boolean sdcardMounted = true;
    public static volatile boolean recording = true;
    public static volatile int photos;

    private static WebSocketServer server;
    private static volatile boolean on;
    private static volatile int seekCookie;
    private static volatile int seekMode = 1;
    private static volatile boolean sensorTest;
    private static final long bootTime = System.currentTimeMillis();

    private DvrStub() {
    }

    /** powers the DVR on (it keeps its state while off) */
    public static synchronized void start() {
        on = true;
        if (server != null) {
            return;
        }
        StubHttp.start();
        StubHttp.route("127.0.0.1", "/cgi-bin/Config.cgi", ex -> {
            Map<String, String> q = StubHttp.query(ex);
            String property = q.get("property");
            received.add("cgi " + q.get("action") + " " + property);
            String body = "0\nOK\n";
            if ("set".equals(q.get("action")) && "Camera.Take.Photo".equals(property)) {
                photos++;
            } else if ("Camera.Recording.Status".equals(property)) {
                body += property + "=" + recording + "\n";
            } else if ("Dvr.Sdcard.Status.Mount".equals(property)) {
                body += property + "=" + sdcardMounted + "\n";
            }
            StubHttp.reply(ex, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
        });
        state.put("jt808.server", "127.0.0.1");
        state.put("jt808.port", 7611);
        state.put("jt808.phone", "13800000000");
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 8129)) {
            public void onStart() {
            }

            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                if (!on) {
                    conn.close();
                } else if (conn.getResourceDescriptor().startsWith("/control")) {
                    conn.send("{\"version\":{\"cloudid\":1,\"version\":\"V1.0.0\"}}");
                    if (videoStream) {
                        conn.send("{\"videoformat\":{\"width\":1280,\"height\":720,\"fps\":25}}");
                    }
                } else {
                    // Every preview socket hears the same fixed camera list (two cameras, front
                    // current), whatever the commands set.
                    conn.send("cmd:cameraNum:2,cameraDir:F,cameraDir:B,cameraCur:F,version:1");
                }
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
                received.add(message);
                try {
                    if (conn.getResourceDescriptor().startsWith("/control")) {
                        command(conn, new JSONObject(message));
                    } else {
                        seek(conn, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onError(WebSocket conn, Exception ex) {
            }
        };
        server.start();
        Thread t = new Thread(DvrStub::run, "DvrStub");
        t.setDaemon(true);
        t.start();
    }

    /** powers the DVR off: it stops announcing itself and drops its connections */
    public static synchronized void stop() {
        on = false;
        if (server != null) {
            for (WebSocket c : connections()) c.close();
        }
    }

    /** what the DVR's own GPS hears, pushed to the app as the "gps" state (the count is the satellites in view) */
    public static void sendNmea(String nmea) throws Exception {
        int count = 0;
        for (String line : nmea.split("\n")) {
            String[] f = line.split(",");
            if (f.length > 3 && f[0].endsWith("GSV") && "1".equals(f[2])) count += Integer.parseInt(f[3]);
        }
        JSONObject gps = new JSONObject().put("enable", true).put("satellites", count).put("nmea", nmea);
        sendControl(new JSONObject().put("gps", gps).toString());
    }

    /** a text message to the preview sockets, e.g. "cmd:" + an {"f":"adas","adasinfo":{..}} object */
    public static void sendPreview(String message) {
        for (WebSocket c : connections()) {
            if (c.getResourceDescriptor().startsWith("/webcam")) c.send(message);
        }
    }

    private static List<WebSocket> connections() {
        while (true) {
            try {
                return new ArrayList<>(server.connections());
            } catch (ConcurrentModificationException e) {
                Thread.yield();
            }
        }
    }

    private static void sendControl(String message) {
        for (WebSocket c : connections()) {
            if (c.getResourceDescriptor().startsWith("/control")) c.send(message);
        }
    }

    private static void command(WebSocket conn, JSONObject cmd) throws Exception {
        JSONObject reply = new JSONObject();
        JSONArray what = cmd.optJSONArray("what");
        if ("get".equals(cmd.optString("f")) && what != null) {
            for (int i = 0; i < what.length(); i++) {
                get(what.getString(i), reply);
            }
        } else if ("set".equals(cmd.optString("f"))) {
            for (String group : cmd.keySet()) {
                JSONObject o = cmd.optJSONObject(group);
                if (o != null) for (String k : o.keySet()) state.put(group + "." + k, o.get(k));
            }
        } else if ("self_test".equals(cmd.optString("action"))) {
            String item = cmd.optString("item");
            sensorTest = item.equals("gsensor") || (sensorTest && !item.equals("gsensor_end"));
            if (item.equals("sim_lock")) get("mobile", reply);
        } else if (cmd.optJSONObject("list") != null) {
            JSONObject list = cmd.getJSONObject("list");
            for (String k : list.keySet()) state.put(k, list.get(k));
            if (list.has("Camera.Take.Photo")) photos++;
            if (list.has("Camera.Take.face.Photo")) {
                reply.put("facerec", new JSONObject().put("mode", 2).put("ret", 0).put("uuid", ++photos)
                        .put("path", "/sdcard/face/" + photos + ".jpg"));
            }
        } else if (cmd.optJSONArray("list") != null) {
            JSONArray list = cmd.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                get(list.getString(i).equals("Camera.Recording.Status") ? "record" : "sdcard", reply);
            }
        }
        if (reply.length() > 0) conn.send(reply.toString());
    }

    private static void get(String what, JSONObject reply) throws Exception {
        switch (what) {
            case "cpuinfo":
                int cores = Runtime.getRuntime().availableProcessors();
                reply.put(what, new JSONObject().put("load", ManagementFactory.getOperatingSystemMXBean()
                        .getSystemLoadAverage() / cores).put("temp", sys("/sys/class/thermal/thermal_zone0/temp") / 1000.0)
                        .put("cores", cores).put("freq", sys("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq") / 1000)
                        .put("full", true).put("acc", state.getOrDefault("acc", true)));
                break;
            case "mobile":
                // The mobile details are fixed constants: nothing sent through set or list
                // commands changes them.
                reply.put(what, new JSONObject().put("imei", IMEI).put("iccid", ICCID).put("sn", SERIAL)
                        .put("deviceid", SERIAL).put("ready", true).put("rssi", -71).put("simlock", true)
                        .put("connected", true).put("enable", true).put("type", 13).put("usage", 0).put("qrcode", true));
                break;
            case "record":
                reply.put(what, new JSONObject().put("start", recording).put("num", 0)
                        .put("time", (System.currentTimeMillis() - bootTime) / 1000));
                break;
            case "sdcard":
                // A mounted card always reports the same fixed 32000 total and 16000 left, and an
                // unmounted one reports 0 for both.
                reply.put(what, new JSONObject().put("mounted", sdcardMounted).put("total", sdcardMounted ? 32000 : 0)
                        .put("left", sdcardMounted ? 16000 : 0));
                break;
            case "bondlist":
                reply.put(what, new JSONArray()).put("deviceid", SERIAL).put("cloudid", 1);
                break;
            case "update":
                reply.put(what, new JSONObject().put("percent", 0).put("version", "V1.0.0"));
                break;
            case "jt808":
                JSONObject jt = new JSONObject();
                for (Map.Entry<String, Object> e : state.entrySet()) {
                    if (e.getKey().startsWith("jt808.")) jt.put(e.getKey().substring(6), e.getValue());
                }
                reply.put(what, jt);
                break;
            case "facerec":
                reply.put(what, new JSONObject().put("mode", 0));
                break;
        }
    }

    private static long sys(String path) {
        try {
            return Long.parseLong(new String(Files.readAllBytes(Paths.get(path))).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** the app's seek commands: "{seekcookie:N,appVerion:4,seekmode:M,...}"; playback needs the SD card */
    private static void seek(WebSocket conn, String message) {
        for (String part : message.replaceAll("[{} ]", "").split(",")) {
            String[] kv = part.split(":");
            if (kv[0].equals("seekcookie")) seekCookie = Integer.parseInt(kv[1]);
            if (kv[0].equals("seekmode")) seekMode = Integer.parseInt(kv[1]);
        }
        if (seekMode != 1 && !sdcardMounted) {
            seekMode = 1;
            conn.send("cmd:seekmode:1,seekError:1");
        } else {
            conn.send("cmd:seekmode:" + seekMode);
        }
    }

    private static void run() {
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setBroadcast(true);
            byte[] beacon = new JSONObject().put("name", "DVR").put("sn", SERIAL).put("id", SERIAL).put("port", 80)
                    .toString().getBytes(StandardCharsets.UTF_8);
            for (int n = 0; ; n++) {
                if (!on) {
                    Thread.sleep(100);
                    continue;
                }
                if (n % 5 == 0) {
                    udp.send(new DatagramPacket(beacon, beacon.length, InetAddress.getByName("127.255.255.255"), 8130));
                }
                for (WebSocket c : connections()) {
                    try {
                        stream(c, n);
                    } catch (Exception e) {   // closed meanwhile
                    }
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** one tick of what the DVR sends on a connection: preview frames, GPS, its state */
    private static void stream(WebSocket c, int n) throws Exception {
        String path = c.getResourceDescriptor();
        if (path.equals("/webcam_preview")) {
            c.send(jpeg(n));
        } else if (path.equals("/webcam_preview_high") && seekCookie > 0) {
            byte[] ts = new byte[188];
            ts[0] = 0x47;
            // Each video packet is the four-byte seek cookie and a 188-byte MPEG-TS packet with
            // only its sync byte 0x47 set, so it carries no picture.
            c.send(ByteBuffer.allocate(192).putInt(seekCookie).put(ts).array());
            // The GPS packet does not follow a real fix: it holds the current second and two
            // values that start fixed and grow by 10 each tick.
            c.send(ByteBuffer.allocate(24).putInt(seekCookie).put("gps ".getBytes())
                    .putInt((int) (System.currentTimeMillis() / 1000)).putInt(22543000 + n * 10)
                    .putInt(114057000 + n * 10).putInt(0).array());
        } else if (path.equals("/control") && n % 10 == 0) {   // its record state, every second
            JSONObject record = new JSONObject();
            get("record", record);
            c.send(record.toString());
        }
        if (path.equals("/control") && sensorTest) {
            for (int type = 0; type < 3; type++) {
                // The self-test sensor readings are fixed: all zero except 9.8 on z for type 0,
                // and always ok.
                c.send(new JSONObject().put("sensor", new JSONObject().put("type", type).put("x", 0.0)
                        .put("y", 0.0).put("z", type == 0 ? 9.8 : 0.0).put("ok", true)).toString());
            }
        }
    }

    private static byte[] jpeg(int n) throws Exception {
        // Preview frames are solid 64x48 fills whose red level steps by 8 each tick, not camera
        // images.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(n * 8 % 256, 128, 64));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
