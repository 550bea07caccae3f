/*
 * Exercises the vehicle monitor screen under Robolectric, with the cloud and capture servers
 * answering over the app's real client. setUp starts and clears the servers, registers one online
 * DVR bonded to one user, binds the cloud service and signs that user in. Each test then calls
 * openMonitor before acting. Alarms go in as cloud messages through alarm, and rows are read
 * through list. AlarmDetailActivity is built from whatever intent the list or remote photo
 * started. Results arrive asynchronously from the servers, so checks use waitFor, or drive the
 * main looper by hand where intermediate states matter.
 */
package com.car.control.monitor;

import static com.car.control.Host.find;
import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.CloudMessage;
import com.car.control.CarControlActivity;
import com.car.control.Host;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.CloudConfig;
import com.car.stub.CaptureStub;
import com.car.stub.CloudServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.carassist.carcloud.R;

/** The vehicle monitor, opened from the cloud tab: alarms of the current DVR, remote photo, live view, alarm detail. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /**
     * The user id the device is bonded to and the alarm messages are addressed to.
     */
    private static final String UID = "u-monitor";
    /**
     * The serial of the single DVR; rows and the detail screen are expected to show it as the
     * device name.
     */
    private static final String SN = "SN-MONITOR-1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openMonitor; the helpers that use main or monitor need it to have run first.
     */
    private CarControlActivity main;
    private MonitorView monitor;

    @Before
    public void setUp() {
        // The server is started before reset so the reset clears a running server's state.
        CloudServerStub.start();
        CloudServerStub.reset();
        CaptureStub.start();    // the DVR answers remote photo and video (after the reset, which puts back the defaults)
        // Registers the DVR as online (true); offlineDeviceIsToldAndNotAsked later flips the same
        // flag to false.
        CloudServerStub.device(SN, true);
        CloudServerStub.bond(UID, SN);
        Host.bindCloudService();   // the host binds the cloud tab's service
        // Written with commit, which is synchronous, so the value is stored before the activity
        // reads preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("maptype", 1).commit();
        Host.signIn(UID, "Driver");
    }

    /**
     * Opens the cloud tab and clicks the monitor button, then drains the main looper so the
     * click's posted work runs. It then finds the MonitorView in the decor view and requires it
     * visible, which fails fast if the click did not open it.
     */
    private void openMonitor() throws Exception {
        main = Host.openCloudTab();
        main.findViewById(R.id.monitor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        monitor = find(main.getWindow().getDecorView(), MonitorView.class);
        assertEquals(View.VISIBLE, monitor.getVisibility());
    }

    /**
     * Measures and lays out the list at 480 by 1600 on every call. An unlaid-out ListView creates
     * no child views even when its adapter has items, so getChildCount and getChildAt would not
     * reflect new alarms.
     */
    private ListView list() {
        ListView list = (ListView) monitor.findViewById(R.id.monitor_itemlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The DVR raises an alarm with a photo it uploaded. */
    private static void alarm(int type, String text, String photo) throws Exception {
        // Time is sent in seconds (milliseconds divided by 1000); the lat and lng integers are
        // passed through as given.
        JSONObject cont = new JSONObject().put("alarmType", type).put("text", text)
                .put("time", System.currentTimeMillis() / 1000).put("lat", 31200000).put("lng", 121400000);
        // A null photo leaves out the imgurl key, so the alarm carries only its type and text.
        if (photo != null) {
            cont.put("imgurl", CaptureStub.upload(photo, CaptureStub.photo(SN)));
        }
        // Delivered as an "alarm" message from the device to the user, which is what the monitor's
        // list shows.
        CloudServerStub.message(UID, SN, "alarm", cont.toString());
    }

    /**
     * Takes the next started intent from the given activity, which consumes it, and requires it to
     * target AlarmDetailActivity. It builds that activity through create, start and resume, then
     * waits for the front_capture view to become visible before returning.
     */
    private AlarmDetailActivity openDetail(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(AlarmDetailActivity.class.getName(), intent.getComponent().getClassName());
        AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.front_capture).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** The alarm's photo as the detail keeps it: the local file written back into the message. */
    private static File localCapture(CloudMessage msg) throws Exception {
        // Reads the message again from the cloud store by id, not from the passed object, because
        // the detail writes the downloaded file's path back into the stored content.
        String path = new JSONObject(CloudConfig.getCloud().getMessage(msg.id).content).getString("imgurl");
        // Requires an absolute .jpg path and reports the path itself if the check fails.
        assertTrue(path, path.startsWith("/") && path.endsWith(".jpg"));
        return new File(path);
    }

    @Test
    public void pushedAlarmAppearsAndItsPhotoOpensInTheViewer() throws Exception {
        openMonitor();
        alarm(1, "Collision", "shake1.jpg");
        waitFor(() -> list().getChildCount() == 1);
        View row = list().getChildAt(0);
        assertEquals(SN, text(row, R.id.devmodel));
        assertEquals("Collision", text(row, R.id.alarmevent));
        // A fresh alarm is expected to show its red point.
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_redpoint).getVisibility());

        list().performItemClick(row, 0, 0);
        AlarmDetailActivity detail = openDetail(main);
        assertEquals(app.getString(R.string.shake_alarm), text(detail.getWindow().getDecorView(), R.id.alarm_title));
        assertEquals(SN, text(detail.getWindow().getDecorView(), R.id.alarm_device));
        // The adapter's items are the CloudMessage objects behind the rows.
        CloudMessage msg = (CloudMessage) list().getAdapter().getItem(0);
        File photo = localCapture(msg);
        // The local file must be byte-for-byte the photo the DVR uploaded.
        assertArrayEquals(CaptureStub.file("shake1.jpg"), Files.readAllBytes(photo.toPath()));

        detail.findViewById(R.id.front_capture_wrapper).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the folder and the file name as two separate extras.
        assertEquals(photo.getParent(), viewer.getStringExtra("key_photo_path"));
        assertEquals(photo.getName(), viewer.getStringExtra("key_photo_current"));
    }

    @Test
    public void remotePhotoShowsProgressThenOpensTheDetailWithTheCapture() throws Exception {
        openMonitor();
        monitor.findViewById(R.id.monitor_image).performClick();
        // The click must have shown a ProgressDialog; any other dialog type fails this cast.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = new ArrayList<>();
        // Runs main-looper tasks one at a time instead of calling idle, so the dialog's message
        // can be sampled after each step and short-lived stages are not skipped. It sleeps 10 ms
        // while the looper is empty so background threads can post. The loop stops once an
        // activity start is queued, or after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000;
                shadowOf(main).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            String message = String.valueOf(shadowOf(dialog).getMessage());
            // Records a message only when it differs from the last one, so shown is the sequence
            // of distinct progress texts.
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(message)) {
                shown.add(message);
            }
        }
        // Each of the three stages (taking, uploading, waiting for the message) must have reached
        // 100%.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.dvr_tping) + "100%..."));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.dvr_upl_photo) + "100%..."));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.wait_tpmsg) + "100%..."));
        assertFalse(dialog.isShowing());

        AlarmDetailActivity detail = openDetail(main);
        assertEquals(app.getString(R.string.image_alarm), text(detail.getWindow().getDecorView(), R.id.alarm_title));
        // The remote capture is expected as the first row of the list.
        File photo = localCapture((CloudMessage) list().getAdapter().getItem(0));
        assertTrue(photo.length() > 0);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.image_capture_done)));
    }

    @Test
    public void offlineDeviceIsToldAndNotAsked() throws Exception {
        openMonitor();
        // The device goes offline on the server, and the test then waits until the client's
        // current device reports online as 0.
        CloudServerStub.device(SN, false);
        waitFor(() -> CloudConfig.getCloud().getCurrentDevice().online == 0);
        monitor.findViewById(R.id.monitor_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prompt must be a plain AlertDialog, not the progress dialog a capture request shows.
        assertTrue(dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog));
        assertEquals(app.getString(R.string.device_offline_title), shadowOf((AlertDialog) dialog).getTitle());
        // Waits 300 ms and drains the looper so any capture work that was started would have shown
        // up in the list.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list().getCount());      // no capture was made
    }

    @Test
    public void selectedAlarmsAreDeleted() throws Exception {
        openMonitor();
        alarm(0, "first", null);
        alarm(0, "second", null);
        alarm(0, "third", null);
        waitFor(() -> list().getChildCount() == 3);
        ListView list = list();
        // Calls the long-click listener directly with row 0 and position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);   // edit mode, row 0 checked
        list.performItemClick(list.getChildAt(2), 2, 2);                                      // and row 2
        shadowOf(main).clickMenuItem(R.id.message_delete);
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting rows 0 and 2 of three leaves the middle alarm, "second", whichever way the list
        // orders them.
        assertEquals(1, list().getCount());
        assertEquals("second", text(list().getChildAt(0), R.id.alarmevent));
        // The cloud store must also hold a single alarm for the device, not just the list.
        assertEquals(1, CloudConfig.getCloud().getMessages(SN, -1, 50, "alarm").size());
    }

    @Test
    public void leavingTheMonitorEndsTheGpsSubscription() throws Exception {
        openMonitor();
        // Opening the monitor is expected to add the device's serial to the account's subgps list
        // on the server.
        waitFor(() -> subscriptions().contains(SN));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !subscriptions().contains(SN));
    }

    /**
     * Returns the JSON text of the account's subgps array, or an empty string when there is none;
     * callers do a substring test on it.
     */
    private static String subscriptions() {
        JSONArray gps = CloudServerStub.account(UID).optJSONArray("subgps");
        return gps == null ? "" : gps.toString();
    }

    @Test
    public void liveViewOnlyWhereTheDeviceAllowsIt() throws Exception {
        openMonitor();
        View live = monitor.findViewById(R.id.monitor_live_preview);
        // Live view stays hidden while the device has no flag set.
        assertEquals(View.GONE, live.getVisibility());

        // Sets flag 1 on the device record the server returns, then rebonds so the server pushes
        // the device list again.
        CloudServerStub.device(SN, true).put("flag", 1);   // the cloud grants live view
        CloudServerStub.bond(UID, SN);                     // and pushes the device list again
        waitFor(() -> CloudConfig.getCloud().getDevices().get(0).flag == 1);
        // Closes and reopens the monitor so it reads the device flag again.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.monitor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, live.getVisibility());

        live.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("p2p://living", intent.getDataString());
        assertEquals(SN, intent.getStringExtra("key_living_sn"));

        // A thread-safe list, because the relay callback may add to it from the server's thread
        // while waitFor reads it.
        List<String> kept = new CopyOnWriteArrayList<>();
        CloudServerStub.relay("livekeep", r -> kept.add(r.sn));
        Robolectric.buildActivity(VideoActivity.class, intent).setup();
        waitFor(() -> kept.contains(SN));        // the player keeps the DVR's live stream going
    }
}
