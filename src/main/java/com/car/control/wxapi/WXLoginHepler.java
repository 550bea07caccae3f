/*
 * Signs the user in with WeChat in three steps. loginWX asks WeChat for authorization.
 * WXEntryActivity passes the answer to onAuthResp, which exchanges the code for an access token
 * and openid and then fetches the profile with them. The profile replaces the current account, and
 * every registered listener still alive is told. Both HTTP steps go through HttpClient, so the
 * account update and the notifications run on the main thread.
 */
package com.car.control.wxapi;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.control.cloud.CloudConfig;
import com.car.control.util.HttpClient;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * WeChat sign-in: SendAuth to WeChat, which answers WXEntryActivity with a code; the code is exchanged for the
 * user's openid/unionid and profile, which become the app's account. Every screen that made a helper hears of it.
 */
public class WXLoginHepler {
    private static final String TAG = "Car_WXLogin";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /**
     * Static and shared by all helpers; weak references let a screen that registered a listener be
     * collected without being unregistered.
     */
    private static final List<WeakReference<WXLoginListener>> listeners = new ArrayList<>();
    private final Context context;

    public interface WXLoginListener {
        void onWXLoginSuccess();
    }

    public WXLoginHepler(Context context, WXLoginListener listener) {
        this.context = context;
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void loginWX() {
        SendAuth.Req req = new SendAuth.Req();
        // The userinfo scope is what allows the profile request made after the token exchange.
        req.scope = "snsapi_userinfo";
        req.state = "carassist_login";
        // sendReq returns false when WeChat is missing or refuses the request, and the user is
        // then told with a toast.
        if (!WXManager.getInstance().sendReq(req)) {
            Log.w(TAG, "WeChat is not installed");
            Toast.makeText(context, R.string.wechat_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /** WXEntryActivity hands WeChat's answer here. */
    static void onAuthResp(SendAuth.Resp resp) {
        // Any code other than ERR_OK, such as a cancel or a denial, ends the sign-in with only a
        // log line.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            Log.w(TAG, "auth refused: " + resp.errCode);
            return;
        }
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WXManager.APP_ID
                + "&secret=" + APP_SECRET + "&code=" + resp.code + "&grant_type=authorization_code";
        HttpClient.getInstance().request(url, new HttpClient.HttpCallback() {
            @Override
            public void onHttpResponse(String result) {
                JSONObject token = parse(result);
                // A failed request, unparseable text or an answer without access_token stops the
                // chain here, without telling listeners.
                if (token == null || token.optString("access_token").isEmpty()) {
                    return;
                }
                String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + token.optString("access_token")
                        + "&openid=" + token.optString("openid");
                HttpClient.getInstance().request(url, new HttpClient.HttpCallback() {
                    @Override
                    public void onHttpResponse(String result) {
                        JSONObject user = parse(result);
                        // Without a unionid nothing is saved, so the current account stays signed
                        // in.
                        if (user == null || user.optString("unionid").isEmpty()) {
                            return;
                        }
                        CloudConfig.Account account = CloudConfig.getAccount();
                        // Logs the old account out before filling in fields, so values from the
                        // previous user don't carry over.
                        account.logout();
                        account.openId = user.optString("openid");
                        account.unionId = user.optString("unionid");
                        account.nickname = user.optString("nickname");
                        account.imageUrl = user.optString("headimgurl");
                        account.save();
                        notifyLoginSuccess();
                    }
                });
            }
        });
    }

    private static JSONObject parse(String result) {
        try {
            return result == null ? null : new JSONObject(result);
        } catch (Exception e) {
            Log.w(TAG, "bad answer: " + result);
            return null;
        }
    }

    private static void notifyLoginSuccess() {
        List<WXLoginListener> live = new ArrayList<>();
        synchronized (listeners) {
            // Walks backward so that removing a cleared reference at i doesn't shift entries not
            // yet visited.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WXLoginListener l = listeners.get(i).get();
                if (l == null) {
                    listeners.remove(i);
                } else {
                    live.add(l);
                }
            }
        }
        // Listeners are called from a copy taken under the lock, so none is called while the lock
        // is held, and a listener that builds a new helper only adds to the shared list.
        for (WXLoginListener l : live) {
            l.onWXLoginSuccess();
        }
    }
}
