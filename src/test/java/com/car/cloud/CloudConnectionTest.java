/*
 * Drives the cloud link end to end against CloudServerStub. Each test starts from a server holding
 * one online device bonded to the signed-in account, creates CarCloudService, and waits until the
 * socket reaches state 2 and the listener has received the device list. Tests then issue
 * WebSocketUtil requests through Replies, which collects answers up to the first one without cont
 * 1. Or they change server state and wait for the app to react through CloudConfig's storage,
 * MessageManager, notifications or MapCache. Every wait goes through Host.waitFor, which idles the
 * main looper so posted callbacks and timers run.
 */
package com.car.cloud;

import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.car.common.map.MapCache;
import com.car.control.Host;
import com.car.control.cloud.CarCloudService;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.MessageManager;
import com.car.stub.CloudServerStub;
import com.car.stub.VendorApiStub;
import com.media.tool.GpsPoint;

import cn.carassist.carcloud.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The car cloud connection as the app joins it: the Application has made WebSocketUtil, the cloud tab's service
 * (CarCloudService) logs the signed-in account in to the stand-in cloud server, and the cloud pages' calls go through it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConnectionTest {
    private static final String UID = "FB:1001";
    private static final String SN = "SN20240001";
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<CarCloudService> service;
    /**
     * Holds the latest device list the service reported. onDeviceUpdate replaces it whole, so its
     * size is the current device count the bind test waits on.
     */
    private final List<DeviceInfo> updates = new ArrayList<>();
    /**
     * Every GPS fix pushed to the listener, in arrival order; nothing clears it.
     */
    private final List<GpsPoint> fixes = new ArrayList<>();
    private final NoOpDataListener listener = new NoOpDataListener() {
        @Override
        public void onDeviceUpdate(ArrayList<DeviceInfo> list) {
            updates.clear();
            updates.addAll(list);
        }

        @Override
        public void onCurrentGps(String sn, GpsPoint point) {
            fixes.add(point);
        }
    };

    @Before
    public void setUp() {
        // Server state is laid out before the service exists, since creating the service starts
        // the login that reads it: one online device, bonded to UID, and an account signed in
        // locally.
        CloudServerStub.start();
        CloudServerStub.reset();
        CloudServerStub.device(SN, true);
        CloudServerStub.bond(UID, SN);
        Host.signIn(UID, "Driver");
        service = Robolectric.buildService(CarCloudService.class).create();   // the cloud tab starts and binds it
        // The wait below needs a device update through this listener, so it must be registered
        // before the looper is idled.
        service.get().registerListener(listener);
        waitFor(() -> WebSocketUtil.getConnState() == 2 && !updates.isEmpty());
    }

    @After
    public void tearDown() {
        service.destroy();
        // serverUrl is static, so a redirect followed in followsTheServersRedirect would otherwise
        // stay in effect for later tests.
        ReflectionHelpers.setStaticField(CarCloudService.class, "serverUrl", "ws://ws8.cloudserver.example:8000");
    }

    /** Collects the replies to one request; done with the first reply that is not a progress report. */
    private static class Replies extends WebSocketUtil.ReplyHandler {
        final List<JSONObject> list = new ArrayList<>();
        byte[] data;
        boolean done;

        @Override
        public void onReply(int code, JSONObject json, byte[] data) {
            assertEquals(WebSocketUtil.OK, code);
            list.add(json);
            this.data = data;
            // optInt gives 0 when cont is absent, so any reply without cont 1 ends the request,
            // and so does a null body. data keeps only the last reply's bytes.
            done = json == null || json.optInt("cont") == 0;
        }
    }

    /**
     * Waits through Host.waitFor until the handler sees its final reply, then hands the same
     * object back, so a request can be made and read in one expression.
     */
    private Replies await(Replies replies) {
        waitFor(() -> replies.done);
        return replies;
    }

    @Test
    public void loginSyncsBondedDevicesAndTheirOnlineState() throws Exception {
        assertEquals(SN, updates.get(0).serialNumber);
        CloudStorage cloud = CloudConfig.getCloud();
        assertEquals(SN, cloud.getCurrentDevice().serialNumber);
        assertEquals(1, cloud.getDevices().get(0).online);
        JSONObject account = CloudServerStub.account(UID);
        assertEquals("Driver", account.getString("nickname"));
        // The account id the server assigned must be the one stored locally as authorId.
        assertEquals(account.getInt("id"), CloudConfig.getAccount().authorId);

        // Turning the device offline on the server must reach the stored device list without any
        // request from the test.
        CloudServerStub.device(SN, false);
        waitFor(() -> cloud.getDevices().get(0).online == 0);
    }

    @Test
    public void dataCardOfTheChosenDeviceIsLookedUp() {
        VendorApiStub.start();
        VendorApiStub.reset();
        VendorApiStub.addDevice("860000000000001", SN, "8986000000000000001", "2024-01-01");
        CloudStorage cloud = CloudConfig.getCloud();
        // Choosing the device starts the data-card lookup. iccid is filled in later, hence the
        // wait, and imei is expected with it.
        cloud.setCurrentDevice(cloud.getDevices().get(0));     // a tap in the device list
        waitFor(() -> "8986000000000000001".equals(cloud.getCurrentDevice().iccid));
        assertEquals("860000000000001", cloud.getCurrentDevice().imei);
    }

    @Test
    public void bindAnswersWithTheServersCodesAndUnbindDropsTheDevice() throws Exception {
        CloudServerStub.device("SN20240002", false);
        WebSocketUtil ws = WebSocketUtil.getInstance();
        // Paired by index with codes: an unknown serial, a known but offline one, and SN, which
        // setUp already bonded. Each gives its own ret in the first reply.
        String[] sns = {"SN29999999", "SN20240002", SN};
        int[] codes = {5, 7, 8};
        for (int i = 0; i < sns.length; i++) {
            Replies r = new Replies();
            ws.requestBond(sns[i], "", r);
            assertEquals(codes[i], await(r).list.get(0).getInt("ret"));
        }
        CloudServerStub.device("SN20240002", true);
        Replies r = new Replies();
        ws.requestBond("SN20240002", "", r);
        // Once online, the same serial bonds with ret 0, and both the listener's list and the
        // stored devices grow to two.
        assertEquals(0, await(r).list.get(0).getInt("ret"));
        waitFor(() -> updates.size() == 2 && CloudConfig.getCloud().getDevices().size() == 2);

        // No handler is passed; the effect is checked only through the device list, which must
        // shrink to the remaining serial.
        ws.removeBond(SN, null);
        waitFor(() -> updates.size() == 1 && "SN20240002".equals(CloudConfig.getCloud().getDevices().get(0).serialNumber));
    }

    @Test
    public void pushedAlarmIsStoredNotifiedAndAcknowledged() throws Exception {
        long idx = CloudServerStub.message(UID, SN, "alarm", "{\"alarmType\":1,\"time\":1700000000}");
        // The server queue emptying shows the app acknowledged the pushed message.
        waitFor(() -> CloudServerStub.account(UID).optJSONArray("msgs").length() == 0);
        CloudStorage cloud = CloudConfig.getCloud();
        List<CloudMessage> stored = cloud.getMessages(null, -1, 10, "alarm");
        assertEquals(1, stored.size());
        assertEquals(1700000000L, stored.get(0).sendTime);
        // MessageManager files the message under key 1 with the server's index as info, and the
        // same index is saved as the msgindex setting.
        assertEquals(idx, MessageManager.getInstance().getMessages().get(1).get(0).info);
        assertEquals(String.valueOf(idx), cloud.getMisc("msgindex"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.shake_alarm), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void trackDayIsListedFetchedAndCached() throws Exception {
        long time = 1700000000;
        // Seconds times 1000 gives the milliseconds Date takes; the day string uses the default
        // time zone.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000));
        CloudServerStub.gps(SN, time, 22.5, 114.05, 0);
        CloudServerStub.gps(SN, time + 5, 22.5001, 114.0502, 0);
        WebSocketUtil ws = WebSocketUtil.getInstance();

        // The request is sent from the anonymous class's initializer, so this is the Replies being
        // awaited. list already exists because Replies' own field initializers run first. An empty
        // day asks for the list of days, each with its length in lens: 32 for the two fixes
        // recorded.
        JSONObject days = await(new Replies() {{ ws.getGpsData(SN, "", this); }}).list.get(0);
        assertEquals(day, days.getJSONArray("list").getString(0));
        assertEquals(32, days.getJSONArray("lens").getInt(0));

        // Naming a day returns that day's track as bytes, which must match the server's and be
        // cached in MapCache under serial plus day.
        Replies track = await(new Replies() {{ ws.getGpsData(SN, day, this); }});
        assertEquals(day, track.list.get(0).getString("day"));
        assertArrayEquals(CloudServerStub.track(SN, day), track.data);
        assertArrayEquals(track.data, MapCache.getInstance().get(SN + day));
    }

    @Test
    public void subscribedGpsFixesArriveDecoded() {
        // The push only comes once the server has recorded the subscription, hence the wait for
        // subgps before a fix is sent.
        WebSocketUtil.getInstance().subscribeGps(SN, 1);
        waitFor(() -> CloudServerStub.account(UID).optJSONArray("subgps").length() == 1);
        // The packed word is 0xC0780782. The test expects 15 as speed and FORMAT_EXTENDED from it,
        // with latitude and longitude passed through unchanged.
        CloudServerStub.gps(SN, 1700000000, 22.5, 114.05, (120 << 16) | (15 << 7) | 2 | 0xc0000000);
        waitFor(() -> !fixes.isEmpty());
        GpsPoint fix = fixes.get(0);
        assertEquals(22.5, fix.latitude, 1e-6);
        assertEquals(114.05, fix.longitude, 1e-6);
        assertEquals(GpsPoint.FORMAT_EXTENDED, fix.format);
        assertEquals(15, fix.speed, 0);
    }

    @Test
    public void photoRequestIsRelayedWithProgressOrRefusedWhenTheDeviceIsOffline() throws Exception {
        WebSocketUtil ws = WebSocketUtil.getInstance();
        Replies photo = await(new Replies() {{ ws.sendTakePhoto(SN, this); }});
        StringBuilder steps = new StringBuilder();
        for (JSONObject json : photo.list) {
            // Each reply adds its cmd, then "+ " while cont is 1 or "." for the final one, so the
            // whole relay sequence compares as one string.
            steps.append(json.getString("cmd")).append(json.optInt("cont") == 1 ? "+ " : ".");
        }
        assertEquals("tping+ tping+ tping+ upl+ upl+ upl+ capd+ tping.", steps.toString());

        // Offline, no progress replies come: the first reply is also the last.
        CloudServerStub.device(SN, false);
        Replies offline = await(new Replies() {{ ws.sendTakePhoto(SN, this); }});
        assertEquals(1, offline.list.size());
        assertEquals(7, offline.list.get(0).getInt("ret"));
    }

    @Test
    public void reLogsInWhenTheServerIsBusyOrLostTheProfile() throws Exception {
        CloudServerStub.reset();    // the server forgets the account and drops the connection
        CloudServerStub.device(SN, true);
        // The app must keep retrying while the server is busy. waitFor moves the looper clock on
        // 50 ms per round, so retry timers fire during the wait.
        CloudServerStub.busy(2000);
        // State 0 first proves the connection was really dropped, then state 2 shows the app
        // logged in again. The nickname check shows that login re-created the profile.
        waitFor(() -> WebSocketUtil.getConnState() == 0);
        waitFor(() -> WebSocketUtil.getConnState() == 2);
        assertEquals("Driver", CloudServerStub.account(UID).getString("nickname"));
    }

    @Test
    public void followsTheServersRedirect() {
        String moved = "ws://ws8.cloudserver.example:8001";
        // The redirect points at this second server on 8001. Disconnecting UID makes the app
        // reconnect to 8000, receive the redirect and log in at the new address.
        CloudServerStub.start(8001);
        CloudServerStub.redirect(8000, moved);
        CloudServerStub.disconnect(UID);
        waitFor(() -> WebSocketUtil.getConnState() == 0);
        waitFor(() -> WebSocketUtil.getConnState() == 2);
        // The followed address is persisted under url in the server preferences.
        assertEquals(moved, context.getSharedPreferences("server", Context.MODE_PRIVATE).getString("url", null));
        assertNotNull(CloudServerStub.account(UID));
    }
}
