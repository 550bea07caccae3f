package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (not served here): the "me" request, answered from the account that a test
 * handed to {@link LoginManager#setTestAccount} when the token is that account's.
 */
public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                JSONObject account = LoginManager.getTestAccount();
                if (token != null && account != null && token.getUserId().equals(account.optString("id"))) {
                    me = new JSONObject();
                    for (String field : parameters.getString("fields", "id,name").split(",")) {
                        if (account.has(field)) {
                            try {
                                me.put(field, account.get(field));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // A token that does not match gives a null object and a response that shows the
                // failure only in its toString, whereas the SDK's GraphResponse also reports it
                // through getError.
                GraphResponse response = new GraphResponse(me, me == null ? "invalid token" : null);
                callback.onCompleted(me, response);
            }
        });
    }
}
