/*
 * Hands out a token and a storage key for each file of a signed list, accepts a multipart form
 * upload whose token maps to the key it names, serves stored bytes back by key on GET, and
 * publishes a forum post only once every attachment key names a stored file. The tokens, files and
 * key counter are shared static state, and reset leaves the counter alone, so keys stay unique
 * across resets.
 */
package com.car.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the post upload service: the forum API's uploadtoken and postadd actions (registered in ForumStub)
 * and the object storage's form upload at http://upload.qiniu.com/ (Qiniu), which keeps each file and serves it
 * back at http://upload.qiniu.com/<key>. Requests are signed with the uid's hash (StubHash).
 */
public final class UploadStub {
    private static final String HOST = "upload.qiniu.com";
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, byte[]> files = new LinkedHashMap<>();
    private static int lastKey;

    private UploadStub() {
    }

    public static synchronized void start() {
        ForumStub.start();
        StubHttp.route(HOST, "/", UploadStub::handle);
        ForumStub.action("uploadtoken", UploadStub::uploadToken);
        ForumStub.action("postadd", UploadStub::postAdd);
    }

    public static synchronized void reset() {
        tokens.clear();
        files.clear();
    }

    /** The uploaded files by key. */
    public static synchronized Map<String, byte[]> files() {
        return new LinkedHashMap<>(files);
    }

    public static String url(String key) {
        return "http://" + HOST + "/" + key;
    }

    private static boolean signed(JSONObject req) {
        return StubHash.hash(req.optString("uid")).equals(req.optString("hash"));
    }

    /** a token and a storage key for each file of the list, in its order */
    private static synchronized JSONObject uploadToken(JSONObject req) {
        try {
            JSONArray list = req.optJSONArray("list");
            if (!signed(req) || list == null) return new JSONObject().put("ret", 403);
            JSONArray reply = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                String path = list.getJSONObject(i).getString("file");
                String key = "f" + (++lastKey) + "_" + path.substring(path.lastIndexOf('/') + 1);
                // Unlike Qiniu's upload tokens, which are signed credentials with a put policy and
                // a deadline, this token is an opaque hex string that works only through the
                // tokens map, is tied to one key and never expires.
                String token = Integer.toHexString((key + System.nanoTime()).hashCode());
                tokens.put(token, key);
                reply.put(new JSONObject().put("token", token).put("key", key));
            }
            return new JSONObject().put("ret", 0).put("list", reply);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** publishes the post in the forum when every attachment was uploaded */
    private static synchronized JSONObject postAdd(JSONObject req) {
        try {
            JSONArray atts = req.optJSONArray("atts");
            if (!signed(req) || atts == null || atts.length() == 0) return new JSONObject().put("ret", 403);
            JSONArray posted = new JSONArray();
            for (int i = 0; i < atts.length(); i++) {
                JSONObject att = atts.getJSONObject(i);
                String key = att.optString("key");
                if (!files.containsKey(key)) return new JSONObject().put("ret", 404);
                posted.put(new JSONObject().put("type", key.endsWith(".mp4") ? 1 : 2).put("url", url(key))
                        .put("size", files.get(key).length).put("width", att.optInt("width")).put("height", att.optInt("height")));
            }
            String thumbKey = req.optString("thumbkey", "");
            JSONObject post = ForumStub.addPost(new JSONObject().put("uid", req.optString("uid"))
                    .put("subject", req.optString("subject")).put("location", req.optString("location"))
                    .put("forumid", req.optInt("forumid", 1)).put("thumburl", files.containsKey(thumbKey) ? url(thumbKey) : "")
                    .put("atts", posted));
            return new JSONObject().put("ret", 0).put("postid", post.getInt("postid"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            byte[] data = file(ex.getRequestURI().getPath().substring(1));
            StubHttp.reply(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
            return;
        }
        Map<String, byte[]> form = parseForm(ex.getRequestHeaders().getFirst("Content-Type"), StubHttp.body(ex));
        String key = text(form.get("key"));
        byte[] data = form.get("file");
        try {
            if (data == null || key == null || !key.equals(tokens.get(text(form.get("token"))))) {
                StubHttp.reply(ex, 401, "application/json", "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply = store(key, data);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                reply.put("width", image.getWidth()).put("height", image.getHeight());
            }
            StubHttp.reply(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static synchronized JSONObject store(String key, byte[] data) throws JSONException {
        files.put(key, data);
        // Qiniu's form upload answers by default with the key and the file's hash. This stub
        // answers with the key and the byte size, and handle adds width and height when the bytes
        // decode as an image.
        return new JSONObject().put("key", key).put("size", data.length);
    }

    private static synchronized byte[] file(String key) {
        return files.get(key);
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** the parts of a multipart/form-data body by name */
    private static Map<String, byte[]> parseForm(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return parts;
        byte[] delimiter = ("\r\n--" + contentType.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headStart);
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(data, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                byte[] value = new byte[next - headEnd - 4];
                System.arraycopy(data, headEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
