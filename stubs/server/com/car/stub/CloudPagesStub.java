/*
 * Stand-in for the web services behind the cloud tab's pages: the own-SIM check (https api.dashcloud.example
 * datacard/oursimcard, answered from the data cards VendorApiStub keeps), feedback ("feedbackadd" on the API
 * server at :10000/api/, through ForumStub's action registry), the driver-score partner (http api.score.example
 * 1.2/partner/links) and the data-card shop (http shop.example: the goods page and its WeChat Pay orders, which
 * stay unpaid: WeChat Pay is not reachable here).
 */
package com.car.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudPagesStub {
    /** the feedback received, oldest first */
    public static final List<JSONObject> feedbacks = new ArrayList<>();
    /** the shop's orders {prepayid, sn, paid} */
    public static final List<JSONObject> orders = new ArrayList<>();

    private static final String SHOP_PAGE = "<html><body><h3>Data card</h3><p id='dev'></p>"
            + "<button onclick='buy()'>Recharge</button><script>\n"
            + "var info = {};\n"
            + "function onDeviceInfoChanged(i) { info = i; document.getElementById('dev').innerText = i.device_serial; }\n"
            + "function refresh() { location.reload(); }\n"
            + "function buy() { var x = new XMLHttpRequest(); x.open('GET', '/goods/prepay?sn=' + info.device_serial);\n"
            + "  x.onload = function() { CarAssist.pay(x.responseText); }; x.send(); }\n"
            + "onDeviceInfoChanged(JSON.parse(CarAssist.getCloudInfo()));\n"
            + "</script></body></html>";

    private CloudPagesStub() {
    }

    public static void start() {
        VendorApiStub.start();
        ForumStub.start();
        StubHttp.route("api.dashcloud.example", "/datacard/oursimcard", CloudPagesStub::ourSimCard);
        ForumStub.action("feedbackadd", CloudPagesStub::feedback);
        StubHttp.route("api.score.example", "/1.2/partner/links", CloudPagesStub::scoreLinks);
        StubHttp.route("shop.example", "/goods/datacard.html", ex -> reply(ex, "text/html", SHOP_PAGE));
        StubHttp.route("shop.example", "/goods/prepay", CloudPagesStub::prepay);
    }

    public static void reset() {
        synchronized (feedbacks) {
            feedbacks.clear();
        }
        synchronized (orders) {
            orders.clear();
        }
    }

    /** ret 0 when one of the serials (?sn=a,b) has a data card of the vendor. */
    private static void ourSimCard(HttpExchange ex) throws IOException {
        List<String> serials = Arrays.asList(StubHttp.query(ex).getOrDefault("sn", "").split(","));
        int ret = 1;
        synchronized (VendorApiStub.devices) {
            for (JSONObject d : VendorApiStub.devices) {
                if (serials.contains(d.optString("sn"))) {
                    ret = 0;
                }
            }
        }
        reply(ex, "application/json", "{\"ret\":" + ret + "}");
    }

    private static JSONObject feedback(JSONObject request) {
        boolean blank = request.optString("content").isEmpty();
        synchronized (feedbacks) {
            if (!blank) {
                feedbacks.add(request);
            }
        }
        return json("ret", blank ? 1 : 0);
    }

    /** The partner's score page for the terminal named by the x-imei header. */
    private static void scoreLinks(HttpExchange ex) throws IOException {
        String terminal = ex.getRequestHeaders().getFirst("x-imei");
        JSONObject out = json("code", terminal == null || terminal.isEmpty() ? 1 : 0);
        if (out.optInt("code") == 0) {
            put(out, "data", json("url", "http://api.score.example/h5/score.html"));
        }
        reply(ex, "application/json", out.toString());
    }

    /** A new unpaid order for the device ?sn=, as the fields WeChat Pay's PayReq takes. */
    private static void prepay(HttpExchange ex) throws IOException {
        String sn = StubHttp.query(ex).getOrDefault("sn", "");
        JSONObject out = new JSONObject();
        try {
            synchronized (orders) {
                String prepayId = "wx" + System.currentTimeMillis() + orders.size();
                orders.add(new JSONObject().put("prepayid", prepayId).put("sn", sn).put("paid", false));
                String nonce = StubHash.hash(prepayId + sn);
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                out.put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "shop").put("prepayid", prepayId)
                        .put("noncestr", nonce).put("timestamp", time).put("package", "Sign=WXPay")
                        .put("sign", StubHash.hash(prepayId + nonce + time));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(ex, "application/json", out.toString());
    }

    private static JSONObject json(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        StubHttp.reply(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
