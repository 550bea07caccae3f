/*
 * Tests the main screen's cloud tab and the pages and activities it opens, using CloudServerStub,
 * CloudPagesStub, VendorApiStub and ForumStub. setUp binds two devices to one account with only
 * the first online, and saves that account. It then opens the main screen on the cloud tab and
 * waits until four things are true: the WebSocket connection state reads 2, both devices are
 * listed, an author id is set and the count reads "1 online". The helpers open a tile's page
 * inside the content area, build device rows straight from the adapter, confirm dialogs and drain
 * started intents. Each test then acts through the UI and checks the screen and the server's
 * records.
 */
package com.car.control.cloud;

import static com.car.control.Host.find;
import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.Host;
import com.car.control.qrcode.MipcaActivityCapture;
import com.car.stub.CloudPagesStub;
import com.car.stub.CloudServerStub;
import com.car.stub.ForumStub;
import com.car.stub.StubHash;
import com.car.stub.VendorApiStub;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

import cn.carassist.carcloud.R;

/** The cloud tab of the main screen and the pages it opens, with the cloud and vendor stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudTabTest {
    /**
     * The part after the "PH:" prefix is what the recharge link later carries as its phone
     * parameter.
     */
    private static final String UID = "PH:13800138000";
    private static final String SN1 = "SN-TAB-01";
    private static final String SN2 = "SN-TAB-02";
    private final Application app = RuntimeEnvironment.getApplication();
    private CarControlActivity main;

    @Before
    public void setUp() throws Exception {
        CloudServerStub.start();
        CloudServerStub.reset();
        CloudPagesStub.start();
        CloudPagesStub.reset();
        VendorApiStub.reset();
        ForumStub.reset();
        CloudServerStub.bond(UID, SN1);
        CloudServerStub.bond(UID, SN2);
        CloudServerStub.device(SN1, true);
        Host.bindCloudService();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("maptype", 1).commit();
        CloudConfig.Account account = CloudConfig.getAccount();
        account.unionId = UID;
        account.nickname = "Driver";
        account.imageUrl = "";
        // Saved before the main screen is built, so the tab starts signed in as this account.
        account.save();

        main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.tab_bar)).check(R.id.tab_cloud);
        // Tests assume all four are done: the WebSocket login, the device list, the forum author
        // id and the rendered count.
        waitFor(() -> WebSocketUtil.getConnState() == 2 && CloudConfig.getCloud().getDevices().size() == 2
                && CloudConfig.getAccount().authorId != 0 && text(R.id.device_count).equals("1 online"));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a tile, then finds the page of the given class under content_page; the page must
     * exist and be visible.
     */
    private <T extends View> T open(int tile, Class<T> page) {
        main.findViewById(tile).performClick();
        T view = find(main.findViewById(R.id.content_page), page);
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    private ListView deviceList() {
        return (ListView) open(R.id.device, DeviceView.class).findViewById(R.id.device_list);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter on each call, so it reflects the current data
        // without layout; rows from earlier calls are not updated.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position) {
        View row = row(list, position);
        // The serial view's text ends with the online status, so no space comes before "Online" or
        // "Offline".
        return ((TextView) row.findViewById(R.id.device_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.device_serial)).getText();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the button's handler runs before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean started(Class<?> screen) {
        // Drains the started-intent queue up to the first match; intents before it, and intents
        // without a component, are dropped, so a second call only sees later ones.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    private void scan(String code) {
        main.findViewById(R.id.scan).performClick();
        // Removes the scanner launch from the plain started-intent queue so it does not turn up in
        // later checks there; the scanner is then read from the for-result queue.
        shadowOf(main).getNextStartedActivity();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
        // Hands back the code under "result", the way the scan screen returns it.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
    }

    @Test
    public void homePageShowsTheAccountAndItsDevices() throws Exception {
        assertEquals("1 online", text(R.id.device_count));
        assertEquals("Driver", text(R.id.user_name));
        assertEquals("Online", text(R.id.login_status));
        assertEquals(View.VISIBLE, main.findViewById(R.id.logined).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_login).getVisibility());

        ListView list = deviceList();
        assertEquals(2, list.getAdapter().getCount());
        // Rows follow the bonding order; SN1 was set online in setUp.
        assertEquals("Unnamed " + SN1 + "Online", rowText(list, 0));
        assertEquals("Unnamed " + SN2 + "Offline", rowText(list, 1));

        // The server pushes SN2's new state, and the count and row update without the page being
        // reopened.
        CloudServerStub.device(SN2, true);
        waitFor(() -> text(R.id.device_count).equals("2 online"));
        assertEquals("Unnamed " + SN2 + "Online", rowText(list, 1));
    }

    @Test
    public void pickAndRenameADevice() throws Exception {
        ListView list = deviceList();
        // Selecting row 1 makes SN2 the current device; the other row's marker is INVISIBLE, not
        // GONE.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals(SN2, CloudConfig.getCloud().getCurrentDevice().serialNumber);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.device_select).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.device_select).getVisibility());

        row(list, 1).findViewById(R.id.rename).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Family car");
        confirm();
        assertEquals("Family car " + SN2 + "Offline", rowText(list, 1));

        // the alias stays when the cloud sends the list again
        CloudServerStub.bond(UID, "SN-TAB-03");
        // Bonding a third device makes the server send the list again; the alias must survive that
        // reload.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Family car " + SN2 + "Offline", rowText(list, 1));
    }

    @Test
    public void unbindDevicesUntilTheBindScreenOpens() throws Exception {
        ListView list = deviceList();
        row(list, 1).findViewById(R.id.device_delete).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(CloudServerStub.account(UID).getJSONObject("bonds").has(SN2));
        assertEquals("Unnamed " + SN1 + "Online", rowText(list, 0));
        // One device remains after the first unbind, so the bind screen is not started.
        assertFalse(started(BondActivity.class));

        row(list, 0).findViewById(R.id.device_delete).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_bond_device_tip).getVisibility());
        // Removing the last device shows the no-device tip and starts BondActivity.
        assertTrue(started(BondActivity.class));
    }

    @Test
    public void bindScreenIsSkippedOrInCarModeQuits() throws Exception {
        CloudConfig.Account account = CloudConfig.getAccount();
        account.unionId = "u-no-device";
        account.save();
        BondActivity bond = Robolectric.buildActivity(BondActivity.class).setup().get();
        assertTrue(shadowOf(bond).clickMenuItem(R.id.bond_skip));
        assertTrue(bond.isFinishing());

        // With the "+car" qualifier, back asks for confirmation instead of finishing, and
        // confirming finishes both the bind screen and the main screen.
        RuntimeEnvironment.setQualifiers("+car");
        bond = Robolectric.buildActivity(BondActivity.class).setup().get();
        bond.onBackPressed();
        assertFalse(bond.isFinishing());
        confirm();
        assertTrue(bond.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsOpenTheFaqsAndAboutPages() throws Exception {
        SettingView settings = open(R.id.navi, SettingView.class);
        settings.findViewById(R.id.faqs).performClick();
        FAQsActivity faqs = Robolectric.buildActivity(FAQsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("http://web-server.example/faqs.html",
                shadowOf((WebView) faqs.findViewById(R.id.faqs_webview)).getLastLoadedUrl());

        settings.findViewById(R.id.setting_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("CarAssist 1.0", ((TextView) about.findViewById(R.id.app_about_detail)).getText().toString());
        about.findViewById(R.id.setting_view_main_page).performClick();
        assertEquals("http://web.home-page.example", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.setting_share).performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.share_view).getVisibility());
        // The other-apps share builds a chooser whose inner intent carries the home page link as
        // text.
        about.findViewById(R.id.setting_other_send).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals("http://web.home-page.example",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Back first closes the share panel instead of leaving the screen.
        about.onBackPressed();
        assertEquals(View.GONE, about.findViewById(R.id.share_view).getVisibility());
        assertFalse(about.isFinishing());
    }

    @Test
    public void bindAScannedDeviceAndOpenItsDataCardRecharge() throws Exception {
        String sn = "SN-TAB-NEW";
        String imei = "860000000000001";
        // The device record gets an imei, and the scanned code carries that imei rather than the
        // serial.
        CloudServerStub.device(sn, true).put("imei", imei);
        VendorApiStub.addDevice(imei, sn, "8986001", "2024-01-01");
        String recharge = "http://shop.example/recharge?card=8986001";
        // With this usage limit and a recharge address, the app is expected to report the new
        // device's data card as used up.
        VendorApiStub.devices.get(0).put("notify_usage_limit", 2).put("recharge_addr", recharge);

        ListView list = deviceList();
        // The code is a share link with the imei as sn and online=1; the app resolves the imei to
        // the serial and bonds it.
        scan("http://share.example/bind?sn=" + imei + "&online=1");
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertTrue(CloudServerStub.account(UID).getJSONObject("bonds").has(sn));

        // the data card of the new device: used up, recharge at its address (kept under its serial number)
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("流量充值", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(" + sn + ")数据卡(ICCID:8986001)流量已经耗尽"));
        confirm();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The app appends the phone part of the account id to the recharge address.
        String expected = recharge + "&phone=13800138000";
        assertEquals(expected, shadowOf(main).getNextStartedActivity().getDataString());

        // Selects the new device; back then returns to the home page, where the data card tile
        // appears for it and opens the same link.
        list.performItemClick(row(list, 2), 2, 2);
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.datacard_manager).getVisibility());
        main.findViewById(R.id.datacard_manager).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(expected, page.getDataString());
    }

    @Test
    public void bindingAnOfflineDeviceShowsTheOfflineNotice() throws Exception {
        String sn = "SN-TAB-OFF";
        CloudServerStub.device(sn, false).put("imei", "860000000000002");
        VendorApiStub.addDevice("860000000000002", sn, "", "");
        ListView list = deviceList();

        // With online=0 in the link, the notice shows at once, with no wait needed.
        scan("http://share.example/bind?sn=860000000000002&online=0");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device offline", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        // A bare imei carries no online flag, so the notice only comes after an asynchronous
        // check, hence the wait for a newer dialog; the device stays unbonded and the list
        // unchanged.
        scan("860000000000002");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals("Device offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(CloudServerStub.account(UID).getJSONObject("bonds").has(sn));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void loginOnAnotherPhoneOffersToLogInAgain() throws Exception {
        // A second client on the local WebSocket port; only send is used, so its callbacks are
        // empty.
        WebSocketClient otherPhone = new WebSocketClient(new URI("ws://127.0.0.1:8000")) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        assertTrue(otherPhone.connectBlocking());
        // Logs in with the same uid and its hash; the body is the command followed directly by the
        // JSON.
        otherPhone.send("userlogin:1" + new JSONObject().put("uid", UID).put("h", StubHash.hash(UID)).put("nickname", "Driver"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Closed only once the dialog shows, so the second login has been handled.
        otherPhone.close();
        assertEquals("Your account has logged in on another phone.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen opens with auto_login set, and the account is signed out.
        assertTrue(login.getBooleanExtra("auto_login", false));
        assertFalse(CloudConfig.getAccount().isSignedIn());
    }

    @Test
    public void logOut() throws Exception {
        main.findViewById(R.id.logout_button).performClick();
        // Logging out finishes the main screen, hence the wait on isFinishing.
        waitFor(() -> main.isFinishing());
        assertTrue(started(LoginActivity.class));
        assertFalse(CloudConfig.getAccount().isSignedIn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_login).getVisibility());
    }

    @Test
    public void deleteTheAccount() throws Exception {
        // Registers the account on the forum under its author id, so its post can be found and
        // removed along with the account.
        ForumStub.user(UID, "Driver", CloudConfig.getAccount().authorId, "");
        int post = ForumStub.addPost(new JSONObject().put("uid", UID).put("subject", "My trip")).getInt("postid");
        main.findViewById(R.id.tvDelAccount).performClick();
        confirm();
        waitFor(() -> main.isFinishing());
        assertNull(ForumStub.post(post));
        assertNull(CloudServerStub.account(UID));
        assertTrue(started(LoginActivity.class));
        assertFalse(CloudConfig.getAccount().isSignedIn());
    }

    @Test
    public void sendFeedbackFromTheSettings() throws Exception {
        open(R.id.navi, SettingView.class).findViewById(R.id.setting_camera_suggest).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SuggestActivity.class.getName(), intent.getComponent().getClassName());
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, intent).setup().get();

        ((EditText) suggest.findViewById(R.id.suggest_edit)).setText("The map is slow");
        ((EditText) suggest.findViewById(R.id.contact_edit)).setText("13800138000");
        suggest.findViewById(R.id.suggest_send).performClick();
        waitFor(() -> "Thank you for your feedback".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sent = CloudPagesStub.feedbacks.get(0);
        assertEquals(UID, sent.getString("from"));
        assertEquals("Driver", sent.getString("username"));
        assertEquals("The map is slow", sent.getString("content"));
        assertEquals("13800138000", sent.getString("cellphone"));
        assertEquals("", ((EditText) suggest.findViewById(R.id.suggest_edit)).getText().toString());
    }

    @Test
    public void shopPageOpensForTheCurrentDevice() throws Exception {
        VendorApiStub.addDevice("860000000000003", SN1, "8986003", "2024-01-01");
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_bar);
        tabs.check(R.id.tab_album);
        tabs.check(R.id.tab_cloud);
        // Switching to another tab and back reloads the cloud tab, so the data card tile appears
        // once the vendor knows SN1.
        waitFor(() -> main.findViewById(R.id.datacard_manager).getVisibility() == View.VISIBLE);

        WebView web = (WebView) open(R.id.datacard_manager, GoodsWebView.class).findViewById(R.id.webview);
        assertEquals("https://shop.example/goods/datacard.html", shadowOf(web).getLastLoadedUrl());
        // The page that has the JavaScript bridge must not read local files.
        assertFalse(web.getSettings().getAllowFileAccess());
        // The bridge is registered as "CarAssist" and returns the current device's serial and the
        // account's union id as JSON.
        GoodsWebView.JsBridge bridge = (GoodsWebView.JsBridge) shadowOf(web).getJavascriptInterface("CarAssist");
        JSONObject info = new JSONObject(bridge.getCloudInfo());
        assertEquals(SN1, info.getString("device_serial"));
        assertEquals(UID, info.getString("user_unionid"));

        // a cleartext link leaves the page that has the bridge for the browser; a link no app opens is no crash
        shadowOf(app).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/goods/other.html");
        // The cleartext link is not loaded into the WebView, so the last loaded URL is still the
        // HTTPS page.
        assertEquals("https://shop.example/goods/datacard.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.other");
    }

    @Test
    public void pickUpLinkCarriesTheTokenFromTheCloud() throws Exception {
        open(R.id.pickup, PickUpView.class).findViewById(R.id.other_send).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http://share.example/pickup.html?token="));
        // The token after '=' maps, on the server, to SN1, the current device.
        assertEquals(SN1, CloudServerStub.pickup(link.substring(link.indexOf('=') + 1)));
    }

    @Test
    public void driverScorePageOfTheCurrentDevice() throws Exception {
        WebView web = (WebView) open(R.id.drive_score, DriverScoreView.class).findViewById(R.id.driver_score_webview);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        // The score page URL carries the current device's serial as terminalId.
        assertEquals("http://api.score.example/h5/score.html?terminalId=" + SN1, shadowOf(web).getLastLoadedUrl());
    }
}
