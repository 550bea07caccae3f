/*
 * Registers a new user or logs an existing one in through the car cloud HTTP API, with loginOnly,
 * read from the login_only extra, choosing the form and the endpoint. The main button checks the
 * input and builds a user id prefixed PH: or UN:, and phone-account registration first checks a
 * verification code and binds a device found by scanning its IMEI. A successful reply rewrites and
 * saves the CloudConfig account, then notifies the LoginActivity held in a static weak reference.
 * Handler message 1 runs the 60-second code countdown, and message 2 finishes the screen and calls
 * openCarControl.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.DeviceInfo;
import com.car.cloud.NoOpDataListener;
import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.qrcode.MipcaActivityCapture;
import com.car.control.util.HttpClient;
import com.car.control.util.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends BaseActivity {

    /**
     * Set by setLoginActivity and held weakly, so this static field does not keep the login screen
     * alive; each use checks both the reference and its target for null.
     */
    private static WeakReference<LoginActivity> loginActivityRef;
    /**
     * Static flag cleared in onCreate and set back to true only when message 2 finishes the
     * screen; before any registration screen is created it is true.
     */
    public static boolean registrationDone = true;

    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText password2Edit;
    private Button registerButton;
    private EditText authCodeEdit;
    private TextView imeiView;
    private Toast toast;
    private ProgressDialog progressDialog;
    /**
     * True when started with the login_only extra: the confirm-password field is hidden, the
     * button reads as login, and the userverify endpoint replaces useradd.
     */
    private boolean loginOnly = false;
    private LinearLayout policyLayout;
    /**
     * Static, so the 60-second countdown carries over to a new instance of this activity in the
     * same process; it is set just before the code request is sent.
     */
    private static long lastCodeSentTime;
    private Button getCodeButton;

    /**
     * Added to WebSocketUtil in onCreate and removed in onDestroy; any non-empty device list
     * counts as a finished bond and posts message 2 to close the screen.
     */
    private NoOpDataListener bondListListener = new NoOpDataListener() {
        @Override
        public void onDeviceUpdate(ArrayList<DeviceInfo> devices) {
            Log.i("Car_UserRegister", "onDeviceBondlist,list = " + devices);
            if (devices.size() > 0)
                handler.sendEmptyMessage(2);
        }
    };

    /**
     * Cancels the previous toast first, so a quick run of failures replaces the message on screen
     * instead of queueing each one behind the last.
     */
    private void showToast(int resId)
    {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(UserRegisterActivity.this, resId, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The done or Enter key on the last visible field submits the form: the second password field
     * when registering, or the password field in login-only mode. Returning false for the other
     * fields leaves the default IME handling in place.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            if ((view == password2Edit || (loginOnly && view == passwordEdit)) && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE))
            {
                registerButton.performClick();
                return true;
            }

            return false;
        }
    };

    /**
     * Each validation failure returns early with a toast, and sometimes a focus change, before any
     * request is sent or the progress dialog is shown.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            final String username = usernameEdit.getText().toString().trim();
            final String password = passwordEdit.getText().toString().trim();
            if (username.isEmpty() || password.isEmpty())
            {
                showToast(R.string.invalid_login);
                if (username.isEmpty())
                    usernameEdit.requestFocus();
                else
                    passwordEdit.requestFocus();
                return;
            }
            // The user id below joins a prefix and the name with a colon, so a name that already
            // contains one is refused here.
            if (username.contains(":"))
            {
                showToast(R.string.invalid_username);
                usernameEdit.requestFocus();
                return;
            }
            String imei = "";
            String authCode = "";
            // Phone-account registration also needs the scanned IMEI and the verification code;
            // text in the IMEI view that still contains IMEI is treated as no scan.
            if(NetworkUtil.usesPhoneAccount(UserRegisterActivity.this) && !loginOnly){
                imei = imeiView.getText().toString().trim();
                authCode = authCodeEdit.getText().toString().trim();
                if(imei.contains("IMEI") || authCode.isEmpty()){
                    showToast(R.string.invalid_login);
                    return;
                }
            }
            // The agreement checkbox is only enforced while the policy row is visible, and
            // onCreate shows that row only for phone accounts.
            if(policyLayout.getVisibility() == View.VISIBLE){
                CheckBox cb = (CheckBox)findViewById(R.id.cbAgree);
                if(!cb.isChecked()){
                    showToast(R.string.login_need_agree_policy);
                    return;
                }
            }
            // Example: the name alice becomes UN:alice, or PH:alice for phone accounts; the sign
            // parameter is the hash of this prefixed id, not of the bare name.
            final String userId = (NetworkUtil.usesPhoneAccount(UserRegisterActivity.this) ? "PH:" : "UN:") + username;
            String url;
            if (!loginOnly) {
                final String password2 = password2Edit.getText().toString().trim();
                if (password2.isEmpty())
                {
                    showToast(R.string.invalid_password);
                    password2Edit.requestFocus();
                    return;
                }
                if (!password2.equals(password))
                {
                    showToast(R.string.passwords_differ);
                    return;
                }
                // Phone registration leaves through verifyCodeAndRegister, which checks the code
                // before sending the same useradd format and shows the progress dialog itself.
                if (NetworkUtil.usesPhoneAccount(UserRegisterActivity.this)) {
                    verifyCodeAndRegister("https://api.vendor.example/carcloud8/useradd?userid=%s&nickname=%s&password=%s&sign=%s", userId, username, password, authCode, imei);
                    return;
                }
                // userid and nickname are URL-encoded, while password and sign are native hashes
                // of the password and of the prefixed user id.
                url = String.format("https://api.vendor.example/carcloud8/useradd?userid=%s&nickname=%s&password=%s&sign=%s", encodeParam(userId), encodeParam(username), WebSocketUtil.getInstance().nativeGetHash(password), WebSocketUtil.getInstance().nativeGetHash(userId));
            }
            else
            {
                url = String.format("https://api.vendor.example/carcloud8/userverify?userid=%s&password=%s&sign=%s", encodeParam(userId), WebSocketUtil.getInstance().nativeGetHash(password), WebSocketUtil.getInstance().nativeGetHash(userId));
            }
            // All work on views and on the account is posted through runOnUiThread from this
            // callback; the dialog is shown right after the request is queued.
            HttpClient.getInstance().request(url, new HttpClient.HttpCallback()
            {
                public void onHttpResponse(String result)
                {
                    // the request URL carries the password hash, so it is not logged
                    Log.i("Car_UserRegister", "result = " + result);
                    progressDialog.dismiss();
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                JSONObject jso = new JSONObject(result);
                                // A missing or non-zero ret counts as failure and is shown as a
                                // failed login or a taken username, depending on the mode.
                                if (jso.optInt("ret", -1) != 0)
                                {
                                    if (loginOnly)
                                        showToast(R.string.login_failed);
                                    else
                                        showToast(R.string.username_used);
                                    return;
                                }
                                // Saving last_user lets the next login-only screen fill in the
                                // name in onCreate.
                                SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("last_user", username);
                                editor.apply();
                                // The account is logged out, then overwritten with the new
                                // identity and saved: unionId carries the prefixed user id, and
                                // openId is cleared.
                                CloudConfig.Account account = CloudConfig.getAccount();
                                account.logout();
                                account.openId = "";
                                account.nickname = username;
                                account.unionId = userId;
                                account.imageUrl = "http://dl.vendor.example/head_img.png";
                                account.save();
                                // The screen finishes before the login activity is told; on this
                                // path a phone account means login-only mode, and message 2 then
                                // also runs openCarControl.
                                finish();
                                if (loginActivityRef != null)
                                {
                                    LoginActivity activity = loginActivityRef.get();
                                    if (activity != null) {
                                        activity.onWXLoginSuccess();
                                        if(NetworkUtil.usesPhoneAccount(UserRegisterActivity.this)){
                                            handler.sendEmptyMessage(2);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A reply that cannot be parsed as JSON ends here and is reported
                                // as a network error.
                                Log.e("Car_UserRegister", "exception: " + e);
                                showToast(R.string.network_error);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            progressDialog.show();
        }
    };
    private String scanResult = "";
    private String sn = "";
    private Handler handler = new UserRegisterHandler(this);

    /**
     * Static, with a weak reference, so queued or delayed messages such as the countdown tick or
     * the 10-second close do not keep a finished activity alive; messages that arrive after the
     * activity is collected are dropped.
     */
    static final class UserRegisterHandler extends Handler {
        private final WeakReference<UserRegisterActivity> activityRef;

        public UserRegisterHandler(UserRegisterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            UserRegisterActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleUiMessage(message);
            }
        }
    }
    /**
     * Runs on the main looper through UserRegisterHandler: what 1 refreshes the code countdown and
     * what 2 completes registration.
     */
    public void handleUiMessage(Message msg){
        switch (msg.what){
            case 1:
                // countdown on the "get code" button, once per second for 60 seconds
                long time = (System.currentTimeMillis() - lastCodeSentTime) / 1000;
                // Example: 23 seconds after sending, the button is disabled, shows 37, and sets
                // the next tick for one second later; removeMessages keeps at most one tick
                // pending even when onResume or a click also sends 1.
                if(time < 60){
                    getCodeButton.setEnabled(false);
                    getCodeButton.setText("获取验证码（" + (60 - time) + ")");
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 1000);
                }else {
                    getCodeButton.setEnabled(true);
                    getCodeButton.setText("获取验证码");
                }
                break;
            case 2:
                // registration done: close this screen and continue in the login activity
                handler.removeMessages(2);
                // removeMessages first drops a 2 that is still queued, such as the 10-second close
                // when the bond list arrives before it, so the usual path runs this only once.
                progressDialog.dismiss();
                finish();
                registrationDone = true;
                if (loginActivityRef != null)
                {
                    LoginActivity activity = loginActivityRef.get();
                    if (activity != null)
                        activity.openCarControl();
                }
                break;
        }
    }

    /**
     * Receives the QR scan started from the IMEI view with request code 1. The result is shown,
     * and a 15-character result is looked up to get the device serial sn; if DataCardManager has
     * an instance, a data-card query follows with a handler built from sn, this activity and the
     * typed mobile number.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            //处理扫描结果（在界面上显示）
            Bundle b = data.getExtras();
            if (b != null) {
                scanResult = b.getString("result");
                Log.i("Car_UserRegister", "onActivityResult: scanResult=" + scanResult);
                if (imeiView != null) {
                    imeiView.setText(scanResult);
                }
                // Only 15-character results are looked up; other text is shown but leaves sn as it
                // was.
                if (scanResult.length() == 15) {
                    // sn is cleared before the lookup, so a failed or unparseable reply leaves it
                    // empty and leads to the IMEI error below.
                    sn = "";
                    String url = "https://api.vendor.example/datacard/device?imei=" + encodeParam(scanResult);
                    Log.d("Car_UserRegister", "onActivityResult: url=" + url);
                    HttpClient.getInstance().request(url, new HttpClient.HttpCallback() {
                        @Override
                        public void onHttpResponse(String result) {
                            Log.i("Car_UserRegister", "result = " + result);
                            if (result == null) {
                                return;
                            }
                            JSONObject jso;
                            try {
                                jso = new JSONObject(result);
                                // optString returns an empty string when sn is absent, which is
                                // treated the same as a failed lookup.
                                sn = jso.optString("sn");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (sn.isEmpty()) {
                                showToast(R.string.imei_error);
                                imeiView.setText(getString(R.string.imei_error));
                            } else if (DataCardManager.getInstance() != null) {
                                String tempMobile = usernameEdit.getText().toString().trim();
                                DataCardManager dataCardManager = DataCardManager.getInstance();
                                DataCardManager.DataCardResponseHandler dataCardResponseHandler = dataCardManager.new DataCardResponseHandler(sn, UserRegisterActivity.this, tempMobile);
                                String url2 = "https://api.vendor.example/datacard/query?imei=" + encodeParam(scanResult);
                                Log.d("Car_UserRegister", "onActivityResult: check data card url=" + url2);
                                HttpClient.getInstance().request(url2, dataCardResponseHandler);
                                showToastText("正在查询记录仪流量卡状态，请稍等...");
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);

        Intent intent = getIntent();
        if (intent != null)
            loginOnly = intent.getBooleanExtra("login_only", false);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            BaseActivity.setActionBarMidtitleAndUpIndicator(this, loginOnly ? getString(R.string.login) : getString(R.string.register), getString(R.string.back));
        }
        usernameEdit = (EditText)findViewById(R.id.username_edit_text);
        usernameEdit.setOnEditorActionListener(editorActionListener);
        usernameEdit.setSelectAllOnFocus(true);
        passwordEdit = (EditText)findViewById(R.id.password_edit_text);
        passwordEdit.setOnEditorActionListener(editorActionListener);
        passwordEdit.setSelectAllOnFocus(true);
        password2Edit = (EditText)findViewById(R.id.password2_edit_text);
        password2Edit.setOnEditorActionListener(editorActionListener);
        password2Edit.setSelectAllOnFocus(true);
        registerButton = (Button)findViewById(R.id.login_button);
        registerButton.setClickable(true);
        registerButton.setOnClickListener(clickListener);
        // In login-only mode the password field becomes the last one, with a done action, and the
        // confirm field is removed from the layout.
        if (loginOnly)
        {
            passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

            password2Edit.setVisibility(View.GONE);
            registerButton.setText(R.string.login);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.logining));
        // Only the login form is filled in, with the name saved by the last successful login or
        // registration.
        if (loginOnly)
        {
            SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
            String lastUser = preferences.getString("last_user", "");
            if (!lastUser.isEmpty())
                usernameEdit.setText(lastUser);
        }
        // This block binds the code field, the IMEI view and the code button; outside it they stay
        // null, and the code that reads them either checks the same condition or is only reached
        // from these views.
        if(NetworkUtil.usesPhoneAccount(UserRegisterActivity.this) && !loginOnly){
            findViewById(R.id.llGuSenRegister).setVisibility(View.VISIBLE);
            authCodeEdit = findViewById(R.id.etCode);

            imeiView = (TextView) findViewById(R.id.tvImei);
            imeiView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mobile = usernameEdit.getText().toString().trim();
                    // The scanner is only started once the mobile field holds exactly 11
                    // characters; that number is later passed to the data-card handler.
                    if(mobile.length() != 11) {
                        showToastText("手机号错误，请重新输入手机号");
                    } else {
                            Intent intent = new Intent(UserRegisterActivity.this, MipcaActivityCapture.class);
                            startActivityForResult(intent, 1);
                    }
                }
            });
            getCodeButton = findViewById(R.id.btnGetCode);
            getCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String mobile = usernameEdit.getText().toString().trim();
                    if (mobile.isEmpty())
                    {
                        showToast(R.string.invalid_login);
                        return;
                    }
                    // The send time is recorded before the request, so the countdown starts at
                    // once whatever the server answers; the reply is only logged.
                    lastCodeSentTime = System.currentTimeMillis();
                    handler.sendEmptyMessage(1);
                    // The sign is the native hash of the mobile number itself, the same scheme
                    // used for the code check in verifyCodeAndRegister.
                    final String url = String.format(Locale.getDefault(), "https://api8.vendor.example/carcloud/verifycode?mobile=%s&sign=%s", encodeParam(mobile), WebSocketUtil.getInstance().nativeGetHash(mobile));
                    HttpClient.getInstance().request(url, new HttpClient.HttpCallback()
                    {
                        public void onHttpResponse(String result)
                        {
                            Log.i("Car_UserRegister", url + ", result = " + result);
                        }
                    });
                }
            });

        }
        // Both policy links open UserPolicyActivity with from set to 1; only the service link also
        // passes a url extra.
        policyLayout = (LinearLayout)findViewById(R.id.llUserPolicy);
        ((TextView)findViewById(R.id.tvUserPolicy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserRegisterActivity.this, UserPolicyActivity.class);
                intent.putExtra("from",1);
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });
        ((TextView)findViewById(R.id.tvService)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserRegisterActivity.this, UserPolicyActivity.class);
                intent.putExtra("url", "https://service.partner.example/service_agreement.html");
                intent.putExtra("from",1);
                intent.putExtra("title", "用户协议");
                startActivity(intent);
            }
        });
        if(NetworkUtil.usesPhoneAccount(UserRegisterActivity.this)){
            policyLayout.setVisibility(View.VISIBLE);
        }
        // The listener added here is removed in onDestroy, and registrationDone stays false until
        // message 2 runs.
        WebSocketUtil.getInstance().addListener(bondListListener);
        registrationDone = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismisses any open dialog and removes the bond-list listener added in onCreate, so
        // device updates no longer post message 2 here.
        progressDialog.dismiss();
        WebSocketUtil.getInstance().removeListener(bondListListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for every item, so the home button acts as back and all other items count
        // as handled too.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides a dialog left from an earlier request; for phone registration it restarts the
        // countdown from the static send time, which shows the remaining seconds or re-enables the
        // button.
        progressDialog.dismiss();
        if(NetworkUtil.usesPhoneAccount(UserRegisterActivity.this) && !loginOnly){
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Java requires UTF-8 support on every platform, so the checked exception is rethrown
     * unchecked instead of being handled.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void showToastText(String msg) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(UserRegisterActivity.this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Sends the verification code for the mobile number first, and only on ret 0 fills urlFormat
     * and sends the registration. On success it saves the account the same way as the direct path
     * and tells the login activity. Two seconds later it requests a bond for sn and schedules
     * message 2 ten seconds after that.
     */
    private void verifyCodeAndRegister(final String urlFormat,
                                              final String userId,
                                              final String username,
                                              final String password,
                                              final String code,
                                              final String imei)
    {
        // Here username is the mobile number, so it supplies both the mobile parameter and the
        // hashed sign.
        final String verifyUrl = String.format(Locale.getDefault(), "https://api8.vendor.example/carcloud/verifycode?mobile=%s&sign=%s&code=%s", encodeParam(username), WebSocketUtil.getInstance().nativeGetHash(username), encodeParam(code));
        HttpClient.getInstance().request(verifyUrl, new HttpClient.HttpCallback() {
            @Override
            public void onHttpResponse(String result) {
                Log.i("Car_UserRegister", verifyUrl + ", result = " + result);
                try {
                    JSONObject jso = new JSONObject(result);
                    if (jso.optInt("ret", -1) == 0) {
                        // Example: userid PH:alice and nickname alice fill the first two slots
                        // URL-encoded, and the password hash and the hash of PH:alice fill the
                        // last two.
                        final String url = String.format(urlFormat, encodeParam(userId), encodeParam(username), WebSocketUtil.getInstance().nativeGetHash(password), WebSocketUtil.getInstance().nativeGetHash(userId));
                        HttpClient.getInstance().request(url, new HttpClient.HttpCallback()
                        {
                            public void onHttpResponse(final String result1)
                            {
                                // the request URL carries the password hash, so it is not logged
                                Log.i("Car_UserRegister", "result = " + result1);
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            JSONObject jso = new JSONObject(result1);
                                            // On failure the dialog is dismissed here; on success
                                            // it stays up until message 2 finishes the screen.
                                            if (jso.optInt("ret", -1) != 0)
                                            {
                                                progressDialog.dismiss();
                                                if (loginOnly) {
                                                    showToast(R.string.login_failed);
                                                } else {
                                                    showToast(R.string.username_used);
                                                }
                                                return;
                                            }
                                            SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("last_user", username);
                                            editor.apply();
                                            CloudConfig.Account account = CloudConfig.getAccount();
                                            account.logout();
                                            account.openId = "";
                                            account.nickname = username;
                                            account.unionId = userId;
                                            account.imageUrl = "http://dl.vendor.example/head_img.png";
                                            account.save();
                                            if (loginActivityRef != null) {
                                                LoginActivity activity = loginActivityRef.get();
                                                if (activity != null)
                                                    activity.onWXLoginSuccess();
                                            }

                                            // bind the scanned device, then finish after at most 10 seconds
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Message 2, ten seconds after the bond request,
                                                    // closes the screen even if no bond list ever
                                                    // arrives; the bond-list listener can post 2 sooner.
                                                    handler.sendEmptyMessageDelayed(2, 10000);
                                                    WebSocketUtil.getInstance().requestBond(sn, "", new WebSocketUtil.ReplyHandler() {
                                                        @Override
                                                        public void onReply(int requestId, JSONObject jso2, byte[] data) {
                                                            // The bond reply is only logged; closing the screen
                                                            // depends on message 2, not on this reply.
                                                            if (jso2 != null) {
                                                                Log.d("Car_UserRegister", "cloudReply: jso=" + jso2.toString());
                                                                jso2.optInt("ret", -1);
                                                            }
                                                        }
                                                    });
                                                }
                                            },2000);
                                        } catch (Exception e) {
                                            Log.e("Car_UserRegister", "exception: " + e);
                                            progressDialog.dismiss();
                                            showToast(R.string.network_error);
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }else{
                        // A non-zero or missing ret from the code check stops before registration
                        // and reports a wrong code.
                        progressDialog.dismiss();
                        showToast(R.string.authcode_error);
                    }

                } catch (Exception e) {
                    // A code reply that cannot be parsed stops the flow here and is reported as a
                    // network error.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showToast(R.string.network_error);
                }
            }
        });
        // The dialog is shown once the code request is queued and stays up through both requests
        // until a failure or message 2 dismisses it.
        progressDialog.show();
    }

    /**
     * Replaces the static weak reference read after a successful reply and in message 2; until it
     * is set, those steps skip the login activity.
     */
    public static void setLoginActivity(LoginActivity activity)
    {
        loginActivityRef = new WeakReference<>(activity);
    }
}
