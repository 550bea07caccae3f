/*
 * Stand-in for WeChat's sign-in API (https api.weixin.qq.com, a sign-in service: not rebuilt). The test playing
 * WeChat hands it the code WeChat gives the app (authorize); /sns/oauth2/access_token trades that code, once, for an
 * access token and the user's openid, and /sns/userinfo answers that token's user. An unknown code or token gets
 * WeChat's error form {errcode, errmsg}.
 */
package com.car.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class WeChatApiStub {
    /** the users the codes handed out stand for, and those their tokens stand for */
    private static final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    private WeChatApiStub() {
    }

    public static void start() {
        StubHttp.start();
        StubHttp.route("api.weixin.qq.com", "/sns/oauth2/access_token", WeChatApiStub::accessToken);
        StubHttp.route("api.weixin.qq.com", "/sns/userinfo", WeChatApiStub::userInfo);
    }

    public static void reset() {
        codes.clear();
        tokens.clear();
    }

    /** WeChat's user consented: code now stands for that user. */
    public static void authorize(String code, String openId, String unionId, String nickname, String headImgUrl) {
        try {
            codes.put(code, new JSONObject().put("openid", openId).put("unionid", unionId)
                    .put("nickname", nickname).put("headimgurl", headImgUrl));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void accessToken(HttpExchange ex) throws IOException {
        Map<String, String> q = StubHttp.query(ex);
        // appid and secret go unchecked here; WeChat rejects a wrong pair.
        JSONObject user = codes.remove(q.getOrDefault("code", ""));
        try {
            if (user == null || !"authorization_code".equals(q.get("grant_type"))) {
                reply(ex, new JSONObject().put("errcode", 40029).put("errmsg", "invalid code"));
                return;
            }
            String token = StubHash.hash(user.optString("openid") + System.nanoTime());
            tokens.put(token, user);
            // WeChat's reply also carries refresh_token.
            reply(ex, new JSONObject().put("access_token", token).put("expires_in", 7200)
                    .put("openid", user.optString("openid")).put("scope", "snsapi_userinfo"));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void userInfo(HttpExchange ex) throws IOException {
        Map<String, String> q = StubHttp.query(ex);
        JSONObject user = tokens.get(q.getOrDefault("access_token", ""));
        try {
            if (user == null || !user.optString("openid").equals(q.get("openid"))) {
                reply(ex, new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential"));
                return;
            }
            // Only the four fields authorize set; WeChat adds sex, city, country and privilege.
            reply(ex, user);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange ex, JSONObject json) throws IOException {
        StubHttp.reply(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
