/*
 * Answers a relayed "filelist" with the stored loop, lock and capture name lists, then zips a
 * blank 32x18 JPEG for each .mp4 name and replies with that zip's thumbnails URL; the /thumbnails/
 * route serves the zip, or answers 404 for a serial never listed.
 */
package com.car.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the DVRs' recorded files as the cloud relay reaches them: a DVR answers "filelist" with its loop, lock
 * and capture lists (JSON arrays of names), then pushes "thumbnails", the URL of a zip with a JPEG per video
 * (served at http://api.cloudserver.example/thumbnails/<sn>.zip).
 */
public final class DvrFilesStub {
    private static final String HOST = CloudServerStub.TRACK_HOST;
    private static final Map<String, JSONObject> lists = new HashMap<>();
    private static final Map<String, byte[]> thumbs = new HashMap<>();

    private DvrFilesStub() {
    }

    public static void start() {
        CloudServerStub.start();
        StubHttp.route(HOST, "/thumbnails/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/thumbnails/".length());
            byte[] zip = thumbs(name.replace(".zip", ""));
            StubHttp.reply(ex, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
        });
        CloudServerStub.relay("filelist", r -> {
            JSONObject files = list(r.sn);
            r.reply(new JSONObject().put("loop", files.optJSONArray("loop").toString())
                    .put("lock", files.optJSONArray("lock").toString()).put("capture", files.optJSONArray("capture").toString()));
            makeThumbs(r.sn, files);
            r.reply(new JSONObject().put("cmd", "thumbnails").put("sn", r.sn).put("url", "http://" + HOST + "/thumbnails/" + r.sn + ".zip"));
        });
    }

    /** The files a DVR keeps in dir "loop", "lock" or "capture". */
    public static synchronized void files(String sn, String dir, List<String> names) {
        try {
            list(sn).put(dir, new JSONArray(names));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static synchronized JSONObject list(String sn) throws Exception {
        JSONObject files = lists.get(sn);
        if (files == null) {
            files = new JSONObject().put("loop", new JSONArray()).put("lock", new JSONArray()).put("capture", new JSONArray());
            lists.put(sn, files);
        }
        return files;
    }

    private static synchronized byte[] thumbs(String sn) {
        return thumbs.get(sn);
    }

    private static synchronized void makeThumbs(String sn, JSONObject files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String dir : new String[] {"loop", "lock", "capture"}) {
                JSONArray names = files.getJSONArray(dir);
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    if (!name.endsWith(".mp4")) continue;
                    zip.putNextEntry(new ZipEntry(name.substring(0, name.lastIndexOf('.')) + ".jpg"));
                    ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", zip);
                    zip.closeEntry();
                }
            }
        }
        thumbs.put(sn, out.toByteArray());
    }
}
