/*
 * Receives WeChat's callback intents and lets the SDK dispatch them to onReq and onResp, then
 * closes itself. Only sign-in answers are acted on: a SendAuth.Resp goes to
 * WXLoginHepler.onAuthResp, and other responses are ignored.
 */
package com.car.control.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/** WeChat calls this back with the answer to a login (or share) request. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXManager.getInstance().getApi().handleIntent(getIntent(), this);
        // The screen has no UI of its own, so it finishes right after handing the intent to the
        // SDK.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest callback.
        setIntent(intent);
        WXManager.getInstance().getApi().handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Share responses and other types fall through without any action.
        if (resp instanceof SendAuth.Resp) {
            WXLoginHepler.onAuthResp((SendAuth.Resp) resp);
        }
    }
}
