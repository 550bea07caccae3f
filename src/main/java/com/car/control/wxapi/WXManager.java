/*
 * Holds the app's single WeChat SDK handle, created and registered with APP_ID on the first
 * getInstance using the application object. sendReq forwards any request. shareWebPage wraps a
 * URL, title, description and optional thumbnail into a web page message for a chat or the
 * timeline.
 */
package com.car.control.wxapi;

import android.graphics.Bitmap;

import com.car.control.CarControlApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The app's one WeChat SDK handle: requests (login, pay, mini program) and web page shares.
 */
public class WXManager {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private static WXManager instance;

    private final IWXAPI api;

    private WXManager() {
        api = WXAPIFactory.createWXAPI(CarControlApplication.getInstance(), APP_ID, true);
        api.registerApp(APP_ID);
    }

    public static synchronized WXManager getInstance() {
        if (instance == null) {
            instance = new WXManager();
        }
        return instance;
    }

    public IWXAPI getApi() {
        return api;
    }

    /** @return false when WeChat is not installed or refuses the request */
    public boolean sendReq(BaseReq req) {
        return api.sendReq(req);
    }

    public boolean shareWebPage(boolean timeline, String url, String title, String desc, Bitmap thumb) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        if (thumb != null) {
            // The thumbnail is scaled to exactly 100x100 with filtering, whatever its aspect
            // ratio.
            msg.setThumbImage(Bitmap.createScaledBitmap(thumb, 100, 100, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds makes each share's transaction string distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // true posts to the timeline and false sends to a single chat.
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }
}
