/*
 * Provides an abstract map view that shows a car's GPS position, an info line and recorded tracks,
 * while Google and Baidu subclasses do the drawing and camera moves through the abstract methods.
 * create picks the subclass from the stored map type. initView wires the control buttons and
 * restores the saved zoom and last device location. onMapLoaded then flushes any camera request
 * that was held in MapStatus2 while the map was not ready. Live points enter through
 * updateGpsData, which recenters, draws a segment and refreshes the info text, with throttled
 * reverse geocoding appending an address. Whole tracks go through TrackLoadTask, which thins and
 * splits the points off the UI thread and hands the result to drawTrack.
 */
package com.car.common.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.control.dvr.CameraManager;
import com.car.control.util.NetworkUtil;
import com.google.android.gms.common.ConnectionResult;
import com.media.tool.GpsPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * mapStatus is only created in initView, so initView must run before updateGpsData, onMapLoaded or
 * any other path that reaches animateMapStatus. Subclasses call onMapLoaded once their map is
 * ready; until then camera requests are only stored.
 */
public abstract class MapTrackView extends RelativeLayout {
    protected static final int[] COLORS =
            {Color.BLACK, Color.RED, Color.rgb(0X94, 0X00, 0XD3)};
    protected String TAG = "Car_TrackView";
    protected MapStatus2 mapStatus;
    protected MapTrackListener mapListener;
    private TextView infoView;
    private boolean showCarInfo = true;
    /**
     * Last valid car point accepted by updateGpsData, reset by clear(). It is read by the car
     * button, segment linking, the geocoding distance sum and the replay in onMapLoaded.
     */
    private GpsPoint lastGpsPoint;
    /**
     * The device's own position, separate from the car point: restored from preferences in
     * initView and replaced by updateLocation.
     */
    private GeoPoint lastLocation = null;
    /**
     * True when initView found no stored location, so the next accepted updateLocation centers the
     * map. A car point, a bounds request or a track with segments turns it off.
     */
    private boolean awaitingLocation = false;
    /**
     * True until the first car point after construction or clear(), so that point centers the map
     * once; a bounds request in animateMapStatus also clears it.
     */
    private boolean needsRecenter = true;
    private GeoCoder geoCoder;
    private String infoText;
    protected boolean followCar = false;
    protected boolean followNorth = false;
    protected float heading = 0.0f;
    /**
     * Address suffix shown after infoText; emptied by clear() and replaced by each successful
     * reverse geocode.
     */
    private String addressText = "";
    /**
     * Wall-clock millis of the last address request; together with distanceSinceLast it throttles
     * requestAddress in updateInfo.
     */
    private long lastAddressTime = 0;
    private float distanceSinceLast = 0f;
    private boolean geocodingEnabled = false;

    public MapTrackView(Context context) {
        super(context);
    }

    public MapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Zoom is stored in the "map" preferences under the concrete class name plus "-zoom", so
     * Google and Baidu views keep separate levels. It falls back to 16 when the key is absent or
     * reading fails.
     */
    private final float getMapZoomLevel() {
        String name = this.getClass().getName();
        float res = 16.0f;
        try {
            SharedPreferences pref = getContext().getSharedPreferences
                    ("map", Context.MODE_PRIVATE);
            res = pref.getFloat(name + "-zoom", 16.0f);
        } catch (Exception ex) {
            Log.w(TAG, "getMapZoomLevel error" + ex);
        }
        Log.v(TAG, "load " + name + " map zoom level:" + res);
        return res;
    }

    /**
     * Reads back what saveLastLocation wrote: latitude and longitude are kept as strings and
     * parsed here. It returns null when either is empty or fails to parse, which makes initView
     * set awaitingLocation.
     */
    private final GeoPoint getMyLastLocation() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int coordType = pref.getInt("last_location_coordtype", 0);
        String slat = pref.getString("last_location_latitude", "");
        String slon = pref.getString("last_location_longitude", "");
        try {
            if (!slat.isEmpty() && !slon.isEmpty()) {
                double lat = Double.parseDouble(slat);
                double lon = Double.parseDouble(slon);
                return new GeoPoint(coordType, lat, lon);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Stored type 0 means nothing chosen yet. Without force, an explicit earlier choice is kept
     * and only the unset value is replaced.
     */
    public static void setDefaultMap(Context context, int type, boolean force) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getInt("maptype", 0) == 0 || force) {
            pref.edit().putInt("maptype", type).apply();
        }
    }

    /**
     * Marks the map loaded and calls animateMapStatus with no arguments to apply whatever center,
     * bounds or zoom was queued before loading. It then replays the last car point so the marker
     * and info appear on the fresh map.
     */
    protected final void onMapLoaded() {
        Log.d(TAG, "map loaded now");
        mapStatus.loaded = true;
        animateMapStatus(null, null);
        if (lastGpsPoint != null) {
            updateGpsData(lastGpsPoint, false, false);
        }
    }

    public void setGeocodingEnable(boolean enable) {
        geocodingEnabled = enable;
    }

    public void setMapListener(MapTrackListener l) {
        mapListener = l;
    }

    public final void setShowCarInfo(boolean yes) {
        showCarInfo = yes;
    }

    public final void setShowCarInfoTime(boolean yes) {
    }

    public void setMapType(int type) {
    }

    /**
     * A stored 0 is resolved on every call without being saved. It becomes 2 (Google) only when
     * NetworkUtil does not prefer Baidu and Play Services report SUCCESS; otherwise it becomes 1,
     * which create treats as Baidu.
     */
    public static int getMapType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int i = pref.getInt("maptype", 0);
        if (i == 0) {
            if (!NetworkUtil.preferBaiduMap()
                    && com.google.android.gms.common.GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context.getApplicationContext()) == ConnectionResult.SUCCESS) {
                i = 2;
            } else {
                i = 1;
            }
        }
        return i;
    }

    public static boolean isGoogleMap(Context context) {
        return getMapType(context) == 2;
    }

    /**
     * The GeoCoder and its listener are built once and reused. The result arrives in the listener,
     * not as a return value. The listener stores addressText and rewrites infoView using the
     * infoText saved by the latest updateInfo.
     */
    private void requestAddress(final GpsPoint gpsPoint) {
        Log.d(TAG, "requestAddress: gpsData=" + gpsPoint);
        if (geoCoder == null) {
            Log.d(TAG, "requestAddress: init GeoCoder");
            geoCoder = GeoCoder.newInstance();
            OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
                @Override
                public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                    Log.d(TAG, "onGetGeoCodeResult: geoCodeResult=" + geoCodeResult);
                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                    // On a null or failed result the previous addressText stays in place.
                    if (reverseGeoCodeResult == null ||
                            reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                        Log.d(TAG, "onGetReverseGeoCodeResult: error:" +
                                (reverseGeoCodeResult == null ? "null" : reverseGeoCodeResult
                                        .error));
                        return;
                    }
                    String title = "";
                    // The first POI name, if any, is appended directly after the address;
                    // otherwise only the address is shown.
                    if (reverseGeoCodeResult.getPoiList() != null &&
                            reverseGeoCodeResult.getPoiList().size() > 0) {
                        PoiInfo p = reverseGeoCodeResult.getPoiList().get(0);
                        if (p != null) {
                            title = p.name;
                        }
                    }
                    String address = reverseGeoCodeResult.getAddress();
                    Log.d(TAG, "address:" + address + ", title:" + title);
                    addressText = String.format("\n%s%s", address, title);
                    infoView.setText(String.format("%s%s", infoText, addressText));
                }
            };
            geoCoder.setOnGetGeoCodeResultListener(listener);
        }
        double lat = gpsPoint.latitude;
        double lon = gpsPoint.longitude;
        LatLng ll = new LatLng(lat, lon);
        // GPS and COMMON coordinates are converted with the Baidu CoordinateConverter before
        // querying. Any other coordType is passed unchanged.
        if (gpsPoint.coordType == GpsPoint.COORD_GPS) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(ll);
            ll = converter.convert();
        } else if (gpsPoint.coordType == GpsPoint.COORD_COMMON) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.COMMON);
            converter.coord(ll);
            ll = converter.convert();
        }
        if (geoCoder != null) {
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
        }
    }

    /**
     * Any map type other than 2 yields the Baidu view. The view is sized to fill its parent.
     */
    public static MapTrackView create(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        MapTrackView trackView;
        int map = getMapType(context);
        if (map == 2) {
            trackView = new GoogleMapTrackView(context);
        } else {
            trackView = new BaiduMapTrackView(context);
        }
        trackView.setLayoutParams(params);
        return trackView;
    }

    /**
     * Hides the info line with a fade when gpsData is null and fades it in on the first point. The
     * text holds the time, altitude and speed, plus the address suffix when geocoding is on.
     */
    protected final void updateInfo(GpsPoint gpsData) {
        if (!showCarInfo || infoView == null) {
            return;
        }

        if (gpsData == null) {
            if (infoView.getVisibility() == View.VISIBLE) {
                infoView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim
                        .alpha_dismiss));
                infoView.setVisibility(View.INVISIBLE);
            }
            return;
        }

        if (infoView.getVisibility() != View.VISIBLE) {
            infoView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim
                    .alpha_show));
            infoView.setVisibility(View.VISIBLE);
        }
        String info = "";
        // only show plausible timestamps (from 2012 on)
        if (gpsData.time >= 1325347200) {
            info += DateFormat.format("yyyy-MM-dd HH:mm:ss",
                    new Date(gpsData.time * 1000L)).toString();
        }
        // Pattern "0.0" keeps one decimal; speed is multiplied by 3.6 to go from m/s to km/h, so
        // 10 m/s shows as 36.0km/h.
        DecimalFormat df = new DecimalFormat();
        String styleString = "0.0";
        df.applyPattern(styleString);
        String text = info + "   " + getContext().getString(R.string.altitude) + ":" + gpsData.altitude +
                "m   " + getContext().getString(R.string
                .speed) + ":" + df.format(gpsData.speed * 3.6f) + "km/h";
        if (geocodingEnabled) {
            infoText = text;
            // updateGpsData calls this before storing the new point, so lastGpsPoint here is still
            // the previous point. With no previous point the sum starts at 100 so the first point
            // qualifies at once.
            if (lastGpsPoint == null) {
                distanceSinceLast = 100f;
            } else {
                float[] results = new float[1];
                Location.distanceBetween(lastGpsPoint.latitude, lastGpsPoint.longitude, gpsData.latitude,
                        gpsData.longitude, results);
                distanceSinceLast += results[0];
            }
            // Both limits must hold. For example, points 30 m apart each second give 30, 60, 90,
            // 120 m, but the request still waits until 10 s have passed since the last one, with
            // the distance sum still growing.
            if (System.currentTimeMillis() - lastAddressTime >= 10000 && distanceSinceLast
                    >= 100f) { // request address at most every 10s and after 100m+
                requestAddress(gpsData);
                lastAddressTime = System.currentTimeMillis();
                distanceSinceLast = 0;
            }
            infoView.setText(String.format("%s%s", infoText, addressText));
        } else {
            infoView.setText(text);
        }
    }

    /**
     * Restores zoom and last device location, queues a center on that location, and attaches the
     * button handlers. controls.followButton may be null; the other buttons are used without a
     * check.
     */
    protected void initView(RowViewHolder controls) {
        float zoom = getMapZoomLevel();
        mapStatus = new MapStatus2(zoom);
        lastLocation = getMyLastLocation();
        if (lastLocation != null) {
            animateMapStatus(lastLocation, null);
            awaitingLocation = false;
        } else {
            awaitingLocation = true;
        }
        controls.myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions within 0.1 degree of 0,0 on both axes are treated as no fix and
                // ignored, matching updateLocation.
                if (lastLocation != null && (Math.abs(lastLocation.latitude) > 0.1 ||
                        Math.abs(lastLocation.longitude) > 0.1)) {
                    zoomBy(null, lastLocation, 0);
                }
            }
        });
        controls.carLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastGpsPoint == null) {
                    return;
                }
                GeoPoint geoPoint = new GeoPoint(lastGpsPoint.coordType, lastGpsPoint.latitude,
                        lastGpsPoint.longitude);
                zoomBy(null, geoPoint, 0);
            }
        });
        controls.zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The level zoomBy returns is saved per class and also put into mapStatus.zoom, so
                // the next animateMapStatus reapplies it.
                float zoom = zoomBy(null, null, 1000);
                saveMapZoomLevel(zoom);
                mapStatus.zoom = zoom;
                Log.v(TAG, "zoom changed to " + zoom);
            }
        });
        controls.zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float zoom = zoomBy(null, null, 2000);
                saveMapZoomLevel(zoom);
                Log.v(TAG, "zoom changed to " + zoom);
                mapStatus.zoom = zoom;
            }
        });
        this.infoView = controls.infoText;

        final ImageView imageView = controls.followButton;
        if (imageView != null) {
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between following the car (heading reset to -1) and north-up mode;
                    // the protected flags are left for subclasses to read.
                    if (!followCar) {
                        followCar = true;
                        heading = -1;
                        followNorth = false;
                        imageView.setImageResource(R.drawable.car);
                    } else {
                        followCar = false;
                        followNorth = true;
                        imageView.setImageResource(R.drawable.ic_map_north);
                    }
                }
            });
        }
    }

    /**
     * Rejects fixes within 0.1 degree of 0,0. Otherwise it persists the fix and centers once if
     * awaitingLocation is set. It returns true only for the first fix since no location was known.
     */
    protected boolean updateLocation(GeoPoint geoPoint) {
        if (Math.abs(geoPoint.latitude) <= 0.1 && Math.abs(geoPoint.longitude) <= 0.1) {
            Log.w(TAG, "Ignore bad myloc:" + geoPoint);
            return false;
        }
        boolean firstLocation = lastLocation == null;
        saveLastLocation(geoPoint);
        lastLocation = geoPoint;
        if (awaitingLocation) {
            awaitingLocation = false;
            animateMapStatus(geoPoint, null);
        }
        return firstLocation;
    }

    /**
     * Location and bounds are mutually overriding: bounds clear the center and cancel both
     * recenter flags. An uncoordinated location or a zero-length range aborts the whole request.
     * Before load the request just accumulates in mapStatus.
     */
    protected void animateMapStatus(GeoPoint location, LatLngRange bound) {
        if (location != null) {
            if (!location.hasCoordinates()) {
                Log.w(TAG, "animateMapStatus ingore latlng:" + location);
                return;
            }
            mapStatus.center = location;
        }
        if (bound != null) {
            if (bound.isZeroLength()) {
                Log.w(TAG, "ignore empty bounds");
                return;
            }
            mapStatus.bounds = bound;
            awaitingLocation = false;
            needsRecenter = false;
            mapStatus.center = null;
        }
        // After applying, the pending fields are reset. Later calls therefore pass zoom 0 to
        // zoomBy unless a zoom button has set mapStatus.zoom again.
        if (mapStatus.loaded) {
            zoomBy(mapStatus.bounds, mapStatus.center, mapStatus.zoom);
            mapStatus.bounds = null;
            mapStatus.center = null;
            mapStatus.zoom = 0;
        } else {
            Log.v(TAG, "Pend animateMapStatus:" + mapStatus);
        }
    }

    /**
     * Coordinates are saved as strings via string concatenation; getMyLastLocation parses them
     * back.
     */
    private final void saveLastLocation(GeoPoint geoPoint) {
        SharedPreferences.Editor prefs = PreferenceManager
                .getDefaultSharedPreferences(getContext()).edit();
        prefs.putInt("last_location_coordtype", geoPoint.coordType);
        prefs.putString("last_location_latitude", geoPoint.latitude + "");
        prefs.putString("last_location_longitude", geoPoint.longitude + "");
        prefs.apply();
    }

    /**
     * The first pass keeps only COORD_GPS points. When nothing survives, the pass left res fully
     * empty, because no point set preGps, so the second pass can reuse it and accept every
     * coordinate type.
     */
    private PathData generateDrawInfo(List<GpsPoint> gpsPoints) {
        PathData res = new PathData();
        fillDrawInfo(gpsPoints, res, true);
        if (res.segments.isEmpty()) {
            fillDrawInfo(gpsPoints, res, false);
        }
        Log.i(TAG, "generateDrawInfo " + res);
        return res;
    }

    protected final void saveMapZoomLevel(float zoom) {
        String name = this.getClass().getName();
        try {
            SharedPreferences pref = getContext().getSharedPreferences
                    ("map", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putFloat(name + "-zoom", zoom);
            editor.apply();
            Log.v(TAG, "save " + name + " map zoom level:" + zoom);
        } catch (Exception ex) {
            Log.w(TAG, "saveMapZoomLevel error" + ex);
        }
    }

    /**
     * Fills res.points with accepted points and res.segments with runs split at time gaps. maxSegs
     * caps the number of loop iterations.
     */
    private void fillDrawInfo(List<GpsPoint> gpsPoints, PathData res, boolean checkType) {
        int drop = 0;
        int maxSegs = 36000;
        int gpsOffset = 1;
        // Example: 100000 points give gpsOffset 2, so 50000 iterations. 50000 % 36000 is 14000, so
        // drop is 50000 / 14000 = 3, and every third iteration is skipped, leaving about 33334. At
        // exactly 72000 points the remainder is 0 and nothing is skipped.
        if (gpsPoints.size() > maxSegs) {
            int nd = gpsPoints.size() / maxSegs;
            gpsOffset = nd;
            nd = gpsPoints.size() / gpsOffset;
            drop = nd % maxSegs == 0 ? 0 : nd / (nd % maxSegs);
        }
        Log.d(TAG, "gps count=" + gpsPoints.size() + ",increase = " + gpsOffset + ",interval = " +
                drop + ",mustGPS=" + checkType);
        ArrayList<GpsPoint> track = new ArrayList<GpsPoint>();
        int i = 0;
        int j = 1;
        GpsPoint preGps = null;
        while (i < gpsPoints.size()) {
            // j counts iterations, not points, so the skip pattern follows the stride.
            if (drop == 0 || (j % drop != 0)) {
                GpsPoint g = gpsPoints.get(i);
                // Points with both coordinates 0 or with time 0 are dropped. With checkType set,
                // non-GPS coordinates are dropped too.
                if ((g.latitude != 0.0 || g.longitude != 0.0) && g.time != 0 && (!checkType ||
                        g.coordType == GpsPoint.COORD_GPS)) {
                    // A gapped run shorter than 2 points is discarded rather than drawn.
                    if (preGps != null && (g.time - preGps.time) > 1800) { // 30 minutes
                        // gap too long: start a new segment
                        if (track.size() >= 2) {
                            res.segments.add(track);
                        }
                        track = new ArrayList<GpsPoint>();
                    }
                    // Consecutive points that differsFrom reports as equal are kept once, so
                    // preGps is always the last kept point.
                    if (preGps == null || preGps.differsFrom(g)) {
                        track.add(g);
                        res.points.add(g);
                        preGps = g;
                    }
                }
            }
            i += gpsOffset;
            j++;
        }
        // Track is replaced only when it was stored, so a leftover run of one point stays in track
        // and joins the closing segment below.
        if (track.size() >= 2) {
            res.segments.add(track);
            track = new ArrayList<GpsPoint>();
        }
        // The last kept point is added again with a copy of itself as a final segment. Any input
        // with one accepted point therefore still yields a segment and a drawable end point.
        if (preGps != null) {
            GpsPoint g = new GpsPoint(preGps);
            track.add(preGps);
            track.add(g);
            res.segments.add(track);
            res.points.add(preGps);
            res.points.add(g);
        }
    }

    /**
     * Invalid points are ignored without touching any state. A segment from the previous point is
     * drawn only when drawTrack is set and isNear accepts the pair; otherwise the point is drawn
     * alone.
     */
    public final void updateGpsData(GpsPoint gpsData, boolean forceCenter, boolean drawTrack) {
        if (!gpsData.isValid()) {
            return;
        }
        awaitingLocation = false;
        if (needsRecenter || forceCenter) {
            GeoPoint geoPoint = new GeoPoint(gpsData.coordType, gpsData.latitude, gpsData.longitude);
            animateMapStatus(geoPoint, null);
        }
        if (drawTrack && lastGpsPoint != null && lastGpsPoint.isNear(gpsData)) {
            drawTrackSegment(gpsData, lastGpsPoint);
        } else {
            drawTrackSegment(gpsData, null);
        }
        needsRecenter = false;
        // updateInfo must run before lastGpsPoint is replaced, because its distance sum measures
        // from the previous point.
        updateInfo(gpsData);
        lastGpsPoint = gpsData;
    }

    /**
     * The file is read and processed on a background thread; the result is drawn later in
     * onPostExecute.
     */
    public final void loadTrack(String path) {
        new TrackLoadTask(path, null).execute();
    }

    /**
     * A null list clears the map instead of loading.
     */
    public final void showTrack(List<GpsPoint> gpsPoints) {
        if (gpsPoints == null) {
            clear();
        } else {
            new TrackLoadTask(null, gpsPoints).execute();
        }
    }

    public final void setGps(GpsPoint gps) {
        updateGpsData(gps, false, false);
    }

    public final void setGpsWithRecenter(GpsPoint gps, boolean forcecenter) {
        updateGpsData(gps, forcecenter, false);
    }

    /**
     * Resets car state so the next point recenters. It clears overlays and moves back to the
     * device location when that is not near 0,0. Resetting lastAddressTime lets the next point
     * request an address at once.
     */
    public final void clear() {
        Log.d(TAG, "clear: ");
        lastGpsPoint = null;
        needsRecenter = true;
        updateInfo(null);
        clearOverlays();
        if (lastLocation != null && (Math.abs(lastLocation.latitude) > 0.1 ||
                Math.abs(lastLocation.longitude) > 0.1)) {
            zoomBy(null, lastLocation, 0);
        }
        lastAddressTime = 0;
        addressText = "";
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    public abstract void setLocationEnabled(boolean isChecked);

    protected abstract float zoomBy(LatLngRange bound, GeoPoint center, float zoom);

    protected abstract void drawTrack(PathData data);

    protected abstract void drawTrackSegment(GpsPoint coord, GpsPoint pre);

    protected abstract void clearOverlays();

    public abstract void setSnapshotListener(SnapshotListener l);

    public interface MapTrackListener {
        void onTrackLoadStart();

        void onTrackLoaded(List<GpsPoint> track);
    }

    public interface SnapshotListener {
        void onSnapshotReady(Bitmap bitmap);
    }

    /**
     * Camera request held until the map is loaded. loaded is set once by onMapLoaded and never
     * cleared here.
     */
    private static class MapStatus2 {
        private LatLngRange bounds;
        private GeoPoint center;
        private float zoom;
        private boolean loaded;

        public MapStatus2(float zoom) {
            this.zoom = zoom;
        }

        public String toString() {
            String res = "";
            if (bounds != null) {
                res += bounds;
            } else if (center != null) {
                res += "center=" + center + ",zoom=" + zoom;
            }
            return res;
        }
    }

    /**
     * The path, when non-null, wins over the list.
     */
    private class TrackLoadTask extends AsyncTask<Void, Void, PathData> {
        private final String trackPath;
        private final List<GpsPoint> points;

        public TrackLoadTask(String trackPath, List<GpsPoint> points) {
            this.trackPath = trackPath;
            this.points = points;
        }

        @Override
        protected PathData doInBackground(Void... params) {
            // CameraManager.loadGpsPoints runs on the worker thread; generateDrawInfo also runs
            // there and touches only local data and the log.
            List<GpsPoint> gpsPoints = trackPath != null ? CameraManager.loadGpsPoints(trackPath) : points;
            if (gpsPoints == null) {
                return null;
            }
            return generateDrawInfo(gpsPoints);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (mapListener != null) {
                mapListener.onTrackLoadStart();
            }
        }

        @Override
        protected void onPostExecute(PathData data) {
            // When no points could be loaded, nothing is drawn and onTrackLoaded is not called,
            // though onTrackLoadStart already was.
            if (data == null) {
                return;
            }
            if (!data.segments.isEmpty()) {
                awaitingLocation = false;
            }
            drawTrack(data);
            if (mapListener != null) {
                mapListener.onTrackLoaded(data.points);
            }
        }
    }
}
