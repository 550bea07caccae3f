/*
 * Builds the current cloud device's trip list in three asynchronous steps. loadTracks asks the web
 * socket service for the list of days, loadDay fetches each day's GPS data, and addEntry turns the
 * points into one entry per day. showEntries sorts newest first and rebuilds the adapter's rows as
 * one summary row followed by the entries. Replies that arrive after the device changes are
 * dropped by comparing their captured serial with the current one. Reverse-geocoded place names
 * fill addressNames, which the adapter shares.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.WebSocketUtil;
import com.car.common.map.TrackView;
import com.car.control.util.NetworkUtil;
import com.car.control.util.TrackParser;
import com.media.tool.GpsPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The trips of the current device, one a day, newest first, under a summary of today's driving: tap one to
 * replay it ({@link NewReplayTrackDetailActivity}), or delete it.
 */
public class NewReplayTrackView extends BaseCloudView implements TrackListAdapter.TrackActionListener {
    /**
     * One entry per day; maxSpeeds holds each day's top speed under the same day key.
     */
    private final List<TrackListAdapter.TrackEntry> entries = new ArrayList<>();
    private final Map<String, Float> maxSpeeds = new HashMap<>();
    /**
     * The adapter's rows: index 0 is the summary whenever there are entries, followed by the
     * entries, so adapter positions index this list, not entries.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Place names keyed by an entry's coordinate text for its start or end; filled by
     * lookUpAddress and read by the adapter.
     */
    private final Map<String, String> addressNames = new HashMap<>();
    private final TrackListAdapter adapter;
    private final ListView listView;
    /**
     * Serial of the device being shown, or empty when there is none.
     */
    private String serial = "";

    public NewReplayTrackView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.new_replay_track_view, this);
        listView = (ListView) findViewById(R.id.lvReplayTrack);
        listView.setEmptyView(findViewById(R.id.tvNoTrack));
        adapter = new TrackListAdapter(context, items, addressNames, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a real change acts, so a repeated VISIBLE does not reload.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            loadTracks();
        }
    }

    private void loadTracks() {
        entries.clear();
        maxSpeeds.clear();
        // Clears the screen at once so the previous trips disappear while new ones load.
        showEntries();
        CloudStorage cloud = CloudConfig.getCloud();
        DeviceInfo device;
        // With no cloud or no current device, the serial stays empty and the list stays empty.
        serial = cloud != null && (device = cloud.getCurrentDevice()) != null ? device.serialNumber : "";
        if (serial.equals("")) {
            return;
        }
        final String sn = serial;
        WebSocketUtil.getInstance().getGpsData(sn, "", new WebSocketUtil.ReplyHandler() {
            @Override
            public void onReply(int code, JSONObject json, byte[] data) {
                // An empty day argument asks for the list of days; the reply needs code OK, ret 0
                // and a list.
                JSONArray days = json == null ? null : json.optJSONArray("list");
                if (code != WebSocketUtil.OK || days == null || json.optInt("ret", -1) != 0 || !sn.equals(serial)) {
                    return;
                }
                for (int i = 0; i < days.length(); i++) {
                    String day = days.optString(i);
                    // On a restricted network only days within the last seven are fetched;
                    // otherwise every listed day is.
                    if (!NetworkUtil.isRestricted(getContext()) || TrackView.isDateWithinSevenDays(day)) {
                        loadDay(sn, day);
                    }
                }
            }
        });
    }

    private void loadDay(final String sn, final String day) {
        WebSocketUtil.getInstance().getGpsData(sn, day, new WebSocketUtil.ReplyHandler() {
            @Override
            public void onReply(int code, JSONObject json, byte[] data) {
                if (code == WebSocketUtil.OK && json != null && data != null && sn.equals(serial)) {
                    // Each day's reply is handled on its own, so entries appear one by one in
                    // reply order; the reply's day field is preferred over the requested one.
                    addEntry(json.optString("day", day), TrackParser.parse(data, true, false, true));
                }
            }
        });
    }

    private void addEntry(String day, List<GpsPoint> points) {
        // A trip needs at least two points to have a start, an end and a distance.
        if (points == null || points.size() < 2) {
            return;
        }
        GpsPoint first = points.get(0);
        GpsPoint last = points.get(points.size() - 1);
        TrackListAdapter.TrackEntry entry = new TrackListAdapter.TrackEntry();
        entry.trackDate = day;
        entry.startTimeUnix = first.time;
        // Point times are seconds, so they are multiplied by 1000 for Date.
        entry.startTime = DateFormat.format("HH:mm", new Date(first.time * 1000)).toString();
        entry.endTime = DateFormat.format("HH:mm", new Date(last.time * 1000)).toString();
        // Coordinates with five decimals, such as 12.34568,56.78901, with Locale.US keeping the
        // dot; this text is also the addressNames key.
        entry.startAddress = String.format(Locale.US, "%.5f,%.5f", first.latitude, first.longitude);
        entry.endAddress = String.format(Locale.US, "%.5f,%.5f", last.latitude, last.longitude);
        // Seconds from the first point to the last, any gaps included.
        entry.costTime = last.time - first.time;
        float maxSpeed = 0;
        float[] meters = new float[1];
        // Distance sums straight-line metres between consecutive points; the top speed covers the
        // speeds of every point except the first.
        for (int i = 1; i < points.size(); i++) {
            GpsPoint a = points.get(i - 1), b = points.get(i);
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, meters);
            entry.distance += meters[0];
            maxSpeed = Math.max(maxSpeed, b.speed);
        }
        // A second reply for the same day replaces that day's entry instead of adding another.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).trackDate.equals(day)) {
                entries.remove(i);
            }
        }
        entries.add(entry);
        maxSpeeds.put(day, maxSpeed);
        lookUpAddress(entry.startAddress, first);
        lookUpAddress(entry.endAddress, last);
        showEntries();
    }

    private void showEntries() {
        Collections.sort(entries, new Comparator<TrackListAdapter.TrackEntry>() {
            @Override
            public int compare(TrackListAdapter.TrackEntry a, TrackListAdapter.TrackEntry b) {
                // Newest start time first.
                return Long.compare(b.getStartTimeUnix(), a.getStartTimeUnix());
            }
        });
        items.clear();
        if (!entries.isEmpty()) {
            // Today's summary is filled only if the day strings use the same yyyy-MM-dd form.
            String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
            TrackListAdapter.TrackSummary summary = new TrackListAdapter.TrackSummary();
            for (TrackListAdapter.TrackEntry e : entries) {
                if (e.trackDate.equals(today)) {
                    summary.distance = e.distance;
                    summary.duration = e.costTime;
                    // Metres per second times 3.6 gives km/h; for example, 9000 m in 1800 s is 5
                    // m/s, or 18 km/h. Zero time gives 0.
                    summary.avgSpeed = e.costTime > 0 ? e.distance / e.costTime * 3.6f : 0;
                    summary.maxSpeed = maxSpeeds.get(today);
                }
                // The total and the count cover every listed day, while the other fields cover
                // today only.
                summary.totalDistance += e.distance;
            }
            summary.count = entries.size();
            items.add(summary);
            items.addAll(entries);
        }
        adapter.notifyDataSetChanged();
    }

    private void lookUpAddress(final String key, GpsPoint point) {
        // Skipped where addresses may not be shown, or when the key already has a name.
        if (!NetworkUtil.canShowAddress(getContext()) || addressNames.containsKey(key)) {
            return;
        }
        final GeoCoder geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // Each lookup makes its own GeoCoder and frees it when its answer arrives.
                geoCoder.destroy();
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    return;
                }
                boolean hasPoi = result.getPoiList() != null && !result.getPoiList().isEmpty();
                // The name of the first nearby point of interest is preferred over the street
                // address.
                addressNames.put(key, hasPoi ? result.getPoiList().get(0).name : result.getAddress());
                adapter.notifyDataSetChanged();
            }
        });
        CoordinateConverter converter = new CoordinateConverter();
        // The point is converted from its flagged coordinate type into the map's system before the
        // lookup.
        converter.from(point.coordType == GpsPoint.COORD_COMMON ? CoordinateConverter.CoordType.COMMON
                : CoordinateConverter.CoordType.GPS);
        converter.coord(new LatLng(point.latitude, point.longitude));
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(converter.convert()));
    }

    @Override
    public void onItemClick(int position) {
        // Positions index items, not entries, because the summary row sits at the top.
        TrackListAdapter.TrackEntry entry = (TrackListAdapter.TrackEntry) items.get(position);
        Intent intent = new Intent(getContext(), NewReplayTrackDetailActivity.class);
        intent.putExtra("KEY_SN", serial);
        intent.putExtra("KEY_DATE", entry.trackDate);
        getContext().startActivity(intent);
    }

    @Override
    public void onDelete(int position) {
        final TrackListAdapter.TrackEntry entry = (TrackListAdapter.TrackEntry) items.get(position);
        // Captured when the dialog opens, so the delete goes to that device even if the selection
        // changes before it is confirmed.
        final String sn = serial;
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.delete_gps_title);
        dialog.setMessage(R.string.delete_gps_message);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                WebSocketUtil.getInstance().deleteGpsDataByDay(sn, entry.trackDate, new WebSocketUtil.ReplyHandler() {
                    @Override
                    public void onReply(int code, JSONObject json, byte[] data) {
                        // A failed request shows nothing; a reply with a nonzero ret shows the
                        // failure toast.
                        if (code != WebSocketUtil.OK) {
                            return;
                        }
                        if (json != null && json.optInt("ret", -1) == 0) {
                            Toast.makeText(getContext(), R.string.delete_gps_success, Toast.LENGTH_SHORT).show();
                            // Removed by identity; if the list was reloaded meanwhile, this entry
                            // is gone and nothing changes.
                            entries.remove(entry);
                            showEntries();
                        } else {
                            Toast.makeText(getContext(), R.string.delete_gps_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        dialog.create().show();
    }

    @Override
    public boolean createMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.track_menu, menu);
        return true;
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.track_device) {
            DeviceDialogs.showBondDialog(getContext(), 0, new DeviceDialogs.BondCallback() {
                @Override
                public void onBondSelected(CloudDeviceItem item) {
                    // Reloads for whatever device is current once the user picks one in the bond
                    // dialog.
                    loadTracks();
                }
            });
            return true;
        }
        return false;
    }
}
