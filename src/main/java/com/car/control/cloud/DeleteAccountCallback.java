/*
 * Acts on the cloud's reply to an account deletion: after an OK reply with a JSON body, it clears
 * the stored nickname and head image, logs the account out, refreshes the given CarCloudView,
 * starts LoginActivity and broadcasts action_finish_carcontrol.
 */
package com.car.control.cloud;

import android.content.Intent;
import android.util.Log;

import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;

import org.json.JSONObject;

class DeleteAccountCallback extends WebSocketUtil.ReplyHandler {
    private final CarCloudView carCloudView;

    DeleteAccountCallback(CarCloudView carCloudView) {
        this.carCloudView = carCloudView;
    }

    @Override
    public void onReply(int resultCode, JSONObject jsonObject, byte[] data) {
        // A failed result or a missing body leaves the login state and the open screens as they
        // are.
        if (resultCode == WebSocketUtil.OK && jsonObject != null) {
            Log.d("CarSvc_CarCloudView", "cloudReply: delAccount => " + jsonObject.toString());
            CloudStorage cloudStorage = CloudConfig.getCloud();
            if (cloudStorage != null) {
                cloudStorage.setMisc("login_nickname", "");
                cloudStorage.setMisc("login_headimgurl", "");
            }
            CloudConfig.getAccount().logout();
            carCloudView.refreshLoginState();
            Intent intent = new Intent(carCloudView.getContext(), LoginActivity.class);
            carCloudView.getContext().startActivity(intent);
            carCloudView.getContext().sendBroadcast(new Intent("action_finish_carcontrol"));
        }
    }
}
