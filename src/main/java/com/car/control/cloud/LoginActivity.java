/*
 * Presents the cloud login screen and moves the user into the car-control home once a Facebook,
 * WeChat, guest or account login succeeds. Facebook results reach facebookCallback only through
 * onActivityResult forwarding to the callback manager registered in onCreate; when the SDK has no
 * cached Profile, a Graph "me" request builds one. Every success path calls onWXLoginSuccess,
 * which runs enterHome on a new thread to pick the default map, report sign-in state to the bound
 * CarCloudService and open CarControlActivity. The service is started and bound in onCreate and
 * unbound in onDestroy, and carCloudService stays null until the connection callback fires. An
 * "auto_login" extra makes onResume click the WeChat button once after a one-second delay.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.common.map.MapTrackView;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.util.NetworkUtil;
import com.car.control.wxapi.WXLoginHepler;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Implements the WeChat helper's listener so WXLoginHepler can report success through
 * onWXLoginSuccess, the same entry point the Facebook and guest paths reuse.
 */
public class LoginActivity extends BaseActivity implements WXLoginHepler.WXLoginListener {
    private static final String TAG = "Car_LoginActivity";

    private WXLoginHepler wxLoginHelper;

    /**
     * Shown while WeChat is being opened; onResume dismisses it every time, so returning from
     * WeChat clears it.
     */
    private ProgressDialog wechatProgressDialog;
    /**
     * Shown on the Facebook button tap and kept up through the Graph fallback; dismissed on
     * cancel, error, an unusable Graph result and in onDestroy.
     */
    private ProgressDialog facebookProgressDialog;

    /**
     * Built in onCreate and shown by onBackPressed, so Back asks for confirmation instead of
     * closing the screen.
     */
    private Dialog quitDialog;

    private View wxLoginButton;
    private View fbLoginButton;
    private View loginButton;
    private View registerButton;
    private View caLogoView;
    private CallbackManager callbackManager;

    /**
     * Set once in onCreate; enterHome reads it on its worker thread to choose between default map
     * values 2 and 1.
     */
    boolean playServicesAvailable = false;
    /**
     * Counts logo taps outside the China region and is reset only after reaching five.
     */
    int logoTapCount = 0;

    /**
     * Registered with LoginManager in onCreate; it only runs when onActivityResult forwards the
     * login result to callbackManager.
     */
    FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "onSuccess");
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                // We already have a profile, just go on
                CloudConfig.Account account = CloudConfig.getAccount();
                // The stored account is logged out first, then its fields are overwritten from the
                // profile: openId blanked and unionId set to the Facebook id with an "FB:" prefix,
                // e.g. id 123 gives "FB:123".
                account.logout();

                account.openId = "";
                account.nickname = profile.getName();
                account.unionId = "FB:" + profile.getId();
                account.imageUrl = profile.getProfilePictureUri(150,150).toString();
                Log.d(TAG, "uid: " + account.unionId);

                account.save();
                onWXLoginSuccess();
            } else {
                // No current profile: request it manually with the access token
                facebookProgressDialog.show();

                // No cached profile after login, so the access token is used to fetch the user's
                // fields directly and build one.
                final AccessToken token = loginResult.getAccessToken();
                Log.d(TAG, "no profile return, accessToken=" + token);
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                        if (jsonObject != null) {
                            Log.d(TAG, "FacebookCallback GraphRequest onCompleted: " + jsonObject.toString());
                            // optString with a null fallback returns null for absent keys, which
                            // lets the check below detect a missing id or name.
                            String id = jsonObject.optString("id", null);
                            String firstName = jsonObject.optString("first_name", null);
                            String middleName = jsonObject.optString("middle_name", null);
                            String lastName = jsonObject.optString("last_name", null);
                            String name = jsonObject.optString("name", null);
                            String linkUri = jsonObject.optString("link", null);

                            // Only id and name are required; the other fields may be null. If
                            // either is missing, control falls through to the dismiss below
                            // without logging out of Facebook.
                            if (id != null && name != null) {
                                Uri linkUriObject = linkUri != null ? Uri.parse(linkUri) : null;
                                Profile profile = new Profile(
                                        id, firstName, middleName, lastName, name, linkUriObject);
                                // Caching the built profile means a later onSuccess finds
                                // Profile.getCurrentProfile non-null and skips this request.
                                Profile.setCurrentProfile(profile);

                                CloudConfig.Account account = CloudConfig.getAccount();
                                account.logout();

                                account.openId = "";
                                account.nickname = profile.getName();
                                account.unionId = "FB:" + profile.getId();
                                account.imageUrl = profile.getProfilePictureUri(150,150).toString();

                                account.save();
                                onWXLoginSuccess();
                                // Returning here skips the dismiss below; the dialog stays up
                                // until onDestroy dismisses it.
                                return;
                            }
                        } else {
                            Log.d(TAG, "still failed, response:" + graphResponse);
                            // A null JSON result ends the Facebook session so the next button tap
                            // starts a fresh login.
                            LoginManager.getInstance().logOut();
                        }
                        facebookProgressDialog.dismiss();
                    }
                });
                Bundle parameters = new Bundle();
                // The requested field list matches the keys read in onCompleted; dropping one
                // makes that value null.
                parameters.putString("fields", "id,first_name,middle_name,last_name,name,link");
                request.setParameters(parameters);
                // Runs asynchronously, so onSuccess returns at once with the progress dialog still
                // showing until onCompleted decides.
                request.executeAsync();
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel");
            facebookProgressDialog.dismiss();
        }

        @Override
        public void onError(FacebookException error) {
            // A non-empty message is wrapped in parentheses, e.g. "timeout" becomes "(timeout)"; a
            // null error or empty message yields an empty string.
            String errorMessage = error != null && error.getMessage() != null && error.getMessage().length() > 0 ?
                    "(" + error.getMessage() + ")" : "";
            Log.d(TAG, "onError: " + errorMessage);
            facebookProgressDialog.dismiss();
            LoginManager.getInstance().logOut();
        }
    };

    /**
     * Read from the launching intent in onCreate and cleared in onResume, so the delayed WeChat
     * click happens at most once.
     */
    private boolean autoLogin = false;
    /**
     * Created on the UI thread; onDestroy removes its pending callbacks so a delayed auto-login
     * click cannot fire after the activity is gone.
     */
    private Handler handler = new Handler();

    private CarCloudService carCloudService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to CarCloudService's LocalBinder to reach the service object
            // directly.
            carCloudService = ((CarCloudService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            carCloudService = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        if (callbackManager != null) {
            // Forwarding lets the Facebook SDK complete the login and call facebookCallback;
            // without it none of its methods would run.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back shows the quit confirmation; the activity finishes only from the dialog's positive
        // button.
        quitDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Logo
        caLogoView = findViewById(R.id.login_ca_logo);
        caLogoView.setClickable(true);
        caLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the China region logo taps are ignored, so guest mode cannot be reached
                // there.
                if (NetworkUtil.isChinaRegion(LoginActivity.this)) {
                    return;
                }
                // The counter increments only here, so taps 3 and 4 toast the count and the fifth
                // tap enters guest mode below.
                if (++logoTapCount >= 3 && logoTapCount < 5) {
                    Toast.makeText(LoginActivity.this, "" + logoTapCount, Toast.LENGTH_SHORT).show();
                }
                if (logoTapCount >= 5) {
                    // Setting needsRelogin makes enterHome skip choosing a default map before
                    // leaving for the home screen without a signed-in account.
                    CloudConfig.needsRelogin = true;
                    onWXLoginSuccess();
                    logoTapCount = 0;
                    Toast.makeText(LoginActivity.this, "Guest mode", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Facebook button
        fbLoginButton = findViewById(R.id.login_fb_button);
        fbLoginButton.setClickable(true);
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookProgressDialog.show();
                // The stored cloud account is logged out before Facebook login starts, and only
                // the public_profile permission is requested.
                CloudConfig.getAccount().logout();
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,
                        Arrays.asList("public_profile"));
            }
        });

        // Checked once here; enterHome uses it later instead of querying Play services again.
        playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;

        // Facebook login

        callbackManager = CallbackManager.Factory.create();
        // Registered before any button can start a login, so results forwarded in onActivityResult
        // always have a callback to reach.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

        facebookProgressDialog = new ProgressDialog(this);
        facebookProgressDialog.setMessage(getString(R.string.msg_cloud_login_facebook));

        wechatProgressDialog = new ProgressDialog(this);
        wechatProgressDialog.setMessage(getString(R.string.msg_cloud_open_wechat));

        // WeChat button
        wxLoginButton = findViewById(R.id.login_wx_button);

        wxLoginHelper = new WXLoginHepler(this, this);
        wxLoginButton.setClickable(true);
        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatProgressDialog.show();
                wxLoginHelper.loginWX();
            }
        });

        // Login button
        loginButton = findViewById(R.id.login_button);
        loginButton.setClickable(true);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this activity to UserRegisterActivity through a static setter; the
                // "login_only" extra distinguishes this from the register button, which starts the
                // same activity without it.
                UserRegisterActivity.setLoginActivity(LoginActivity.this);
                Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
                intent.putExtra("login_only", true);
                startActivity(intent);
            }
        });

        // Register button
        registerButton = findViewById(R.id.register_button);
        registerButton.setClickable(true);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRegisterActivity.setLoginActivity(LoginActivity.this);
                Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
                startActivity(intent);
            }
        });

        // Quit dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.quit_title);
        builder.setMessage(R.string.quit_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LoginActivity.this.finish();
                // Besides finishing this screen, broadcasts action_finish_carcontrol so receivers
                // registered for that action can close as well.
                sendBroadcast(new Intent("action_finish_carcontrol"));
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        quitDialog = builder.create();

        // CarCloudService intent
        Intent service = new Intent(this, CarCloudService.class);
        // Starting the service before binding means it keeps running after unbindService in
        // onDestroy.
        startService(service);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

        Intent intent = getIntent();
        autoLogin = intent.getBooleanExtra("auto_login", false);

        // UI for China
        if (NetworkUtil.isChinaRegion(this)) {
            findViewById(R.id.login_wx_title).setVisibility(View.GONE);
            findViewById(R.id.login_wx_button).setVisibility(View.GONE);
            findViewById(R.id.login_fb_button).setVisibility(View.GONE);
            findViewById(R.id.llLogin).setVisibility(View.GONE);
            findViewById(R.id.llLogin2).setVisibility(View.VISIBLE);

            TextView loginButton2 = (TextView) findViewById(R.id.login_button2);
            loginButton2.setClickable(true);
            loginButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserRegisterActivity.setLoginActivity(LoginActivity.this);
                    Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
                    intent.putExtra("login_only", true);
                    startActivity(intent);
                }
            });

            TextView registerButton2 = (TextView) findViewById(R.id.register_button2);
            registerButton2.setClickable(true);
            registerButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserRegisterActivity.setLoginActivity(LoginActivity.this);
                    Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Dismisses the Facebook dialog that the successful Graph path leaves showing, then
        // unbinds the service bound in onCreate.
        facebookProgressDialog.dismiss();
        unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismissed on every resume, which clears the WeChat dialog after returning from the
        // WeChat app.
        wechatProgressDialog.dismiss();
        if (autoLogin) {
            autoLogin = false;
            // Waits 1000 ms after the first resume, then simulates a WeChat button tap, which
            // shows its dialog and starts the WeChat login.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wxLoginButton.performClick();
                }
            }, 1000);
        }
    }

    @Override
    public void onWXLoginSuccess() {
        Log.d(TAG, "onWXLoginSuccess: ");
        // Shared success entry for WeChat, Facebook and guest mode; all continue through
        // enterHome.
        enterHome(wechatProgressDialog);
    }

    /**
     * Same navigation as the end of enterHome, but runs on the calling thread and has no
     * China-region check.
     */
    public void openCarControl() {
        Intent intent = new Intent(this, CarControlActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        sendBroadcast(new Intent("action_request_permission"));
        finish();
        CloudStorage cloud = CloudConfig.getCloud();
        // When the cloud object exists and reports zero devices, BondActivity is started after
        // CarControlActivity so the user can bind a device.
        if ((cloud != null) && (cloud.getDevices().size() == 0)) {
            startActivity(new Intent(this, BondActivity.class));
        }
    }

    /**
     * Does its work on a new thread each call; the progress dialog argument is not touched here.
     */
    public void enterHome(final ProgressDialog progressDialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Default map is chosen only after a real login: 2 when Play services are
                // available and Google Maps is not restricted, otherwise 1.
                if (!CloudConfig.needsRelogin) {
                    if (playServicesAvailable && !NetworkUtil.isGoogleMapRestricted()) {
                        MapTrackView.setDefaultMap(getApplicationContext(), 2, false);
                    }
                    else {
                        MapTrackView.setDefaultMap(getApplicationContext(), 1, false);
                    }
                }

                // If the service connection has not completed yet, carCloudService is null and the
                // sign-in state is not passed on.
                if (carCloudService != null) {
                    carCloudService.setWeixinLogin(CloudConfig.getAccount().isSignedIn());
                }

                // In the China region this returns before any navigation, so the login screen
                // stays open.
                if (NetworkUtil.isChinaRegion(LoginActivity.this)) {
                    return;
                }

                Intent intent = new Intent(LoginActivity.this, CarControlActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                sendBroadcast(new Intent("action_request_permission"));

                // The activity is finished before the device check, which may still start
                // BondActivity on top of CarControlActivity.
                finish();
                CloudStorage cloud = CloudConfig.getCloud();
                if ((cloud != null) && (cloud.getDevices().size() == 0)) {
                    Intent bondIntent = new Intent(LoginActivity.this, BondActivity.class);
                    startActivity(bondIntent);
                }
            }
        }).start();
    }
}
