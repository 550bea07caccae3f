/*
 * These Robolectric tests drive the main screen's preview tab against DvrStub on the LAN, and
 * against CloudServerStub for relayed settings and bonding. connect() restarts DvrStub as a JPEG
 * or H.264 device, builds CarControlActivity, and waits for the tab to go online. startPreview()
 * then waits for the preview request. Tests then act on the tab's views and check DvrStub's log of
 * received messages, its photo count and state, the map overlays, the fake canvas, or the toasts.
 * setUp() and tearDown() reset DvrStub's shared flags, so each test sets what it needs before
 * connecting.
 */
package com.car.control.dvr;

import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.TextureMapView;
import com.car.cloud.WebSocketUtil;
import com.car.control.AppConfig;
import com.car.control.CarControlActivity;
import com.car.control.DeviceClient;
import com.car.control.Host;
import com.car.control.cloud.CloudConfig;
import com.car.stub.CloudServerStub;
import com.car.stub.DvrStub;
import com.media.tool.GLMediaPlayer;

import cn.carassist.carcloud.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

/** The preview tab of the main screen with the stand-in DVR on the LAN (and the stand-in cloud for the relay). */
@RunWith(RobolectricTestRunner.class)
public class DvrPreviewTest {
    /**
     * The account id that signIn() saves and bonds. The bond test reads this account's bonds on
     * the stub.
     */
    private static final String UID = "FB:2001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by connect() or by the cloud tests; the fullscreen test reads the activity it started.
     */
    private CarControlActivity main;

    @Before
    public void setUp() {
        // DvrStub's settings and message log persist between tests; each test starts with a
        // mounted card and an empty log.
        DvrStub.sdcardMounted = true;
        DvrStub.received.clear();
        // Binding the cloud service here lets CarControlActivity come up in every test, including
        // the LAN-only ones.
        Host.bindCloudService();   // the host binds the cloud tab's service
    }

    @After
    public void tearDown() {
        // Stopping DvrStub and clearing the stream kind keep the next test's connect() from
        // finding a running device of the wrong kind.
        DvrStub.stop();
        DvrStub.videoStream = false;
    }

    /** The DVR (JPEG or H.264 kind) is on; the main screen shows its preview tab connected to it. */
    private CameraView connect(boolean videoStream) {
        DvrStub.videoStream = videoStream;
        // The stop and the wait for offline make the following online wait see this fresh start,
        // not a connection left from before.
        DvrStub.stop();
        waitFor(() -> !CameraManager.isOnline());
        DvrStub.start();
        main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        // Online alone is not enough: the reported kind must match the one asked for.
        waitFor(() -> CameraManager.isOnline() && CameraManager.isVideoStreamDevice() == videoStream);
        CameraView camera = (CameraView) main.findViewById(R.id.camera_view);
        // The start button shows only once the tab can start a preview.
        waitFor(() -> camera.findViewById(R.id.preview_start).getVisibility() == View.VISIBLE);
        return camera;
    }

    private static void startPreview(CameraView camera) {
        camera.findViewById(R.id.preview_start).performClick();
        // The preview has started when DvrStub has logged a "seekcookie" request and the start
        // button is hidden.
        waitFor(() -> DvrStub.received.stream().anyMatch(m -> m.contains("seekcookie"))
                && camera.findViewById(R.id.preview_start).getVisibility() != View.VISIBLE);
    }

    @Test
    public void connectsToTheDvrAndShowsItsJpegFrames() {
        CameraView camera = connect(false);
        assertEquals(View.GONE, camera.findViewById(R.id.ivOffline).getVisibility());
        startPreview(camera);
        ImageView image = (ImageView) camera.findViewById(R.id.preview_image);
        // The decoded frame must be 64 by 48; waiting on the width skips any placeholder drawable.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // Stopping DvrStub must switch the tab to its offline image.
        DvrStub.stop();   // the DVR goes away
        waitFor(() -> camera.findViewById(R.id.ivOffline).getVisibility() == View.VISIBLE);
    }

    @Test
    public void takesAPhotoThroughTheCgi() {
        CameraView camera = connect(false);
        // The count before the tap; exactly one more photo must follow, sent as the logged CGI
        // command.
        int photos = DvrStub.photos;
        camera.findViewById(R.id.take_picture).performClick();
        waitFor(() -> DvrStub.photos == photos + 1);
        assertTrue(DvrStub.received.contains("cgi set Camera.Take.Photo"));
    }

    @Test
    public void savesAClipOfTheStreamOnThePhone() throws Exception {
        CameraView camera = connect(true);
        startPreview(camera);
        GLMediaPlayer player = (GLMediaPlayer) camera.findViewById(R.id.preview_surface);
        // Frames must be shown before recording starts, and more than three more before it stops,
        // so the clip has data.
        waitFor(() -> player.getVideoShowNumber() > 0);
        camera.findViewById(R.id.capture_short_video).performClick();   // start
        int shown = player.getVideoShowNumber();
        waitFor(() -> player.getVideoShowNumber() > shown + 3);
        camera.findViewById(R.id.capture_short_video).performClick();   // stop
        waitFor(() -> app.getString(R.string.capture_complete).equals(ShadowToast.getTextOfLatestToast()));

        // The saved clip is named C, fourteen digits, .mp4, in the record directory; exactly one
        // must exist.
        File[] clips = new File(AppConfig.recordDir).listFiles((d, n) -> n.matches("C\\d{14}\\.mp4"));
        assertEquals(1, clips.length);
        // At least four 188-byte MPEG-TS packets, and the file must start with the TS sync byte
        // 0x47.
        assertTrue(clips[0].length() >= 4 * 188);
        try (FileInputStream in = new FileInputStream(clips[0])) {
            assertEquals(0x47, in.read());   // the stream's TS packets
        }
    }

    @Test
    public void theMiniMapDrawsTheDrivenLineFromTheStreamsGps() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("maptype", 1).commit();   // Baidu map
        CameraView camera = connect(true);
        startPreview(camera);
        // The quick-track panel's Baidu map must draw a line from the GPS carried in the stream,
        // plus a marker.
        BaiduMap map = ((TextureMapView) main.findViewById(R.id.quick_track).findViewById(R.id.bmap)).getMap();
        waitFor(() -> map.overlays.stream().anyMatch(o -> o instanceof Polyline));
        assertTrue(map.overlays.stream().anyMatch(o -> o instanceof Marker));   // the car
    }

    @Test
    public void seekingBackWithoutAnSdCardFallsBackToLivePreview() {
        CameraView camera = connect(false);
        startPreview(camera);
        // The card is removed after preview starts, so only the seek request meets the missing
        // storage.
        DvrStub.sdcardMounted = false;
        View container = camera.findViewById(R.id.preview_container);
        long t = SystemClock.uptimeMillis();
        // A right-to-left drag from x 300 to 100 over 150 ms on the preview is the seek-back
        // gesture.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 150, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 150, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 150, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 150, 0));

        // The expected toast joins the no-storage text, "! ", and the switch-to-preview text.
        String toast = app.getString(R.string.seek_error_nostorage) + "! " + app.getString(R.string.seek_switch_preview);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // A seek request (seekmode 3) must be sent, then the last message must be a return to live
        // preview (seekmode 1).
        assertTrue(DvrStub.received.stream().anyMatch(m -> m.contains("seekmode:3, seekpercent:")));
        waitFor(() -> DvrStub.received.get(DvrStub.received.size() - 1).contains("seekmode:1,cameraDir:"));
    }

    @Test
    public void fullscreenDrawsTheAdasOverlay() throws Exception {
        CameraView camera = connect(false);
        camera.findViewById(R.id.fullscreen).performClick();
        // The fullscreen button starts CameraFullscreenActivity; the test builds it from that
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        CameraFullscreenActivity full = Robolectric.buildActivity(CameraFullscreenActivity.class, intent).setup().get();

        // the host creates the overlay's surface; its canvas keeps what is drawn
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(full.svDraw).getFakeSurfaceHolder();
        // Robolectric does not create the overlay surface, so the callbacks and a size change are
        // fired by hand.
        for (SurfaceHolder.Callback cb : surface.getCallbacks()) cb.surfaceCreated(surface);
        surface.emitSurfaceChanged(0, 800, 450);
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888));
        // The view's holder field is replaced so that drawing locks a canvas the test can inspect
        // afterwards.
        ReflectionHelpers.setField(full.svDraw, "holder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        });
        // Preview must be running before the ADAS command is pushed, or it may not be drawn.
        waitFor(() -> DvrStub.received.stream().anyMatch(m -> m.contains("seekcookie")));

        // An ADAS command with lane lines and one car ahead at 18 m; fcws is 2, the case the red
        // box is checked for.
        DvrStub.sendPreview("cmd:{\"f\":\"adas\",\"adasinfo\":{\"config\":{\"x\":0,\"y\":0,\"cr\":1},"
                + "\"ldw\":{\"lcr\":1,\"rcr\":1,\"st\":0,\"l0x\":300,\"l0y\":200,\"l1x\":100,\"l1y\":400,"
                + "\"r0x\":340,\"r0y\":200,\"r1x\":540,\"r1y\":400},"
                + "\"fcw\":{\"fcws\":2,\"fcwn\":1,\"fcwy\":250,\"fcwh\":60,\"carinfo\":[{\"dis\":18,\"x\":280,\"y\":250,\"w\":80,\"h\":60}]}}}");
        ShadowCanvas drawn = shadowOf(canvas);
        waitFor(() -> drawn.getRectPaintHistoryCount() > 0);
        // More than ten lines for the dashed lane area; the first is yellow, the car box red, and
        // its text "18m".
        assertTrue(drawn.getLinePaintHistoryCount() > 10);    // the dashed lane area
        assertEquals(Color.YELLOW, drawn.getDrawnLine(0).paint.getColor());
        assertEquals(Color.RED, drawn.getDrawnRect(0).paint.getColor());   // car ahead, warning 2
        assertEquals("18m", drawn.getDrawnTextEvent(0).text);

        // A long press on the overlay starts calibration, which must reach DvrStub's state.
        full.svDraw.performLongClick();   // calibration
        waitFor(() -> Boolean.TRUE.equals(DvrStub.state.get("adas.adas_calibration")));
    }

    @Test
    public void showsTheSettingsTheCloudDeviceReportsThroughTheRelay() throws Exception {
        // signIn() stops DvrStub, so the preview tab can only show what the cloud device reports.
        String sn = "SN30000001";
        signIn(sn);
        // The relay handler answers only the sections named in the request's get.what, so the app
        // gets only what it asked for.
        CloudServerStub.relay("settings", r -> {
            JSONObject all = new JSONObject()
                    .put("generic", new JSONObject().put("autosleeptime", 5).put("system_volume", 7))
                    .put("dvr", new JSONObject().put("front_quality", "1080P"))
                    .put("gps", new JSONObject().put("satellites", 9))
                    .put("record", new JSONObject().put("start", true).put("num", 2).put("time", 30))
                    .put("mobile", new JSONObject().put("ready", true).put("connected", true).put("enable", true).put("type", 13));
            JSONObject get = new JSONObject();
            JSONArray what = r.request.getJSONObject("get").getJSONArray("what");
            for (int i = 0; i < what.length(); i++) {
                if (all.has(what.getString(i))) get.put(what.getString(i), all.get(what.getString(i)));
            }
            r.reply(new JSONObject().put("get", get));
        });
        main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_bar);
        tabs.check(R.id.tab_cloud);
        // The cloud tab connects the socket; state 2 together with the device name shows the
        // account and device are ready.
        waitFor(() -> WebSocketUtil.getConnState() == 2 && sn.equals(CloudConfig.getCloudName()));
        tabs.check(R.id.tab_preview);

        TextView settings = (TextView) main.findViewById(R.id.dvr_settings);
        waitFor(() -> settings.getText().toString().contains(app.getString(R.string.dvr_satellites, 9)));
        String text = settings.getText().toString();
        assertTrue(text, text.contains(app.getString(R.string.dvr_auto_sleep, 5)));
        // The volume line shows the reported 7 out of 15.
        assertTrue(text, text.contains(app.getString(R.string.dvr_volume, 7, 15)));
        assertTrue(text, text.contains(app.getString(R.string.dvr_mode, "1080P")));
        assertTrue(text, text.contains(app.getString(R.string.dvr_record, "true", 2, 30)));
    }

    @Test
    public void asksTheOwnerToShareTheDvrAndRetriesAfterANetworkError() throws Exception {
        // The account is bonded to a different serial, so the DVR found on the LAN is unknown to
        // it.
        signIn("SN30000002");
        CloudServerStub.device(DvrStub.SERIAL, true);
        main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.tab_bar)).check(R.id.tab_cloud);
        // Waits until the cloud has listed the account's devices, then returns to the preview tab.
        waitFor(() -> WebSocketUtil.getConnState() == 2 && !CloudConfig.getCloud().getDevices().isEmpty());
        ((RadioGroup) main.findViewById(R.id.tab_bar)).check(R.id.tab_preview);
        DvrStub.stop();
        waitFor(() -> !CameraManager.isOnline());
        // When DvrStub comes back on the LAN, the tab must ask the owner to share it, naming its
        // serial in the dialog.
        DvrStub.start();   // the DVR on the LAN is not bound to this account
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains(DvrStub.SERIAL));

        // An unreachable device makes the bond request fail, so the tab retries. The flag is
        // lifted after two retries.
        JSONObject dvr = CloudServerStub.device(DvrStub.SERIAL, true).put("unreachable", true);   // its cloud link is down
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CameraPreviewView tab = CameraManager.getPreviewView();
        waitFor(() -> tab.bondRetryCount >= 2);
        dvr.remove("unreachable");
        // Once the device is reachable, the bond lands on the account and the sent toast shows.
        waitFor(() -> CloudServerStub.account(UID).optJSONObject("bonds").has(DvrStub.SERIAL));
        waitFor(() -> app.getString(R.string.setting_bond_device_sended).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A signed-in account bound to one cloud device. */
    private void signIn(String sn) {
        // Stops DvrStub first, then resets the cloud stub and bonds the account to one online
        // device.
        DvrStub.stop();
        CloudServerStub.start();
        CloudServerStub.reset();
        CloudServerStub.device(sn, true);
        CloudServerStub.bond(UID, sn);
        // The account is saved locally with the same id the stub bonded. DeviceClient must then
        // have an instance.
        CloudConfig.Account account = CloudConfig.getAccount();
        account.unionId = UID;
        account.nickname = "Driver";
        account.save();
        assertNotNull(DeviceClient.getInstance());
    }
}
