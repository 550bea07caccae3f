/*
 * Shows the current cloud device's live GPS position on a map, and its recorded track for a day
 * picked in a calendar. When the view becomes visible, it subscribes to the device's GPS over the
 * WebSocket, resets playback and the map, and loads the days that have tracks into the calendar.
 * Picking a day ends the live subscription, fetches and parses that day's data, and hands it to
 * the map; the map's onTrackLoaded callback then arms the seek bar. Playback is a
 * self-rescheduling handler message that advances the seek bar, and the seek bar listener moves
 * the map marker. Per-serial day lists and server track sizes are cached in maps that loading, the
 * cache check and deletion all share, and the share menu either saves a map snapshot on a worker
 * thread or deletes one day or all days.
 */
package com.car.common.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.FuncDateInfo;
import com.car.cloud.WebSocketUtil;
import com.car.control.AppConfig;
import com.car.control.cloud.BaseCloudView;
import com.car.control.cloud.CalendarView;
import com.car.control.cloud.TrackShareActivity;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.DeviceDialogs;
import com.car.control.cloud.CloudDeviceItem;
import com.car.control.util.NetworkUtil;
import com.car.control.util.TrackParser;
import com.media.tool.GpsPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the MapTrackView listener in initView, so track-load events from the map
 * arrive in onTrackLoadStart and onTrackLoaded.
 */
public class TrackView extends BaseCloudView implements MapTrackView.MapTrackListener {

    private static final String TAG = "Car_TrackView";
    private MapTrackView mapView;
    private ImageView playPauseButton;
    private SeekBar trackSeekBar;
    private ProgressDialog trackLoadingDialog;
    private ProgressDialog deleteLoadingDialog;
    private ProgressDialog shareLoadingDialog;
    /**
     * Points of the loaded day's track, indexed by seek bar progress; null when nothing is loaded,
     * and then playback and seeking do nothing.
     */
    private List<GpsPoint> trackPoints;
    
    private View calendarLayout;
    private CalendarView calendar;
    private TextView monthText;
    private ImageButton nextMonthButton;
    private ImageButton prevMonthButton;
    private SimpleDateFormat dateFormat;


    private String currentSerial;
    /**
     * Days with recorded tracks for each device serial, filled by loadAvailableDays and pruned by
     * deleteTrack; a present key makes loadAvailableDays reuse the list without a server request.
     */
    private Map<String, ArrayList<String>> availableDaysBySerial = new HashMap<>();
    /**
     * Server-reported byte length of each day's track for each serial, compared with the cached
     * bytes when a day is picked.
     */
    private Map<String, Map<String, Integer>> trackSizesBySerial = new HashMap<>();

    /**
     * Seek bar maximum at and above which each playback tick skips points instead of stepping one
     * at a time.
     */
    private int fastStepThreshold = 400;
    private int playIntervalMs = 200;
    private boolean playing = false;
    /**
     * The day picked in the calendar as yyyy-MM-dd, or empty for none; live positions are drawn
     * only while it is empty or equals today.
     */
    private String selectedDate = "";
    /**
     * Serial whose live GPS stream is subscribed (flag 1), or empty; it is unsubscribed with flag
     * 0 before any switch.
     */
    private String subscribedSerial = "";
    /**
     * Message 1 is the playback tick; the handler is also used to post dialog dismissals back to
     * the thread that built the view.
     */
    private Handler playHandler = new TrackViewHandler(this);

    public TrackView(Context context) {
        super(context);
        initView();
    }

    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Live positions are drawn only while visible, only for the cloud's current device, only when
     * playback is stopped, and only when no day or today is selected. When the serial differs from
     * the last one seen, the map is cleared before the new point is drawn.
     */
    public void setCurrentGPSPos(String serial, GpsPoint gps) {
        if(getVisibility() != View.VISIBLE){
            return;
        }
        boolean changed = false;
        if(!serial.equals(currentSerial)){
            changed = true;
            currentSerial = serial;
        }
        // Today in the same yyyy-MM-dd form as selectedDate, so the two strings can be compared
        // directly.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        CloudStorage cloud = CloudConfig.getCloud();
        DeviceInfo device;
        String currentSn = "";
        if (cloud != null && (device = cloud.getCurrentDevice()) != null) {
            currentSn = device.serialNumber;
        }
        if((today.equals(selectedDate) || selectedDate.equals("")) && currentSn.equals(serial) && !playing){
            if(changed){
                mapView.clear();
            }
            mapView.setGpsWithRecenter(gps, playing);
        }
    }

    /**
     * Returns early on an unchanged value, so the subscribe and reset work runs once per real
     * change.
     */
    @Override
    public void setVisibility(int visibility) {
        if(getVisibility() == visibility){
            return;
        }
        super.setVisibility(visibility);
        if(calendarLayout.getVisibility() == VISIBLE){
            calendarLayout.setVisibility(GONE);
        }
        // On show, the old subscription is dropped, and the calendar, playback, map and seek bar
        // are reset before the current device is subscribed and its days are loaded. With no
        // current device, the method returns still reset and without a new subscription.
        if(visibility == VISIBLE){
            mapView.setLocationEnabled(true);
            CloudStorage cloud = CloudConfig.getCloud();
            DeviceInfo device;
            String sn = "";
            if(cloud != null && (device = cloud.getCurrentDevice()) != null){
                sn = device.serialNumber;
            }
            if(!subscribedSerial.equals("")){
                WebSocketUtil.getInstance().subscribeGps(subscribedSerial, 0);
            }
            calendar.resetSelection();
            calendar.clearAvailableDays();
            selectedDate = "";
            playPauseButton.setImageResource(R.drawable.btn_play);
            playing = false;
            // Removing queued ticks is what stops playback; clearing the flag alone would let a
            // pending message advance the seek bar again.
            playHandler.removeMessages(1);
            mapView.clear();
            trackPoints = null;
            trackSeekBar.setProgress(0);
            if(sn.equals("")){
                return;
            }
            WebSocketUtil.getInstance().subscribeGps(sn, 1);
            subscribedSerial = sn;
            loadAvailableDays(sn);
        }
        else {
            // On hide, playback stops, the live stream is unsubscribed and location is turned off;
            // subscribedSerial keeps its value, so the next show unsubscribes it again before
            // resubscribing.
            playPauseButton.setImageResource(R.drawable.btn_play);
            playing = false;
            playHandler.removeMessages(1);
            if(!subscribedSerial.equals("")){
                WebSocketUtil.getInstance().subscribeGps(subscribedSerial, 0);
            }
            mapView.setLocationEnabled(false);
        }
    }

    /**
     * Called from every constructor: it inflates the layout, creates the map and adds it to its
     * parent, and wires every control, so all other methods rely on the fields it sets.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.track_fragment, this);
        mapView = MapTrackView.create(getContext());
        mapView.setMapListener(this);
        RelativeLayout mapViewParent = (RelativeLayout)findViewById(R.id.tarck_map_view_parent);
        mapViewParent.addView(mapView);
        playPauseButton = (ImageView)findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback needs more than two points; a tap with no track, or a shorter one, is
                // ignored.
                if (trackPoints == null || trackPoints.size() <= 2) {
                    return;
                }
                if (playing) {
                    playPauseButton.setImageResource(R.drawable.btn_play);
                    playing = false;
                    playHandler.removeMessages(1);
                } else {
                    playPauseButton.setImageResource(R.drawable.btn_pause);
                    playing = true;
                    // The first tick arrives after one interval; onPlayTick then schedules each
                    // following tick itself.
                    playHandler.sendEmptyMessageDelayed(1, playIntervalMs);
                }
            }
        });
        View calendarButton = findViewById(R.id.track_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(calendarLayout.getVisibility() == View.GONE){
                    calendarLayout.setVisibility(VISIBLE);
                }
                else{
                    calendarLayout.setVisibility(GONE);
                }
            }
        });
        // The three progress dialogs are built once here and are only shown or dismissed later.
        trackLoadingDialog = new ProgressDialog(getContext());
        trackLoadingDialog.setMessage(getContext().getString(R.string.process_track_tip));
        shareLoadingDialog = new ProgressDialog(getContext());
        shareLoadingDialog.setMessage(getContext().getString(R.string.process_share_tip));
        deleteLoadingDialog = new ProgressDialog(getContext());
        deleteLoadingDialog.setMessage(getContext().getString(R.string.process_delete_tip));
        trackSeekBar = (SeekBar)findViewById(R.id.track_seekbar);
        trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as a list index. Because onTrackLoaded sets the
                // maximum to the point count, progress can equal the size; for example, with 100
                // points a progress of 100 fails this check and moves nothing.
                if (trackPoints != null && trackPoints.size() > progress) {
                    mapView.setGpsWithRecenter(trackPoints.get(progress), playing);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        calendarLayout = findViewById(R.id.layout_calendar);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        calendar = (CalendarView)findViewById(R.id.calendar);
        calendar.setSelectMore(false);
        prevMonthButton = (ImageButton) findViewById(R.id.calendarLeft);
        monthText = (TextView) findViewById(R.id.calendarCenter);
        nextMonthButton = (ImageButton)findViewById(R.id.calendarRight);
        // The calendar starts from this fixed first day; a parse failure is only logged.
        try {
            Date beg = dateFormat.parse("2015-01-01");
            calendar.setCalendarData(beg);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The calendar returns year and month separated by a dash, and the label pads the month to
        // two digits, so a value such as "2016-3" is shown as "2016/03".
        String[] splits = calendar.getYearAndmonth().split("-");
        monthText.setText(splits[0] + "/" + String.format("%02d", Integer.valueOf(splits[1])));
        prevMonthButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] splits = calendar.previousMonth().split("-");
                monthText.setText(splits[0] + "/" + String.format("%02d", Integer.valueOf(splits[1])));
            }
        });
        nextMonthButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] splits = calendar.nextMonth().split("-");
                monthText.setText(splits[0] + "/" + String.format("%02d", Integer.valueOf(splits[1])));
            }
        });
        View shareButton = findViewById(R.id.baidumap_tarck_share);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources res = getContext().getResources();
                String[] items;
                String title;
                items = res.getStringArray(R.array.share_track);
                title = getContext().getString(R.string.share_track_title);
                // Menu positions are handled in shareMenuListener: 0 shares a snapshot, 1 deletes
                // the chosen day, and 2 deletes all days.
                DeviceDialogs.showListDialog(getContext(), title, items, shareMenuListener);
            }
        });
        calendar.setOnItemClickListener(new CalendarView.OnDateSelectListener() {
            @Override
            public void onDateSelected(Date downDate, Date upInDate,
                                       Date newDate) {
                calendarLayout.setVisibility(GONE);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String date = dateFormat.format(newDate);
                selectedDate = date;
                Log.i(TAG, "OnItemClick: date = " + date);
                // Viewing a past day ends the live stream and empties subscribedSerial, and any
                // running playback is stopped before the new track is requested.
                if(!subscribedSerial.equals("")){
                    WebSocketUtil.getInstance().subscribeGps(subscribedSerial, 0);
                }
                subscribedSerial = "";
                trackPoints = null;
                playPauseButton.setImageResource(R.drawable.btn_play);
                playing = false;
                playHandler.removeMessages(1);


                if(date != null) {
                    trackLoadingDialog.show();
                }

                String deviceSn = "";

                CloudStorage cloud = CloudConfig.getCloud();
                DeviceInfo device;
                if (cloud != null && (device = cloud.getCurrentDevice()) != null) {
                    deviceSn = device.serialNumber;
                }
                // With no current device, there is nothing to fetch, so only the dialog is closed.
                if(deviceSn.equals("")){
                    trackLoadingDialog.dismiss();
                }
                else if(date != null && (availableDaysBySerial.get(deviceSn) == null || !availableDaysBySerial.get(deviceSn).contains(date))){
                    Log.d(TAG, "OnItemClick: mDayList.get(serial)=null!");
                    displayTrack(null, null);
                }
                else{
                    // Cache entries are keyed by serial followed by date.
                    byte[] original = MapCache.getInstance().get(deviceSn + date);
                    if(original != null){
                        Log.d(TAG, "OnItemClick: original.length=" + original.length);
                        try {
                            Map<String, Integer> sizeMap = trackSizesBySerial.get(deviceSn);
                            Integer trackSize;
                            if(sizeMap != null){
                                trackSize = sizeMap.get(date);
                            }
                            else{
                                trackSize = null;
                            }
                            // An unknown server size counts as 0, so any non-empty cached entry
                            // for that day gets dropped.
                            if(trackSize == null){
                                trackSize = 0;
                            }
                            Log.d(TAG, "OnItemClick: trackSize=" + trackSize + ", original.length=" + original.length);
                            // Drop the cached track when its size no longer matches the server's
                            if(trackSize != original.length) {
                                MapCache.getInstance().remove(deviceSn + date);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // The day is requested from the server whether or not a cached entry was
                    // found; the check above only prunes entries whose size differs.
                    WebSocketUtil.getInstance().getGpsData(deviceSn, date, new WebSocketUtil.ReplyHandler() {
                        @Override
                        public void onReply(int ret, JSONObject json, byte[] data) {
                            // Only an OK reply is handled; it shows the parsed track, or an error
                            // when the data or the JSON is missing.
                            if (ret == WebSocketUtil.OK) {
                                if (data != null && json != null) {
                                    // This local list shadows the field; the field is set only
                                    // when the map reports the loaded track in onTrackLoaded.
                                    List<GpsPoint> trackPoints = TrackParser.parse(data, true, false, true);
                                    FuncDateInfo trackInfo = FuncDateInfo.fromJson(json);
                                    displayTrack(trackInfo, trackPoints);
                                } else {
                                    displayTrack(null, null);
                                }
                            }
                        }
                    });

                }
            }

            @Override
            public void onNextMonth() {
                // Calendar swipes reuse the month buttons, so the month label updates the same way
                // as on a tap.
                nextMonthButton.performClick();
            }

            @Override
            public void onPreviousMonth() {
                prevMonthButton.performClick();
            }
        });
    }

    /**
     * Shows progress and asks the map for a snapshot; the bitmap is written on a new thread so
     * that compression and file I/O run off the callback thread.
     */
    private void shareMap() {
        shareLoadingDialog.show();
        mapView.setSnapshotListener(new MapTrackView.SnapshotListener() {
            @Override
            public void onSnapshotReady(final Bitmap bitmap) {
                new Thread(){
                    @Override
                    public void run() {
                        saveSnapshot(bitmap);
                    }
                }.start();
            }
        });
    }

    /**
     * Runs on the worker thread. It writes the bitmap as a quality-80 JPEG into the snapshot
     * directory, recycles it, and on success opens TrackShareActivity with the file's URI.
     */
    private void saveSnapshot(Bitmap bitmap){
        // The file name is MAP plus a yyyyMMddHHmmss timestamp, so two snapshots in the same
        // second share one name.
        String path = AppConfig.SNAPSHOT_DIR + "/MAP" + DateFormat.format("yyyyMMddHHmmss", new Date()).toString() + ".jpg";
        File file = new File(path);
        String saveBitmapPath = file.getParentFile().getAbsolutePath();
        File bitmapPath = new File(saveBitmapPath);
        if (!(bitmapPath.exists())) {
            bitmapPath.mkdirs();
        }
        FileOutputStream fos = null;
        // An existing file with the same name is deleted and recreated, so the new snapshot
        // replaces it.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try{
            fos = new FileOutputStream(file);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            // The bitmap is recycled right after compression and cannot be drawn afterwards.
            bitmap.recycle();
            if (ok) {
                Uri uri = Uri.fromFile(new File(path));
                Intent intent = new Intent(getContext(), TrackShareActivity.class);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                getContext().startActivity(intent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The dismissal is in finally, so the dialog closes on failure too; it is posted
            // because this code runs on the worker thread.
            playHandler.post(new Runnable() {
                @Override
                public void run() {
                    shareLoadingDialog.dismiss();
                }
            });
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pauses the map and stops playback; location is turned off only while visible, since
     * setVisibility already turns it off on hide.
     */
    @Override
    public void onDeactivate() {
        Log.d(TAG, "onDeactivate: ");
        super.onDeactivate();
        mapView.onPause();
        playPauseButton.setImageResource(R.drawable.btn_play);
        playing = false;
        playHandler.removeMessages(1);
        if(getVisibility() == View.VISIBLE){
            mapView.setLocationEnabled(false);
        }
    }

    /**
     * Counts whole days from the date to today, both parsed at midnight, and returns true when the
     * count is at most 7. A future date gives a negative count and so also passes, and an
     * unparseable date counts as within range. For example, a day eight days back gives 8, which
     * returns false.
     */
    public static boolean isDateWithinSevenDays(String date){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        boolean isIn;
        try {
            Date time = df.parse(date);
            String today = df.format(new Date());
            Date todayDate = df.parse(today);
            Log.d(TAG, "checkDayIn7: date" + time + ", today=" + today + ", todayDate=" + todayDate + ", value=" + (todayDate.getTime() - time.getTime())/(24*3600*1000));
            // Integer division truncates any partial day.
            long isInLong = (todayDate.getTime() - time.getTime())/(24*3600*1000);
            isIn = isInLong <= 7;
        } catch (ParseException e) {
            e.printStackTrace();
            return true;
        }
        return isIn;
    }

    /**
     * Mirrors onDeactivate: resumes the map and re-enables location only if the view is showing.
     */
    @Override
    public void onActivate() {
        Log.d(TAG, "onActivate: ");
        super.onActivate();
        mapView.onResume();
        if(getVisibility() == View.VISIBLE){
            mapView.setLocationEnabled(true);
        }
    }

    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy: ");
        mapView.onDestroy();
    }

    /**
     * Reuses a cached day list when the serial is known. Otherwise it clears the calendar and
     * sends a request with an empty date, and the reply's "list" and "lens" arrays fill both
     * per-serial maps.
     */
    private void loadAvailableDays(final String serial) {
        if(availableDaysBySerial.containsKey(serial)) {
            ArrayList<String> days = availableDaysBySerial.get(serial);
            calendar.setAvailableDay(days);
            Log.i(TAG, "sn = " + serial);
            for(String s : days){
                Log.d(TAG, "day : " + s);
            }
            return;
        }
        calendar.clearAvailableDays();
        WebSocketUtil.getInstance().getGpsData(serial, "", new WebSocketUtil.ReplyHandler() {
            @Override
            public void onReply(int ret, JSONObject json, byte[] data) {
                Log.i(TAG, "getGpsData: ");
                // Requires both an OK transport result and a JSON "ret" of 0; any other reply
                // leaves the maps untouched, so the next call asks again.
                if (ret == WebSocketUtil.OK && json != null && json.optInt("ret", -1) == 0) {
                    ArrayList<String> dayList = new ArrayList<>();
                    Map<String, Integer> sizeMap = new HashMap<>();
                    try {
                        JSONArray array = json.getJSONArray("list");
                        JSONArray lens = json.getJSONArray("lens");
                        for (int i = 0; i < array.length(); i++) {
                            String day = array.getString(i);
                            // On a restricted network, only days at most seven days old are kept.
                            // A size is taken from lens at the same index as its day, so lens[i]
                            // belongs to list[i].
                            if(!NetworkUtil.isRestricted(getContext()) || isDateWithinSevenDays(day)){
                                dayList.add(day);
                                if(lens != null && i < lens.length()) {
                                    sizeMap.put(day, lens.getInt(i));
                                }
                            }
                        }

                        // An empty list is stored too, so later calls for this serial skip the
                        // request.
                        availableDaysBySerial.put(serial, dayList);
                        trackSizesBySerial.put(serial, sizeMap);
                        Log.i(TAG, "mDayList.put sn = " + serial + ", dayList.size=" + dayList.size());
                        Log.i(TAG, "mTrackSizeList.put sn = " + serial + ", sizeMap.size=" + sizeMap.size());
                        for(String s: dayList){
                            Log.d(TAG, "mDayList.put day : " + s + ", size=" + sizeMap.get(s));
                        }
                        calendar.setAvailableDay(dayList);
                    } catch (Exception e) {
                        Log.w(TAG, "get gps days error", e);
                    }
                }
            }
        });
    }

    /**
     * Forwards the saved state to the map view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onTrackLoadStart() {

    }

    /**
     * Map callback with the loaded track. Fewer than two points counts as an error and clears the
     * map and the loaded state. Otherwise the list becomes the playback source, and the marker
     * starts at the first point.
     */
    @Override
    public void onTrackLoaded(List<GpsPoint> track) {
        if(track == null || track.size() < 2) {
            trackLoadingDialog.dismiss();
            trackPoints = null;
            Toast.makeText(getContext(), R.string.process_track_error, Toast.LENGTH_SHORT).show();
            mapView.clear();
            return;
        }
        trackPoints = track;
        trackLoadingDialog.dismiss();
        // The maximum equals the point count; the seek listener skips progress equal to it.
        trackSeekBar.setMax(trackPoints.size());
        trackSeekBar.setProgress(0);
        mapView.setGpsWithRecenter(trackPoints.get(0), playing);
    }

    /**
     * When either part is missing, shows an error, clears the map and closes the loading dialog.
     * Otherwise it hands the points to the map and leaves the dialog open for onTrackLoaded to
     * close.
     */
    private void displayTrack(FuncDateInfo trackInfo, List<GpsPoint> track) {
        if (trackInfo == null || track == null) {
            Toast.makeText(getContext(), R.string.process_track_error, Toast.LENGTH_SHORT).show();
            mapView.clear();
            // The dismissal is posted to playHandler's thread rather than run directly.
            playHandler.post(new Runnable() {
                @Override
                public void run() {
                    trackLoadingDialog.dismiss();
                }
            });
        } else {
            mapView.showTrack(track);
        }
    }

    /**
     * An empty date deletes every day for the current device, and a real date deletes just that
     * day. Nothing is sent when there is no current device.
     */
    private void deleteTrack(String date){
        CloudStorage cloud = CloudConfig.getCloud();
        DeviceInfo device;
        String deviceSn = "";
        if (cloud != null && (device = cloud.getCurrentDevice()) != null) {
            deviceSn = device.serialNumber;
        }
        if(deviceSn.equals("")){
            return;
        }
        deleteLoadingDialog.show();
        final String sn = deviceSn;
        WebSocketUtil.getInstance().deleteGpsDataByDay(deviceSn, date, new WebSocketUtil.ReplyHandler() {
            @Override
            public void onReply(int ret, JSONObject json, byte[] data) {
                if(ret == WebSocketUtil.OK){
                    deleteLoadingDialog.dismiss();
                    if(json != null && json.optInt("ret", -1) == 0){
                        Toast.makeText(getContext(), R.string.delete_gps_success, Toast.LENGTH_SHORT).show();
                        if(availableDaysBySerial.containsKey(sn)){
                            if(date.isEmpty()) {
                                availableDaysBySerial.remove(sn);
                            }
                            else{
                                availableDaysBySerial.get(sn).remove(date);
                            }
                            // After one day is removed, the key still exists, so loadAvailableDays
                            // redraws from the pruned list. After a full delete, the key is gone,
                            // so it asks the server again.
                            loadAvailableDays(sn);
                        }
                        mapView.clear();
                    }
                    else{
                        Toast.makeText(getContext(), R.string.delete_gps_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Handles the share dialog's list: position 0 shares, 1 deletes the selected day after
     * confirmation, and 2 deletes all days after confirmation.
     */
    private AdapterView.OnItemClickListener shareMenuListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position == 0){
                shareMap();
            }
            else if(position == 1){
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(R.string.delete_gps_title);
                dialog.setMessage(R.string.delete_gps_message);
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the day returned by calendar.getDownDate(), formatted the same
                        // way as the other day keys.
                        Date day = calendar.getDownDate();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        String date = format.format(day);
                        deleteTrack(date);
                    }
                });
                dialog.create().show();
            }
            else if(position == 2){
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(R.string.delete_gps_title);
                dialog.setMessage(R.string.delete_gps_message);
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The empty string tells deleteTrack to remove all days.
                        deleteTrack("");
                    }
                });
                dialog.create().show();
            }
        }
    };

    /**
     * Steps by one point, or by max/fastStepThreshold when the maximum is at least 400, and wraps
     * modulo the maximum so playback loops. For example, with a maximum of 1000 the step is 2, and
     * from 999 the next value is 1001 % 1000 = 1. Playback starts only when more than two points
     * are loaded, and the maximum equals that count.
     */
    public void onPlayTick(Message msg) {
        if (msg.what == 1) {
            int progress = trackSeekBar.getProgress();
            if(trackSeekBar.getMax() >= fastStepThreshold){
                progress += trackSeekBar.getMax()/fastStepThreshold;
            }
            else{
                progress ++;
            }
            progress %= trackSeekBar.getMax();
            trackSeekBar.setProgress(progress);
            // Each tick schedules the next one, which continues until something calls
            // removeMessages(1).
            playHandler.sendEmptyMessageDelayed(1, playIntervalMs);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.track_menu, menu);
        return true;
    }

    /**
     * The device item hides the calendar and opens the bond dialog; a selection repeats the reset
     * and subscribe steps of setVisibility. It reads the device from the cloud's current device
     * rather than from the selected item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.track_device){
            if(calendarLayout.getVisibility() == VISIBLE){
                calendarLayout.setVisibility(GONE);
            }
            int mode = 0;
            DeviceDialogs.showBondDialog(getContext(), mode, new DeviceDialogs.BondCallback() {
                @Override
                public void onBondSelected(CloudDeviceItem item) {
                    CloudStorage cloud = CloudConfig.getCloud();
                    DeviceInfo device;
                    String sn = "";
                    if (cloud != null && (device = cloud.getCurrentDevice()) != null) {
                        sn = device.serialNumber;
                    }
                    if(!subscribedSerial.equals("")){
                        WebSocketUtil.getInstance().subscribeGps(subscribedSerial, 0);
                    }
                    calendar.resetSelection();
                    calendar.clearAvailableDays();
                    selectedDate = "";
                    playPauseButton.setImageResource(R.drawable.btn_play);
                    playing = false;
                    playHandler.removeMessages(1);
                    mapView.clear();
                    trackPoints = null;
                    trackSeekBar.setProgress(0);
                    if(sn.equals("")){
                        return;
                    }
                    WebSocketUtil.getInstance().subscribeGps(sn, 1);
                    subscribedSerial = sn;
                    loadAvailableDays(sn);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Holds the view only weakly, so queued ticks do not keep it reachable; once it is collected,
     * messages are dropped.
     */
    static final class TrackViewHandler extends Handler {
        private final WeakReference<TrackView> viewRef;
        TrackViewHandler(TrackView view) {
            viewRef = new WeakReference<TrackView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            TrackView view = viewRef.get();
            if(view != null){
                view.onPlayTick(msg);
            }
        }
    }
}
