/*
 * Stand-in for the splash-ad server (https ads.vendor.example): /ad/get answers the ads the operator put in
 * (addAd), /ad/report keeps every play/click report it is sent; the creatives are files of CaptureStub.
 * It keeps every request; setDown(true) makes it fail like a server that cannot be reached.
 */
package com.car.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdServerStub {
    /** the ads on offer: {adid, adurl, linkurl, position, endtime, prop, singleplaycount} */
    public static final List<JSONObject> ads = new CopyOnWriteArrayList<>();
    /** the query of every /ad/get request */
    public static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** the query of every report it stored */
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private static volatile boolean down;

    private AdServerStub() {
    }

    public static void start() {
        StubHttp.start();
        StubHttp.route("ads.vendor.example", "/ad/get", AdServerStub::get);
        StubHttp.route("ads.vendor.example", "/ad/report", AdServerStub::report);
        CaptureStub.start();
    }

    public static void reset() {
        ads.clear();
        requests.clear();
        reports.clear();
        down = false;
    }

    public static void setDown(boolean unreachable) {
        down = unreachable;
    }

    /** Puts an ad on offer, its creative uploaded as fileName; returns the ad. */
    public static JSONObject addAd(long adId, String fileName, byte[] content, String linkUrl, long endTime,
                                   String prop, int singlePlayCount) {
        try {
            JSONObject ad = new JSONObject().put("adid", adId)
                    .put("adurl", CaptureStub.upload(fileName, content)).put("linkurl", linkUrl)
                    .put("position", "splash").put("endtime", endTime).put("prop", prop)
                    .put("singleplaycount", singlePlayCount);
            ads.add(ad);
            return ad;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void get(HttpExchange ex) throws IOException {
        if (down) {
            StubHttp.reply(ex, 503, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> q = StubHttp.query(ex);
        requests.add(q);
        JSONObject json = new JSONObject();
        try {
            if (q.getOrDefault("clientid", "0").equals("0") || q.getOrDefault("token", "").isEmpty()) {
                json.put("ret", 1).put("err", "unknown client");
            } else {
                json.put("ret", 0).put("list", new JSONArray(ads));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        StubHttp.reply(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void report(HttpExchange ex) throws IOException {
        if (down) {
            StubHttp.reply(ex, 503, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> q = StubHttp.query(ex);
        int ret = q.containsKey("adid") && q.containsKey("clientid") ? 0 : 1;
        if (ret == 0) {
            reports.add(q);
        }
        StubHttp.reply(ex, 200, "application/json", ("{\"ret\":" + ret + "}").getBytes(StandardCharsets.UTF_8));
    }
}
