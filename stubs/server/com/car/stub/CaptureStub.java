/*
 * Stand-in for a cloud DVR's remote capture and the cloud storage it uploads to. A remote photo (relay "tp") or
 * video (relay "vr") through CloudServerStub's relay is answered as the DVR does: progress while capturing and
 * uploading, the capture kept and served over http at http://dl.vendor.example/capture/<name>, an alarm message
 * naming it (at the DVR's last GPS fix) pushed to the user, then the final answer.
 */
package com.car.stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class CaptureStub {
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private CaptureStub() {
    }

    public static void start() {
        StubHttp.start();
        StubHttp.route("dl.vendor.example", "/capture/", CaptureStub::serve);
        CloudServerStub.start();
        CloudServerStub.relay("tp", CaptureStub::capture);
        CloudServerStub.relay("vr", CaptureStub::capture);
    }

    /** Keeps an uploaded file; returns its URL. */
    public static String upload(String name, byte[] content) {
        files.put(name, content);
        return "http://dl.vendor.example/capture/" + name;
    }

    public static byte[] file(String name) {
        return files.get(name);
    }

    private static void serve(HttpExchange ex) throws IOException {
        byte[] content = files.get(ex.getRequestURI().getPath().substring("/capture/".length()));
        if (content == null) {
            StubHttp.reply(ex, 404, "text/plain", new byte[0]);
        } else {
            StubHttp.reply(ex, 200, "application/octet-stream", content);
        }
    }

    private static void capture(CloudServerStub.Relay r) throws Exception {
        boolean photo = r.request.optString("cmd").equals("tp");
        String step = photo ? "tping" : "vring";
        long now = System.currentTimeMillis() / 1000;
        r.progress(new JSONObject().put("cmd", step).put("prog", 0));
        String name = r.sn + new SimpleDateFormat("_yyyyMMddHHmmss").format(new Date(now * 1000)) + (photo ? ".jpg" : ".ts");
        byte[] content = photo ? photo(r.sn) : clip(r.request.optInt("length", 5));
        r.progress(new JSONObject().put("cmd", step).put("prog", 100));
        String url = upload(name, content);
        r.progress(new JSONObject().put("cmd", "upl").put("prog", 100));
        r.progress(new JSONObject().put("cmd", "capd").put("prog", 100));

        JSONObject alarm = new JSONObject().put("alarmType", photo ? 4 : 5).put("text", photo ? "Photo" : "Video")
                .put("time", now).put("lat", 0).put("lng", 0).put("coordtype", 0).put(photo ? "imgurl" : "videourl", url);
        byte[] track = CloudServerStub.track(r.sn, new SimpleDateFormat("yyyy-MM-dd").format(new Date(now * 1000)));
        if (track != null && track.length >= 16) {      // the last fix: {time, lat*1e6, lon*1e6, extra}
            ByteBuffer last = ByteBuffer.wrap(track, track.length - 16, 16);
            last.getInt();
            alarm.put("lat", last.getInt()).put("lng", last.getInt());
        }
        CloudServerStub.message(r.uid, r.sn, "alarm", alarm.toString());
        r.reply(new JSONObject().put("cmd", step));
    }

    /** A picture of the DVR's camera: a JPEG, its colour taken from the serial number. */
    public static byte[] photo(String sn) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(sn.hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A clip: MPEG-TS packets (sync byte, null PID), ten for each second of its length. */
    private static byte[] clip(int seconds) {
        byte[] ts = new byte[188 * Math.max(seconds, 1) * 10];
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1f;
            ts[i + 2] = (byte) 0xff;
            ts[i + 3] = 0x10;
        }
        return ts;
    }
}
