package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.Method;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (not served here: there is no Facebook app nor server). A login reports cancel,
 * unless a test handed an account to {@link #setTestAccount}: then it succeeds with a token for that account
 * (its profile is then fetched with a Graph "me" request, as when the SDK has none cached).
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject testAccount;

    public static LoginManager getInstance() {
        return instance;
    }

    /** A test hands the stand-in the Facebook account that the next login signs in (null: none). */
    public static void setTestAccount(String id, String name) {
        try {
            testAccount = id == null ? null : new JSONObject().put("id", id).put("name", name)
                    .put("first_name", name.split(" ")[0]).put("link", "https://www.facebook.com/" + id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject getTestAccount() {
        return testAccount;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        AccessToken token = AccessToken.getCurrentAccessToken();
                        if (resultCode == Activity.RESULT_OK && token != null) {
                            callback.onSuccess(new LoginResult(token));
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
    }

    /** Answers the activity's onActivityResult as the Facebook login screen would. */
    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        // The permissions are never read and no login screen opens, while the SDK starts its own
        // login activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int resultCode = Activity.RESULT_CANCELED;
                if (testAccount != null) {
                    AccessToken.setCurrentAccessToken(new AccessToken("token-" + testAccount.optString("id"),
                            testAccount.optString("id")));
                    resultCode = Activity.RESULT_OK;
                }
                try {
                    Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    result.setAccessible(true);
                    result.invoke(activity, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), resultCode, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
