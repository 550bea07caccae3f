/*
 * Drives the sign-in screens under Robolectric against VendorApiStub, CloudServerStub and
 * WeChatApiStub. Each test builds LoginActivity, clicks through to UserRegisterActivity or a
 * third-party sign-in, then polls with waitFor until the expected next screen has started or a
 * stub records the expected effect. started drains started screens from the application's shadow
 * into a shared list. open later removes one entry from that list and builds it with its own
 * intent, so a screen can be checked for first and opened afterwards. tearDown clears static state
 * that some tests change: the Facebook test account and the relogin flag.
 */
package com.car.control.cloud;

import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.car.control.CarControlActivity;
import com.car.control.Host;
import com.car.control.qrcode.MipcaActivityCapture;
import com.car.control.wxapi.WXEntryActivity;
import com.car.stub.CloudServerStub;
import com.car.stub.StubHash;
import com.car.stub.StubHttp;
import com.car.stub.VendorApiStub;
import com.car.stub.WeChatApiStub;
import com.facebook.login.LoginManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.carassist.carcloud.R;

/** Sign-in screens: password, registration with SMS code and QR scan, guest mode, WeChat, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The shadow of this application records every started activity, and the tests read its
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each stub is started and then reset, so every test begins from the stubs' reset state. The
     * cloud service is bound only after the stubs are up.
     */
    @Before
    public void setUp() {
        VendorApiStub.start();
        VendorApiStub.reset();
        CloudServerStub.start();
        CloudServerStub.reset();
        WeChatApiStub.start();
        WeChatApiStub.reset();
        Host.bindCloudService();
    }

    /**
     * This static state outlives the test instance. The Facebook test sets the account, and guest
     * mode sets needsRelogin.
     */
    @After
    public void tearDown() {
        LoginManager.setTestAccount(null, null);
        CloudConfig.needsRelogin = false;
    }

    /** Whether a screen was started (the starts drained so far are kept, in order). */
    private final List<Intent> starts = new ArrayList<>();

    /**
     * getNextStartedActivity consumes intents, so every intent started since the last call is
     * first moved into starts and kept for a later open. Only then is the list searched for a
     * component class name equal to screen's. Intents without a component are kept but never
     * match.
     */
    private boolean started(Class<?> screen) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            starts.add(intent);
        }
        for (Intent intent : starts) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asserts that screen was started, then removes the first matching intent and builds the
     * activity through its whole lifecycle with that intent. A second start of the same screen
     * stays in starts for a later open. Returning right after remove stops the for-each loop from
     * going on over the changed list.
     */
    private <T extends Activity> T open(Class<T> screen) {
        assertTrue(screen.getName(), started(screen));
        for (Intent intent : starts) {
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                starts.remove(intent);
                return Robolectric.buildActivity(screen, intent).setup().get();
            }
        }
        return null;
    }

    /**
     * Fills the name and password fields but does not submit. The caller presses the screen's own
     * login button.
     */
    private UserRegisterActivity passwordScreen(LoginActivity login, String user, String password) {
        login.findViewById(R.id.login_button).performClick();
        UserRegisterActivity screen = open(UserRegisterActivity.class);
        ((TextView) screen.findViewById(R.id.username_edit_text)).setText(user);
        ((TextView) screen.findViewById(R.id.password_edit_text)).setText(password);
        return screen;
    }

    @Test
    public void passwordLoginOpensMainScreen() throws Exception {
        // The vendor user table is keyed by the name with a UN: prefix and holds the StubHash of
        // the password. The same key comes back below as the account's union id.
        VendorApiStub.users.put("UN:alice", StubHash.hash("secret1"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UserRegisterActivity screen = passwordScreen(login, "alice", "secret1");
        // In password-login mode the confirm-password field is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.password2_edit_text).getVisibility());
        screen.findViewById(R.id.login_button).performClick();

        // Sign-in runs asynchronously, so the test first waits for the main screen to start. Only
        // then does it check that the account screen finished and that the account and last_user
        // preference were stored.
        waitFor(() -> started(CarControlActivity.class));
        assertTrue(screen.isFinishing());
        assertEquals("UN:alice", CloudConfig.getAccount().unionId);
        assertEquals("alice", app.getSharedPreferences("login", 0).getString("last_user", ""));
        // the service was told of the login: the cloud now knows the account
        waitFor(() -> CloudServerStub.account("UN:alice") != null);
        // BondActivity is found even though it starts after the main screen, because started keeps
        // every drained intent.
        waitFor(() -> started(BondActivity.class));   // no device yet

        // the next time the last user name is offered
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.login_button).performClick();
        UserRegisterActivity next = open(UserRegisterActivity.class);
        // The name field is prefilled with the value stored under last_user by the first sign-in.
        assertEquals("alice", ((TextView) next.findViewById(R.id.username_edit_text)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The stored hash is of a different password from the one typed, so the vendor check
        // fails.
        VendorApiStub.users.put("UN:bob", StubHash.hash("right"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UserRegisterActivity screen = passwordScreen(login, "bob", "wrong");
        screen.findViewById(R.id.login_button).performClick();

        String failed = app.getString(R.string.login_failed);
        // The failure shows only as a toast, so the test waits for its text. Afterwards the screen
        // must still be open, no account signed in, and the main screen not started.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertFalse(CloudConfig.getAccount().isSignedIn());
        assertFalse(started(CarControlActivity.class));
    }

    @Test
    public void guestModeAfterFiveLogoTaps() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View logo = login.findViewById(R.id.login_ca_logo);
        // Four taps are one short of guest mode, and the toast shows the running tap count.
        for (int i = 0; i < 4; i++) {
            logo.performClick();
        }
        assertEquals("4", ShadowToast.getTextOfLatestToast());
        assertFalse(started(CarControlActivity.class));
        // The fifth tap switches to guest mode: the main screen opens with needsRelogin set and no
        // signed-in account, and tearDown clears the flag afterwards.
        logo.performClick();

        assertEquals("Guest mode", ShadowToast.getTextOfLatestToast());
        waitFor(() -> started(CarControlActivity.class));
        assertTrue(CloudConfig.needsRelogin);
        assertFalse(CloudConfig.getAccount().isSignedIn());
        // a guest does not choose the default map
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("maptype", 0));
    }

    @Test
    public void wechatAnswerSignsInItsUser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_wx_button).performClick();
        // Idling the main looper runs the posted work that shows the progress dialog and the
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_cloud_open_wechat), shadowOf(dialog).getMessage().toString());
        // WeChat is not installed under Robolectric, yet the screen still shows its waiting dialog
        // and then a not-installed toast.
        assertEquals(app.getString(R.string.wechat_not_installed), ShadowToast.getTextOfLatestToast());

        // WeChat answers the app, as its SDK does, with a code the sign-in API does not know
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // This code was never registered with WeChatApiStub. There is nothing to wait for, so the
        // test sleeps briefly and idles the looper to let a failed exchange finish before it
        // checks that nothing was signed in.
        entry.onResp(authResp("unknown-code"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CloudConfig.getAccount().isSignedIn());
        assertFalse(started(CarControlActivity.class));

        // Registering code-1 makes the next answer exchange to an account. That account's open id,
        // union id, nickname and image URL must then appear unchanged in CloudConfig's account.
        WeChatApiStub.authorize("code-1", "open-7", "union-7", "Wei Chen", "http://wx.example/7.png");
        entry.onResp(authResp("code-1"));
        waitFor(() -> started(CarControlActivity.class));
        CloudConfig.Account account = CloudConfig.getAccount();
        assertEquals("union-7", account.unionId);
        assertEquals("open-7", account.openId);
        assertEquals("Wei Chen", account.nickname);
        assertEquals("http://wx.example/7.png", account.imageUrl);
        // The service also reports the sign-in, so the cloud ends up with an account under the
        // WeChat union id.
        waitFor(() -> CloudServerStub.account("union-7") != null);
    }

    /**
     * Builds a successful authorisation answer, ERR_OK, carrying only the given code.
     */
    private static SendAuth.Resp authResp(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        return resp;
    }

    @Test
    public void facebookAccountBecomesTheAppsAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // no account handed to the stand-in: the login is cancelled
        login.findViewById(R.id.login_fb_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CloudConfig.getAccount().isSignedIn());
        assertFalse(started(CarControlActivity.class));

        // With a test account set, LoginManager completes the login. The app's union id becomes
        // the Facebook id with an FB: prefix, and the image URL contains that id.
        LoginManager.setTestAccount("10042", "Jane Doe");
        login.findViewById(R.id.login_fb_button).performClick();
        waitFor(() -> started(CarControlActivity.class));
        CloudConfig.Account account = CloudConfig.getAccount();
        assertEquals("FB:10042", account.unionId);
        assertEquals("Jane Doe", account.nickname);
        assertTrue(account.imageUrl.contains("10042"));
        assertTrue(account.isFacebook());
    }

    /**
     * Under the zh-rCN locale the WeChat button is hidden and registration goes through SMS codes.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void getCodeNeedsThePhoneNumber() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.login_wx_button).getVisibility());
        login.findViewById(R.id.register_button2).performClick();
        UserRegisterActivity screen = open(UserRegisterActivity.class);
        Button getCode = (Button) screen.findViewById(R.id.btnGetCode);
        // With the phone field empty, the code button only shows the invalid-login toast and stays
        // enabled.
        getCode.performClick();

        assertEquals(app.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        assertTrue(getCode.isEnabled());
        // The short sleep gives any request time to reach the vendor stub before the test checks
        // that no code was issued.
        Thread.sleep(300);
        assertTrue(VendorApiStub.codes.isEmpty());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void registrationWithCodeAndScanBindsTheDvr() throws Exception {
        String mobile = "13800138000";
        String imei = "861234567890123";
        // The vendor stub maps this IMEI to serial SN-REG-1, and the cloud stub knows that serial
        // as a device. So a scanned IMEI can be turned into a serial and bound.
        VendorApiStub.addDevice(imei, "SN-REG-1", "8986000000001", "2024-01-01");
        CloudServerStub.device("SN-REG-1", true);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_button2).performClick();
        UserRegisterActivity screen = open(UserRegisterActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llGuSenRegister).getVisibility());
        ((TextView) screen.findViewById(R.id.username_edit_text)).setText(mobile);

        // SMS code, with the countdown on the button
        Button getCode = (Button) screen.findViewById(R.id.btnGetCode);
        getCode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click and an idle, the button is disabled while its countdown runs.
        assertFalse(getCode.isEnabled());
        waitFor(() -> VendorApiStub.codes.containsKey(mobile));

        // the DVR's QR code, read from a camera frame
        screen.findViewById(R.id.tvImei).performClick();
        // The IMEI field starts the scanner for a result. The scanner is built from that exact
        // intent so its result can be routed back to the same request.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<MipcaActivityCapture> scanner = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup();
        MipcaActivityCapture capture = scanner.get();
        // the preview surface is made; a dialog over the scanner pauses it and keeps the surface
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric never creates real surfaces, so every registered holder callback is called
        // by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        scanner.pause().resume();
        // The Camera instance is read from the scanner's private field camera, because the shadow
        // needs it to feed a frame.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The frame is sized from the camera's preview size so that its NV21 layout matches the
        // preview the scanner reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One frame holding the IMEI's QR code makes the scanner finish with RESULT_OK. That
        // result is then handed back to the registration screen by hand.
        shadowOf(camera).invokePreviewCallback(qrFrame(imei, size.width, size.height));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals(imei, ((TextView) screen.findViewById(R.id.tvImei)).getText().toString());
        // The serial arrives asynchronously from the vendor lookup of the scanned IMEI, so the
        // test polls the private sn field.
        waitFor(() -> "SN-REG-1".equals(ReflectionHelpers.getField(screen, "sn")));

        ((TextView) screen.findViewById(R.id.password_edit_text)).setText("pw123456");
        ((TextView) screen.findViewById(R.id.password2_edit_text)).setText("pw123456");
        ((TextView) screen.findViewById(R.id.etCode)).setText(VendorApiStub.codes.get(mobile));
        // the consent box is required
        screen.findViewById(R.id.login_button).performClick();
        // Without the consent box checked, the press only shows a toast.
        assertEquals(app.getString(R.string.login_need_agree_policy), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.tvService).performClick();
        // The service link opens the policy screen, and the test checks the page its WebView
        // loaded.
        UserPolicyActivity policy = open(UserPolicyActivity.class);
        assertEquals("https://service.partner.example/service_agreement.html",
                shadowOf((WebView) policy.findViewById(R.id.faqs_webview)).getLastLoadedUrl());
        ((CheckBox) screen.findViewById(R.id.cbAgree)).setChecked(true);
        screen.findViewById(R.id.login_button).performClick();

        // Registration stores the user under the phone number with a PH: prefix and the StubHash
        // of the password.
        waitFor(() -> VendorApiStub.users.containsKey("PH:" + mobile));
        assertEquals(StubHash.hash("pw123456"), VendorApiStub.users.get("PH:" + mobile));
        // the bind request reaches the cloud, which bonds the DVR; then the main screen opens
        waitFor(() -> {
            org.json.JSONObject account = CloudServerStub.account("PH:" + mobile);
            return account != null && account.optJSONObject("bonds").has("SN-REG-1");
        });
        waitFor(() -> started(CarControlActivity.class));
        assertTrue(screen.isFinishing());
        assertEquals("PH:" + mobile, CloudConfig.getAccount().unionId);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void failedCodeCheckEndsTheWait() throws Exception {
        String imei = "861234567890124";
        VendorApiStub.addDevice(imei, "SN-REG-2", "8986000000002", "2024-01-01");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_button2).performClick();
        UserRegisterActivity screen = open(UserRegisterActivity.class);
        ((TextView) screen.findViewById(R.id.username_edit_text)).setText("13800138001");
        screen.findViewById(R.id.tvImei).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The scanner is skipped here, and its result is built directly with the scanned text in
        // the result extra.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", imei));
        waitFor(() -> "SN-REG-2".equals(ReflectionHelpers.getField(screen, "sn")));
        ((TextView) screen.findViewById(R.id.password_edit_text)).setText("pw123456");
        ((TextView) screen.findViewById(R.id.password2_edit_text)).setText("pw123456");
        ((TextView) screen.findViewById(R.id.etCode)).setText("123456");
        ((CheckBox) screen.findViewById(R.id.cbAgree)).setChecked(true);

        // the vendor's code check is out of service
        StubHttp.route("api8.vendor.example", "/carcloud/verifycode", ex -> StubHttp.reply(ex, 503, "text/plain", new byte[0]));
        // With the verify-code route answering 503, the press must end in the network-error toast,
        // and the progress dialog must no longer be showing.
        screen.findViewById(R.id.login_button).performClick();
        waitFor(() -> app.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(screen, "progressDialog")).isShowing());
        VendorApiStub.start();
    }

    /** An NV21 camera frame showing the QR code of text. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // A 10-pixel margin is left around the square code. For a 640 by 480 frame, side is 480 -
        // 20 = 460, so the code covers pixels 10 to 469 on both axes.
        int side = Math.min(width, height) - 20;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 stores one luminance byte per pixel followed by chroma bytes for half as many
        // again. A 640 by 480 frame is therefore 640 * 480 * 3 / 2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // The fill value 128 makes all chroma neutral, so only the luminance plane written below
        // carries the image.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= 10 && y >= 10 && x < 10 + side && y < 10 + side && qr.get(x - 10, y - 10);
                // Only the luminance plane is written: dark modules become 0, and everything else,
                // the margin included, becomes 255.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
