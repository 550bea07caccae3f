/*
 * Stand-in for the vendor's account and data-card HTTP API (https api.vendor.example, api8.vendor.example):
 * carcloud8/useradd and userverify (accounts), carcloud/verifycode (SMS codes), datacard/device (IMEI <-> serial)
 * and datacard/query (the DVR's data card). It keeps the accounts registered and the codes it issued, and checks
 * password and sign with the hash of the native stand-in nativeGetHash (StubHash).
 */
package com.car.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class VendorApiStub {
    /** userid -> password hash */
    public static final Map<String, String> users = new ConcurrentHashMap<>();
    /** mobile -> the last SMS code sent to it */
    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** the DVRs the vendor made: {imei, sn, card_num, activated_date} */
    public static final List<JSONObject> devices = new ArrayList<>();
    private static final Random random = new Random();

    private VendorApiStub() {
    }

    public static void start() {
        StubHttp.start();
        StubHttp.route("api.vendor.example", "/carcloud8/useradd", VendorApiStub::userAdd);
        StubHttp.route("api.vendor.example", "/carcloud8/userverify", VendorApiStub::userVerify);
        StubHttp.route("api8.vendor.example", "/carcloud/verifycode", VendorApiStub::verifyCode);
        for (String host : new String[]{"api.vendor.example", "api.cloudserver.example"}) {
            StubHttp.route(host, "/datacard/device", VendorApiStub::device);
            StubHttp.route(host, "/datacard/query", VendorApiStub::query);
        }
    }

    public static void reset() {
        users.clear();
        codes.clear();
        synchronized (devices) {
            devices.clear();
        }
    }

    /** A DVR the vendor made, with its data card (activatedDate "" = not yet activated). */
    public static void addDevice(String imei, String sn, String cardNum, String activatedDate) {
        try {
            JSONObject d = new JSONObject().put("imei", imei).put("sn", sn).put("card_num", cardNum)
                    .put("activated_date", activatedDate);
            synchronized (devices) {
                devices.add(d);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void userAdd(HttpExchange ex) throws IOException {
        Map<String, String> q = StubHttp.query(ex);
        String userId = q.getOrDefault("userid", "");
        int ret;
        if (userId.isEmpty() || !StubHash.hash(userId).equals(q.get("sign"))) {
            ret = 3;
        } else {
            ret = users.putIfAbsent(userId, q.getOrDefault("password", "")) == null ? 0 : 1;
        }
        answer(ex, ret, ret == 0 ? "" : ret == 1 ? "user exists" : "bad sign");
    }

    private static void userVerify(HttpExchange ex) throws IOException {
        Map<String, String> q = StubHttp.query(ex);
        String userId = q.getOrDefault("userid", "");
        int ret;
        if (!StubHash.hash(userId).equals(q.get("sign"))) {
            ret = 3;
        } else if (!users.containsKey(userId)) {
            ret = 2;
        } else {
            ret = users.get(userId).equals(q.get("password")) ? 0 : 1;
        }
        answer(ex, ret, ret == 0 ? "" : ret == 1 ? "wrong password" : ret == 2 ? "no such user" : "bad sign");
    }

    /** Without code: sends (keeps) a new 6-digit code; with code: checks it against the one sent. */
    private static void verifyCode(HttpExchange ex) throws IOException {
        Map<String, String> q = StubHttp.query(ex);
        String mobile = q.getOrDefault("mobile", "");
        int ret;
        if (mobile.isEmpty() || !StubHash.hash(mobile).equals(q.get("sign"))) {
            ret = 3;
        } else if (!q.containsKey("code")) {
            // Nothing is texted; a test reads the code from codes.
            codes.put(mobile, String.format("%06d", random.nextInt(1000000)));
            ret = 0;
        } else {
            ret = q.get("code").equals(codes.get(mobile)) ? 0 : 1;
        }
        answer(ex, ret, ret == 0 ? "" : "bad code");
    }

    /** ?imei= gives the serial, ?sn= the IMEI. */
    private static void device(HttpExchange ex) throws IOException {
        Map<String, String> q = StubHttp.query(ex);
        JSONObject d = find(q.containsKey("imei") ? "imei" : "sn", q.containsKey("imei") ? q.get("imei") : q.get("sn"));
        JSONObject out = new JSONObject();
        try {
            out.put("ret", d == null ? 1 : 0);
            if (d != null) {
                out.put("sn", d.getString("sn")).put("imei", d.getString("imei")).put("datacard", d.getString("card_num"));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        StubHttp.reply(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The card of the device named by ?imei= or ?device_id= (its serial). */
    private static void query(HttpExchange ex) throws IOException {
        Map<String, String> q = StubHttp.query(ex);
        JSONObject d = q.containsKey("imei") ? find("imei", q.get("imei")) : find("sn", q.get("device_id"));
        JSONObject out = new JSONObject();
        try {
            if (d == null) {
                out.put("ret", 1).put("err", "no data card");
            } else {
                out.put("ret", 0).put("card_num", d.getString("card_num"))
                        .put("activated_date", d.getString("activated_date"))
                        .put("notify_real_name", d.optInt("notify_real_name")).put("real_name_addr", d.optString("real_name_addr"))
                        .put("notify_usage_limit", d.optInt("notify_usage_limit")).put("recharge_addr", d.optString("recharge_addr"));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        StubHttp.reply(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject find(String key, String value) {
        synchronized (devices) {
            for (JSONObject d : devices) {
                if (d.optString(key).equals(value)) {
                    return d;
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange ex, int ret, String err) throws IOException {
        String body = "{\"ret\":" + ret + ",\"err\":" + JSONObject.quote(err) + "}";
        StubHttp.reply(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
