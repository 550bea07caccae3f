/*
 * Receives WeChat's payment callback, lets the SDK dispatch it to onResp, and rebroadcasts a pay
 * result as "action_carassist_pay_resp" carrying errCode and errStr extras. Unlike the login
 * entry, this screen finishes only in onResp, once a response has been dispatched.
 */
package com.car.control.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat calls this screen back with the result of a payment (WeChat Pay); the result is handed
 * on to the shop page (GoodsWebView) as the broadcast "action_carassist_pay_resp".
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "CarSvc_WXPayEntry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXManager.getInstance().getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WXManager.getInstance().getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp: type=" + resp.getType() + ", errCode=" + resp.errCode);
        // Only pay-type responses are broadcast; other types just close the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("action_carassist_pay_resp");
            intent.putExtra("errCode", resp.errCode);
            intent.putExtra("errStr", resp.errStr);
            // Sent as an implicit broadcast, so only receivers registered for this action string
            // get it.
            sendBroadcast(intent);
        }
        // Finishes after every response, whatever its type.
        finish();
    }
}
