/*
 * These Robolectric tests drive the cloud tab's track and map screens against CloudServerStub,
 * which holds the account, its bonds, the device's GPS fixes and its message inbox. Each test
 * seeds fixes through drive() or CloudServerStub.gps(), opens a screen through Host, and acts on
 * real views. Helpers such as pickDay(), showDay() and chooseShareItem() act on the track view,
 * and idle() or waitFor() let the main looper deliver results. Checks then read the map's polyline
 * and marker lists, the toasts, dialogs and started intents, or the stub's state. setUp() must run
 * first, since every helper assumes the bonded, signed-in account it creates.
 */
package com.car.control.cloud;

import static com.car.control.Host.find;
import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.car.common.map.TrackView;
import com.car.control.CarControlActivity;
import com.car.control.Host;
import com.car.control.dvr.MapSelectActivity;
import com.car.stub.CloudServerStub;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import cn.carassist.carcloud.R;

/** Tracks and maps from the cloud tab: live position, a day's track and its replay, trips, share, destination, point picker. */
@RunWith(RobolectricTestRunner.class)
public class TrackMapTest {
    /**
     * Account id and serial shared by setUp(), drive(), subscribed() and inbox(), so every stub
     * call in a test touches the same bonded pair.
     */
    private static final String UID = "u-track";
    private static final String SN = "SN-TRACK-01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openCloudTab(); tests that start activities, read started intents or destroy the
     * screen need an open tab first.
     */
    private CarControlActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty stub: reset() after start() drops what earlier tests
        // stored. The account is then bonded to the one device, and that device is marked online
        // before the service binds and the user signs in.
        CloudServerStub.start();
        CloudServerStub.reset();
        CloudServerStub.bond(UID, SN);
        CloudServerStub.device(SN, true);
        Host.bindCloudService();
        Host.signIn(UID, "Driver");
    }

    private void openCloudTab() throws Exception {
        main = Host.openCloudTab();
    }

    /** A drive on a day (days before today, from 08:00): one fix a minute, a second leg after a 40-minute stop. */
    private static long drive(int daysAgo, int legPoints) {
        // Epoch seconds of 08:00 on that day in the system zone, so the day the calendar shows and
        // the day the fixes fall on agree.
        long start = LocalDate.now().minusDays(daysAgo).atTime(8, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        for (int i = 0; i < 2 * legPoints; i++) {
            // With legPoints 4, fixes 0..3 land at 08:00..08:03, and fix 4 gets 240 + 2400
            // seconds, i.e. 08:44. The last fix, 7, lands at 08:47, which is the end time the trip
            // list shows.
            long t = start + i * 60L + (i >= legPoints ? 40 * 60 : 0);
            // Latitude and longitude both rise by 0.001 a fix, so fix n sits at 31.2 + n*0.001;
            // replay checks use this to find the car. The last argument packs two fields with
            // shifts of 16 and 7.
            CloudServerStub.gps(SN, t, 31.2 + i * 0.001, 121.4 + i * 0.001, (20 << 16) | (10 << 7));
        }
        return start;
    }

    /**
     * Opens the track view and returns only once the app has subscribed the device's GPS on the
     * server. Fixes sent to the stub after that can reach the live map.
     */
    private TrackView openTrack() throws Exception {
        openCloudTab();
        main.findViewById(R.id.track).performClick();
        TrackView track = find(main.getWindow().getDecorView(), TrackView.class);
        assertNotNull(track);
        assertEquals(View.VISIBLE, track.getVisibility());
        // Without this wait, a test could read the map before the app has asked for the device's
        // positions.
        waitFor(() -> subscribed());
        return track;
    }

    private static boolean subscribed() {
        // The subscription is read from the account's "subgps" array. A missing array counts as
        // not subscribed.
        JSONArray gps = CloudServerStub.account(UID).optJSONArray("subgps");
        return gps != null && gps.toString().contains(SN);
    }

    /** Taps a day in the track calendar, going back to its month first. */
    private static void pickDay(TrackView track, int daysAgo) {
        // Opening the calendar puts it on a month, shown as "year/month" in the centre label,
        // which the month arithmetic below starts from.
        track.findViewById(R.id.track_calendar).performClick();
        LocalDate day = LocalDate.now().minusDays(daysAgo);
        String[] shown = ((TextView) track.findViewById(R.id.calendarCenter)).getText().toString().split("/");
        // Positive when the wanted day's month is before the shown one, so that many taps go left.
        // For a day in the previous month, months is 1 and there is one left tap; a negative value
        // taps right instead.
        long months = ChronoUnit.MONTHS.between(day.withDayOfMonth(1),
                LocalDate.of(Integer.parseInt(shown[0]), Integer.parseInt(shown[1]), 1));
        for (long i = 0; i < Math.abs(months); i++) {
            track.findViewById(months > 0 ? R.id.calendarLeft : R.id.calendarRight).performClick();
        }
        idle();
        CalendarView calendar = (CalendarView) track.findViewById(R.id.calendar);
        // the month's grid is laid out when the calendar is drawn, as on screen
        calendar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(calendar.getWidth(),
                calendar.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // For a month whose 1st is a Wednesday, offset is 3, so the 10th gets index 12. That puts
        // it in column 5, row 1.
        int offset = day.withDayOfMonth(1).getDayOfWeek().getValue();   // Monday 1 .. Sunday 7, as the grid places the 1st
        int index = offset + day.getDayOfMonth() - 1;
        // The header band is height/7 * 1.3 * 0.7, about 0.13 of the height. The six week rows
        // share what is left below it.
        float header = calendar.getHeight() / 7f * 1.3f * 0.7f;
        // The centre of column index%7 of seven equal columns; row index/7 is centred the same way
        // in the next line.
        float x = (index % 7 + 0.5f) * calendar.getWidth() / 7f;
        float y = header + (index / 7 + 0.5f) * (calendar.getHeight() - header) / 6f;
        // A down and an up at the same point make a tap on that cell. idle() afterwards lets the
        // day's load begin.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static GoogleMap googleMap(View root) {
        // The one-slot array lets the lambda store the map, because a lambda can only capture
        // effectively final locals; idle() runs the callback before the slot is read.
        GoogleMap[] map = new GoogleMap[1];
        find(root, MapView.class).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static GoogleMap showDay(TrackView track, int daysAgo) throws Exception {
        // The map is taken before the day is picked, so the wait below sees the lines that the
        // day's load draws.
        GoogleMap map = googleMap(track);
        pickDay(track, daysAgo);
        waitFor(() -> !map.polylines.isEmpty());
        return map;
    }

    /**
     * The point count of each polyline, in the map's order; tests compare the list to tell legs
     * from the end dot.
     */
    private static List<Integer> lineSizes(GoogleMap map) {
        List<Integer> sizes = new ArrayList<>();
        for (com.google.android.gms.maps.model.Polyline p : map.polylines) {
            sizes.add(p.getPoints().size());
        }
        return sizes;
    }

    private static void chooseShareItem(int position) {
        // The share button shows a list dialog; the row's view is built from the adapter so the
        // click carries a real item view.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = find(list.getWindow().getDecorView(), ListView.class);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    @Test
    public void dayTrackDrawnInSegmentsAndReplayMovesCar() throws Exception {
        // Ten fixes a leg, yesterday.
        drive(1, 10);
        TrackView track = openTrack();
        GoogleMap map = showDay(track, 1);
        // two legs split at the stop, and the end of the track as a dot
        assertEquals(List.of(10, 10, 2), lineSizes(map));
        // One marker, the car, at 31.2 (the first fix) before replay starts.
        assertEquals(1, map.markers.size());
        assertEquals(31.2, map.markers.get(0).getPosition().latitude, 1e-6);

        SeekBar seek = (SeekBar) track.findViewById(R.id.track_seekbar);
        // Starts replay; the looper is then advanced 650 ms of fake time.
        track.findViewById(R.id.play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(650));
        int at = seek.getProgress();
        // After 650 ms the seek bar is on fix 3, and the car marker sits on that fix's latitude,
        // 31.203.
        assertEquals(3, at);
        assertEquals(31.2 + at * 0.001, map.markers.get(0).getPosition().latitude, 1e-6);
        // Pauses; a further second of looper time must leave the progress where it stopped.
        track.findViewById(R.id.play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(at, seek.getProgress());
    }

    @Test
    public void longTrackIsThinnedForDrawing() throws Exception {
        // Starts at midnight, so the 72000 one-second fixes run for 20 hours and all fall on the
        // one day.
        long start = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        for (int i = 0; i < 72000; i++) {   // 20 hours, one fix a second: twice what the map draws
            CloudServerStub.gps(SN, start + i, 30 + i * 1e-5, 120, 0);
        }
        TrackView track = openTrack();
        GoogleMap map = showDay(track, 1);
        // The 72000 fixes come back as one line of 36000 points plus the two-point end dot, half
        // the points that were sent.
        assertEquals(List.of(36000, 2), lineSizes(map));
    }

    @Test
    public void restrictedAccountSeesOnlyTheLastSevenDays() throws Exception {
        // One drive ten days back, outside the window, and one two days back, inside it; three
        // fixes a leg.
        drive(10, 3);
        drive(2, 3);
        TrackView track = openTrack();
        GoogleMap map = googleMap(track);
        // The test relies on this app counting as restricted, which is what limits the calendar to
        // recent days.
        assertTrue(com.car.control.util.NetworkUtil.isRestricted(app));

        // A day older than seven days gives the track error toast and draws nothing.
        pickDay(track, 10);
        assertEquals(app.getString(R.string.process_track_error), ShadowToast.getTextOfLatestToast());
        assertTrue(map.polylines.isEmpty());

        // A day inside the window loads as usual: two three-point legs and the end dot.
        pickDay(track, 2);
        waitFor(() -> !map.polylines.isEmpty());
        assertEquals(List.of(3, 3, 2), lineSizes(map));
    }

    @Test
    public void deleteDayRemovesItFromCloudAndMap() throws Exception {
        drive(1, 5);
        // ISO form of yesterday, the key the stub's track() lookup is given below.
        String day = LocalDate.now().minusDays(1).toString();
        TrackView track = openTrack();
        GoogleMap map = showDay(track, 1);

        // Share list item 1 leads to a confirm dialog; its positive button sends the delete.
        track.findViewById(R.id.baidumap_tarck_share).performClick();
        chooseShareItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The day must be gone from the stub and the success toast shown; then the map must have
        // no lines left.
        waitFor(() -> CloudServerStub.track(SN, day) == null
                && app.getString(R.string.delete_gps_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.polylines.isEmpty());
    }

    @Test
    public void dayOfADeviceUnboundElsewhereEndsTheLoadWithAnError() throws Exception {
        drive(1, 5);
        drive(2, 5);
        TrackView track = openTrack();
        // Day 1 loads while the bond still exists, so the failure below comes from the second load
        // only.
        showDay(track, 1);
        // Dropping the bond on the server makes the next day's request fail while the app still
        // lists the device.
        CloudServerStub.account(UID).getJSONObject("bonds").remove(SN);   // unbound on another phone

        pickDay(track, 2);
        // The failed load must show the track error and leave the latest dialog closed, so no
        // dialog stays up after it.
        waitFor(() -> app.getString(R.string.process_track_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myLocationIsKeptForTheNextStartAndItsUpdatesEndWithTheScreen() throws Exception {
        // The last location is stored as strings under these keys. Values already there must be
        // replaced by the next fix, not kept.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_location_latitude", "22.5")
                .putString("last_location_longitude", "114.0").commit();   // from an earlier start
        TrackView track = openTrack();
        googleMap(track);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.3);
        here.setTime(System.currentTimeMillis());
        // A fix from the GPS provider; the wait below needs its latitude written back as the
        // string "39.9".
        shadowOf(manager).simulateLocation(here);
        waitFor(() -> "39.9".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("last_location_latitude", "")));

        // GPS updates are requested while the screen lives. Destroying the activity must remove
        // every GPS request again.
        assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        waitFor(() -> shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void sharedSnapshotOpensTrackShare() throws Exception {
        drive(1, 5);
        TrackView track = openTrack();
        // Share item 0 takes a snapshot of this drawn day and opens TrackShareActivity with it.
        GoogleMap map = showDay(track, 1);

        track.findViewById(R.id.baidumap_tarck_share).performClick();
        chooseShareItem(0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackShareActivity.class.getName(), share.getComponent().getClassName());
        Uri photo = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream extra must point at a file that decodes as an image.
        assertNotNull(BitmapFactory.decodeFile(new File(photo.getPath()).getPath()));

        // The sheet is built from the same intent. Its "other" button must wrap a send of that
        // same photo in a chooser.
        TrackShareActivity sheet = Robolectric.buildActivity(TrackShareActivity.class, share).setup().get();
        sheet.findViewById(R.id.photo_send_other).performClick();
        Intent chooser = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void livePositionMovesCarAndShowsSpeed() throws Exception {
        TrackView track = openTrack();
        GoogleMap map = googleMap(track);
        // A fix stamped now, in seconds like the seeded ones. The checks below tie its field
        // shifted by 16 to ":35m" and its field shifted by 7 to "54.0km/h" in the info text.
        CloudServerStub.gps(SN, System.currentTimeMillis() / 1000, 22.54, 114.05, (35 << 16) | (15 << 7));
        waitFor(() -> !map.markers.isEmpty());
        assertEquals(22.54, map.markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(114.05, map.markers.get(0).getPosition().longitude, 1e-6);
        String info = ((TextView) track.findViewById(R.id.googlemap_track_time)).getText().toString();
        assertTrue(info, info.contains(":35m") && info.contains("54.0km/h"));
        // The camera follows the live fix as well as the marker.
        assertEquals(22.54, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void tripListOpensTheTripReplay() throws Exception {
        // Legs at 08:00..08:03 and 08:44..08:47, as worked out in drive().
        drive(1, 4);
        openCloudTab();
        main.findViewById(R.id.track).performClick();
        NewReplayTrackView trips = find(main.getWindow().getDecorView(), NewReplayTrackView.class);
        ListView list = (ListView) trips.findViewById(R.id.lvReplayTrack);
        // Two rows: a header and one trip. The 40-minute stop does not split the list into two
        // trips, though the track view draws two legs.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View header = list.getAdapter().getView(0, null, list);
        // The header's total counts the one trip.
        assertEquals("1", ((TextView) header.findViewById(R.id.tvTotal6)).getText().toString());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("08:00", ((TextView) row.findViewById(R.id.tvStartTime)).getText().toString());
        assertEquals("08:47", ((TextView) row.findViewById(R.id.tvEndTime)).getText().toString());

        // Tapping the row starts the replay screen with the serial and the ISO day as extras.
        row.findViewById(R.id.llTrackItem).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SN, open.getStringExtra("KEY_SN"));
        assertEquals(LocalDate.now().minusDays(1).toString(), open.getStringExtra("KEY_DATE"));
        Activity replay = Robolectric.buildActivity(NewReplayTrackDetailActivity.class, open).setup().get();
        List<Overlay> overlays = find(replay.getWindow().getDecorView(), TextureMapView.class).getMap().overlays;
        // The replay map ends with three lines and one marker, matching the track view's two legs,
        // end dot and car.
        waitFor(() -> count(overlays, Polyline.class) == 3 && count(overlays, Marker.class) == 1);
    }

    @Test
    public void replayOfAnUnbondedDeviceEndsWithAnError() throws Exception {
        openCloudTab();
        // This serial is never bonded to the account, so the replay's load must fail.
        Intent open = new Intent(app, NewReplayTrackDetailActivity.class).putExtra("KEY_SN", "SN-TRACK-02")
                .putExtra("KEY_DATE", LocalDate.now().minusDays(1).toString());
        Robolectric.buildActivity(NewReplayTrackDetailActivity.class, open).setup();
        waitFor(() -> app.getString(R.string.process_track_error).equals(ShadowToast.getTextOfLatestToast()));
        // The failure ends with the error toast and no dialog left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void destinationPickedByLongPressReachesTheCar() throws Exception {
        AppointmentView appointment = openAppointment();
        // A long press on the map picks the point; its name becomes the coordinates with six
        // decimals each.
        appointment.onMapLongClick(new LatLng(31.23, 121.47));
        idle();
        assertEquals("31.230000,121.470000", ((TextView) appointment.findViewById(R.id.point_name)).getText().toString());

        appointment.findViewById(R.id.appointment_send).performClick();
        // Sending puts exactly one message in the device's inbox and shows the success toast.
        waitFor(() -> inbox().length() == 1
                && app.getString(R.string.tip_appointment_ok).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject msg = inbox().getJSONObject(0);
        assertEquals("appointment", msg.getString("msgtp"));
        // "cont" holds the payload as a JSON string, so it is parsed a second time.
        JSONObject cont = new JSONObject(msg.getString("cont"));
        assertEquals(31.23, cont.getDouble("lat"), 1e-9);
        assertEquals(121.47, cont.getDouble("lng"), 1e-9);
        assertEquals("31.230000,121.470000", cont.getString("addr"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void searchedPlaceIsSentAndKeptInHistory() throws Exception {
        AppointmentView appointment = openAppointment();
        TextView search = (TextView) appointment.findViewById(R.id.mapsearch_edittext_address);
        ListView results = (ListView) appointment.findViewById(R.id.mapsearch_listview_list);
        // Text that is not a place shows the no-data view.
        search.setText("nowhere");
        idle();
        assertEquals(View.VISIBLE, appointment.findViewById(R.id.mapsearch_txtview_no_data).getVisibility());

        // A "lat,lng" text yields one result; clicking it picks that point under the typed text.
        search.setText("30.5,114.3");
        idle();
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(null, 0, 0);
        idle();
        assertEquals("30.5,114.3", ((TextView) appointment.findViewById(R.id.point_name)).getText().toString());

        search.performClick();   // empty box: the history and its "clear" row
        // The history holds the one picked place, and the clear row makes two items.
        assertEquals(2, results.getAdapter().getCount());
        View first = results.getAdapter().getView(0, null, results);
        assertEquals("30.5,114.3", ((TextView) first.findViewById(R.id.mapsearch_listview_item_txtview_address)).getText());

        appointment.findViewById(R.id.appointment_send).performClick();
        waitFor(() -> inbox().length() == 1);
        // The picked search result, not a default point, is what reaches the device.
        assertEquals(30.5, new JSONObject(inbox().getJSONObject(0).getString("cont")).getDouble("lat"), 1e-9);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void pickerReturnsMyLocation() throws Exception {
        MapSelectActivity picker = Robolectric.buildActivity(MapSelectActivity.class, new Intent()).setup().get();
        // With no fix yet, send shows the no-location toast and the picker stays open.
        picker.findViewById(R.id.appointment_send).performClick();
        assertEquals(app.getString(R.string.no_location_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.3);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        picker.findViewById(R.id.appointment_send).performClick();
        // After a fix, send closes the picker with RESULT_OK and the point's name, latitude and
        // longitude as extras.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // my location, in Baidu's coordinates (a few hundred metres off WGS-84)
        assertEquals(39.9, result.getDoubleExtra("key_latitude", 0), 0.01);
        assertEquals(116.3, result.getDoubleExtra("key_longitude", 0), 0.02);
        assertEquals(((TextView) picker.findViewById(R.id.point_name)).getText().toString(), result.getStringExtra("key_name"));
    }

    /**
     * Opens the appointment view from the cloud tab. idle() lets its map and search set up before
     * a test acts on it.
     */
    private AppointmentView openAppointment() throws Exception {
        openCloudTab();
        main.findViewById(R.id.navi_appointment).performClick();
        AppointmentView appointment = find(main.getWindow().getDecorView(), AppointmentView.class);
        assertEquals(View.VISIBLE, appointment.getVisibility());
        idle();
        return appointment;
    }

    private static JSONArray inbox() {
        // A device with no messages has no "inbox" array. The empty array keeps length() checks
        // valid before the first message.
        JSONArray inbox = CloudServerStub.device(SN, true).optJSONArray("inbox");
        return inbox == null ? new JSONArray() : inbox;
    }

    private static int count(List<Overlay> overlays, Class<?> type) {
        int n = 0;
        // Counting over a copy means the live overlay list is not iterated while the map may
        // change it between waitFor polls.
        for (Overlay o : new ArrayList<>(overlays)) {
            n += type.isInstance(o) ? 1 : 0;
        }
        return n;
    }

    private static void idle() {
        // Runs every task queued now on the main looper, without advancing fake time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
