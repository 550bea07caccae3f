/*
 * Lets the user pick a point on a Baidu map and send it to the current cloud device as an
 * "appointment" message. A point can come from a long press on the map, from the first location
 * fix that has an address, or from a tapped search suggestion. Each of these paths moves one
 * shared marker and starts a reverse geocode, and the geocode callback fills the address and name
 * labels. The send button passes the name label and marker position to the point listener. By
 * default that listener builds a JSON payload and sends it over the WebSocket. Chosen suggestions
 * are kept as a history in default shared preferences and shown when the empty search box is
 * tapped.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapLongClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionResult.SuggestionInfo;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.WebSocketUtil;
import com.car.control.carlife.EditTextWithDel;
import com.car.control.dvr.MySuggestionInfo;
import com.car.control.dvr.SuggestionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentView extends BaseCloudView implements
        OnMapLongClickListener, OnMapStatusChangeListener, OnGetGeoCoderResultListener {

    private TextureMapView mapView;
    private BaiduMap baiduMap;
    private LocationReceiver locationReceiver = new LocationReceiver();
    private LocationClient locationClient;
    /**
     * Cleared by the first location that has an address, so the automatic recentre and marker drop
     * happen once per view instance; resume does not set it back.
     */
    private boolean firstFix = true;

    private SuggestionSearch suggestionSearch = null;
    private EditTextWithDel searchEdit;
    private ListView resultList;
    private TextView noDataText;
    private SuggestionAdapter adapter;
    private SuggestionSearchOption suggestionOption = null;
    private List<SuggestionInfo> suggestions = new ArrayList<>();
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so
     * suggestion results sent to it are handled on that thread.
     */
    private SuggestionHandler suggestionHandler = new SuggestionHandler();
    private TextView addressText;
    private TextView nameText;
    private GeoCoder geoCoder;

    /**
     * Set when a suggestion is tapped so the next reverse-geocode result keeps the suggestion key
     * as the name. The geocode callback and resume clear it.
     */
    private boolean fromHistory = false;
    private String selectedName = "";
    /**
     * Holds the single marker that every chosen point reuses. It stays null until a point is first
     * shown, and its position is what the default listener sends.
     */
    private Marker marker = null;
    private BitmapDescriptor markerIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_openmap_focuse_mark);


    /**
     * Most recent entry first. loadHistory, saveHistory and clearHistory touch it on their own
     * threads; addToHistory and the search box touch it on the UI thread.
     */
    private List<SuggestionInfo> history = new ArrayList<>();

    /**
     * This default send action can be replaced through setPointSelectListener. It ignores its
     * coordinate and name arguments and reads the marker and name label directly.
     */
    private PointSelectListener pointListener = new PointSelectListener() {
        @Override
        public void onPointSelected(String name, double lat, double lng) {
            String deviceId = "";
            CloudStorage storage = CloudConfig.getCloud();
            DeviceInfo info = null;
            if (storage != null) {
                info = storage.getCurrentDevice();
                if (info != null) {
                    deviceId = info.serialNumber;
                    // If the current device's flag has the bit of value 2 set, a not-supported
                    // toast is shown and nothing is sent.
                    if ((info.flag & 2) != 0) {
                        Toast.makeText(getContext(), R.string.notsupported,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            // No cloud storage, no current device, or an empty serial number all leave deviceId
            // empty, so the method stops here.
            if (deviceId.equals("")) {
                Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // A null marker means no point has been chosen yet, so there is nothing to send.
            if (marker == null) {
                Toast.makeText(getContext(), R.string.no_location_tip,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            CloudMessage msg = new CloudMessage();
            LatLng latLng = marker.getPosition();
            JSONObject content = new JSONObject();
            try {
                // Payload has the shape {"lat":…,"lng":…,"addr":…}, with addr taken from the name
                // label rather than the address label.
                content.put("lat", latLng.latitude);
                content.put("lng", latLng.longitude);
                content.put("addr", nameText.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            msg.to = deviceId;
            msg.msgIndex = -1;
            msg.content = content.toString();
            msg.msgType = "appointment";
            // Seconds rather than milliseconds: integer division drops the last three digits, so
            // 1234567 ms becomes 1234 s.
            msg.sendTime = System.currentTimeMillis() / 1000;
            Log.d("CarSvc_AppointmentView", "MsgInfo:  " + msg.toString());
            // The value returned by the send call is kept in the message's cookie field.
            msg.cookie = WebSocketUtil.getInstance().sendAppointMsg(msg,
                    new WebSocketUtil.ReplyHandler() {
                        @Override
                        public void onReply(int response, JSONObject details, byte[] payload) {
                            // ret defaults to -1 when details is null or lacks "ret". Only 0 shows
                            // the success toast; any other value shows the failure toast.
                            int ret = -1;
                            if (details != null) {
                                ret = details.optInt("ret", -1);
                            }
                            Log.d("CarSvc_AppointmentView", "SendMsg ret :" + ret);
                            if (ret == 0) {
                                Toast.makeText(getContext(), getContext().getString(R.string.tip_appointment_ok),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getContext().getString(R.string.tip_appointment_fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        }
    };

    /**
     * Each constructor lets the base class set up its animations first, then builds and wires this
     * view's layout through initViews.
     */
    public AppointmentView(Context context) {
        super(context);
        initViews();
    }

    public AppointmentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public AppointmentView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initViews();
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On a failed or null result, a toast is shown and the address label keeps the query
        // placeholder set by whoever started the lookup.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast
                    .makeText(getContext(), R.string.address_error,
                            Toast.LENGTH_SHORT).show();
            return;
        }
        String name;
        List<PoiInfo> pois = result.getPoiList();
        // The name is the first POI's name when POIs exist, otherwise the full address. For
        // example, a result with no POIs shows the same text in both labels.
        if (pois == null || pois.isEmpty()) {
            name = result.getAddress();
        } else {
            name = result.getPoiList().get(0).name;
        }

        String addr = result.getAddress();
        addressText.setText(addr);
        // For a tapped suggestion, its key replaces the POI name. The flag is cleared here so the
        // next long press uses the POI name again.
        if (fromHistory) {
            nameText.setText(selectedName);
            fromHistory = false;
        } else {
            nameText.setText(name);
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult arg0) {
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // The lookup runs asynchronously; its result arrives in onGetReverseGeoCodeResult, so the
        // labels show a placeholder until then.
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        addressText.setText(R.string.query_message);
        // If a suggestion lookup is still pending, its name stays in the label; otherwise the old
        // name is cleared.
        if (!fromHistory) {
            nameText.setText("");
        }
        showMarker(latLng, true);
    }

    @Override
    public void onMapStatusChange(MapStatus arg0) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus arg0, int arg1) {
    }

    /**
     * Replaces the default sender; the send button calls whichever listener is set at click time.
     */
    public void setPointSelectListener(PointSelectListener listener) {
        pointListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // Setting the same visibility twice returns early, so the location client is not
        // restarted. super runs the base class enter/exit animations.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        // Location updates run only while the page is visible, and the history is re-read from
        // preferences each time the page is shown.
        if (visibility == VISIBLE) {
            loadHistory();
            baiduMap.setMyLocationEnabled(true);
            locationClient.start();
        } else {
            baiduMap.setMyLocationEnabled(false);
            locationClient.stop();
        }
    }

    /**
     * On a background thread, empties the in-memory list and overwrites the first size slots with
     * empty strings. Because slot 0 is then all empty, loadHistory stops at once on its next read.
     */
    private void clearHistory() {
        new Thread() {
            public void run() {
                int size = history.size();
                history.clear();
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = pref.edit();
                for (int i = 0; i < size; i++) {
                    editor.putString("key_history_suggestion_city_" + i, "");
                    editor.putString("key_history_suggestion_key_" + i, "");
                    editor.putString("key_history_suggestion_latitude_" + i, "");
                    editor.putString("key_history_suggestion_longitude_" + i,
                            "");
                }
                editor.commit();
            }

            ;
        }.start();
    }

    /**
     * The search box click listener refers to noDataText, resultList and adapter, which are
     * assigned further down. All three are set before initViews returns, so they exist by the time
     * any click is delivered.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.appoint_fragment, this);

        mapView = (TextureMapView) findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();
        baiduMap.setOnMapLongClickListener(this);
        baiduMap.setOnMapStatusChangeListener(this);

        mapView.showZoomControls(false);

        findViewById(R.id.follow_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Recentres on the last known fix; if there has been none yet, the tap
                        // does nothing.
                        BDLocation location = locationClient.getLastKnownLocation();
                        if (location == null) {
                            return;
                        }
                        LatLng ll = new LatLng(location.getLatitude(),
                                location.getLongitude());
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                        baiduMap.animateMapStatus(u);
                    }
                }
        );

        findViewById(R.id.zoom_in).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MapStatusUpdate u = MapStatusUpdateFactory.zoomIn();
                        baiduMap.animateMapStatus(u);
                    }
                }
        );
        findViewById(R.id.zoom_out).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MapStatusUpdate u = MapStatusUpdateFactory.zoomOut();
                        baiduMap.animateMapStatus(u);
                    }
                }
        );
        findViewById(R.id.appointment_send).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no marker, (0, 0) is passed; the default listener ignores these
                        // arguments and reports the missing marker itself.
                        LatLng latLng;
                        if (marker != null) {
                            latLng = marker.getPosition();
                        } else {
                            latLng = new LatLng(0, 0);
                        }
                        pointListener
                                .onPointSelected(nameText.getText().toString(),
                                        latLng.latitude,
                                        latLng.longitude);
                    }
                }
        );
        addressText = ((TextView) findViewById(R.id.point_address));
        nameText = ((TextView) findViewById(R.id.point_name));
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        try {
            locationClient = new LocationClient(getContext().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        locationClient.registerLocationListener(locationReceiver);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll"); // 设置坐标类型
        // While started, the client asks for a new location every 1000 ms.
        option.setScanSpan(1000);
        // Address data is required because LocationReceiver drops any location without an address.
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        // Looks up the map's initial centre so the labels have content before the first fix
        // arrives.
        LatLng latLng = baiduMap.getMapStatus().target;
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        addressText.setText(R.string.query_message);
        nameText.setText("");

        suggestionSearch = SuggestionSearch.newInstance();
        suggestionSearch
                .setOnGetSuggestionResultListener(new SuggestionResultListener());

        searchEdit = (EditTextWithDel) findViewById(R.id.mapsearch_edittext_address);
        searchEdit.addTextChangedListener(new SearchTextWatcher());
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = searchEdit.getEditableText().toString();
                // Tapping an empty box shows the history followed by one blank MySuggestionInfo.
                // With no history, both the list and the no-data text are hidden. A tap on a
                // non-empty box does nothing.
                if (key.isEmpty()) {
                    suggestions.clear();
                    if (history.size() != 0) {
                        suggestions.addAll(history);
                        suggestions.add(new MySuggestionInfo());
                        noDataText.setVisibility(GONE);
                        resultList.setVisibility(VISIBLE);
                        adapter.notifyDataSetChanged();
                    } else {
                        noDataText.setVisibility(GONE);
                        resultList.setVisibility(GONE);
                    }
                }
            }
        });
        searchEdit.requestFocus();
        noDataText = (TextView) findViewById(R.id.mapsearch_txtview_no_data);
        resultList = (ListView) findViewById(R.id.mapsearch_listview_list);
        // The adapter gets the same suggestions list object, so whatever is added to that list and
        // followed by notifyDataSetChanged is what the list shows.
        adapter = new SuggestionAdapter(getContext().getApplicationContext(), suggestions);
        resultList.setAdapter(adapter);

        resultList.setOnItemClickListener(new SuggestionItemClickListener());
        loadHistory();
    }

    /**
     * On a background thread, rebuilds history from at most 20 preference slots. Each slot stores
     * four strings, and the coordinates are parsed back from decimal text.
     */
    private void loadHistory() {
        new Thread() {
            public void run() {
                history.clear();
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(getContext());
                for (int i = 0; i < 20; i++) {
                    String city = pref.getString(
                            "key_history_suggestion_city_" + i, "");
                    String key = pref.getString(
                            "key_history_suggestion_key_" + i, "");
                    String latitude = pref.getString(
                            "key_history_suggestion_latitude_" + i, "");
                    String longitude = pref.getString(
                            "key_history_suggestion_longitude_" + i, "");
                    // Reading stops at the first slot whose four values are all empty. For
                    // example, filled slots 0 and 1 with an empty slot 2 yield two entries.
                    if (city.isEmpty() && key.isEmpty() && latitude.isEmpty()
                            && longitude.isEmpty()) {
                        break;
                    }
                    SuggestionInfo suggestion = new MySuggestionInfo();
                    suggestion.city = city;
                    suggestion.key = key;
                    suggestion.pt = new LatLng(Double.parseDouble(latitude),
                            Double.parseDouble(longitude));
                    history.add(suggestion);
                }
            }
        }.start();
    }

    /**
     * On a background thread, writes history entry i into slot i under four keys. Coordinates are
     * stored as decimal text through string concatenation, so 39.915 becomes "39.915".
     */
    private void saveHistory() {
        new Thread() {
            public void run() {
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = pref.edit();
                for (int i = 0; i < history.size(); i++) {
                    SuggestionInfo suggestion = history.get(i);
                    editor.putString("key_history_suggestion_city_" + i,
                            suggestion.city);
                    editor.putString("key_history_suggestion_key_" + i,
                            suggestion.key);
                    editor.putString("key_history_suggestion_latitude_" + i,
                            suggestion.pt.latitude + "");
                    editor.putString("key_history_suggestion_longitude_" + i,
                            suggestion.pt.longitude + "");
                }
                editor.commit();
            }
        }.start();
    }

    /**
     * Listeners are detached before the map is destroyed. Setting mapView to null makes
     * LocationReceiver ignore any later fix.
     */
    @Override
    public void release() {
        locationClient.unRegisterLocationListener(locationReceiver);
        baiduMap.setOnMapLongClickListener(null);
        baiduMap.setOnMapStatusChangeListener(null);
        baiduMap.clear();
        mapView.onDestroy();
        mapView = null;
        geoCoder.destroy();
        suggestionSearch.destroy();
        context = null;
    }

    @Override
    public boolean handleBack() {
        InputMethodManager im = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(
                searchEdit.getApplicationWindowToken(),
                0);
        if (resultList.getVisibility() == View.VISIBLE) {
            resultList.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Treats null, empty and whitespace-only text such as "  " as blank.
     */
    private boolean isBlank(String str) {
        if (str == null || str.length() == 0 || str.trim().length() == 0) {
            return true;
        }
        return false;
    }

    public class LocationReceiver implements BDLocationListener {
        /**
         * Every accepted fix updates the my-location dot, with the direction fixed at 100. Only
         * the first accepted fix also recentres the map, starts a geocode and drops the marker.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // mapView is null after release, so late callbacks stop here.
            if (location == null || mapView == null) {
                return;
            }
            if (!location.hasAddr()) {
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            baiduMap.setMyLocationData(locData);
            if (firstFix) {
                firstFix = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                baiduMap.animateMapStatus(u);

                geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
                addressText.setText(R.string.query_message);
                nameText.setText("");
                showMarker(ll, true);
            }
        }
    }

    /**
     * The option is created once, with the city taken from a string resource, and then reused;
     * only the keyword changes per call. Results arrive in SuggestionResultListener.
     */
    private void requestSuggestions(String query) {
        Log.i("CarSvc_AppointmentView", "asyncRequestLocation " + query);
        if (suggestionOption == null) {
            suggestionOption = new SuggestionSearchOption();
            suggestionOption.city(getContext().getString(
                    R.string.msg_mapsearch_location_country));
        }
        suggestionOption.keyword(query);
        suggestionSearch.requestSuggestion(suggestionOption);
    }

    /**
     * Location restarts only while visible. Clearing the search text fires the text watcher with
     * empty text, which also hides the list.
     */
    @Override
    public void resume() {
        super.resume();
        mapView.onResume();
        if (getVisibility() == VISIBLE) {
            baiduMap.setMyLocationEnabled(true);
            locationClient.start();
        }

        resultList.setVisibility(GONE);
        searchEdit.setText("");
        fromHistory = false;
    }

    /**
     * Stops location even when hidden; resume restarts it only if the page is visible.
     */
    @Override
    public void pause() {
        super.pause();
        mapView.onPause();
        locationClient.stop();
    }

    /**
     * Entries match on both city and key. A match is removed and the new object is put at the
     * front, so adding B to [A, B, C] gives [B, A, C].
     */
    private void addToHistory(SuggestionInfo info) {
        for (int i = 0; i < history.size(); i++) {
            SuggestionInfo s = history.get(i);
            if (s.city.equals(info.city) && s.key.equals(info.key)) {
                history.remove(i);
                history.add(0, info);
                return;
            }
        }
        // With exactly 20 entries, the entry at index 19 is removed, so the list stays at 20 after
        // the insert below.
        if (history.size() >= 20) {
            for (int i = 19; i < history.size(); i++) {
                history.remove(i);
            }
        }
        history.add(0, info);
        return;
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() <= 0) {
                noDataText.setVisibility(GONE);
                resultList.setVisibility(GONE);
            } else {
                noDataText.setVisibility(GONE);
                requestSuggestions(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private class SuggestionResultListener implements OnGetSuggestionResultListener {
        /**
         * Refills the shared suggestions list with only those entries that have a non-blank city,
         * a non-blank key and a point. Message 1 is sent when the raw result has entries; message
         * 0 is sent when it is null or empty.
         */
        @Override
        public void onGetSuggestionResult(SuggestionResult result) {
            suggestions.clear();
            if (result != null) {
                List<SuggestionInfo> infos = result.getAllSuggestions();
                if (infos != null && infos.size() > 0) {
                    for (SuggestionInfo info : infos) {
                        Log.i("CarSvc_AppointmentView", "key: " + info.key);
                        if (isBlank(info.city) || isBlank(info.key) || info.pt == null) {
                            continue;
                        }
                        suggestions.add(info);
                    }
                    suggestionHandler.sendEmptyMessage(1);
                } else {
                    suggestionHandler.sendEmptyMessage(0);
                }
            } else {
                suggestionHandler.sendEmptyMessage(0);
            }
        }
    }

    private class SuggestionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 shows the no-data text, message 1 shows and refreshes the list, and any
            // other code is ignored.
            switch (msg.what) {
                default:
                    return;
                case 0:
                    Log.i("CarSvc_AppointmentView", "none suggestion data");
                    resultList.setVisibility(GONE);
                    noDataText.setVisibility(VISIBLE);
                    return;
                case 1:
                    Log.i("CarSvc_AppointmentView", "suggestion data " + adapter.getCount());
                    noDataText.setVisibility(GONE);
                    resultList.setVisibility(VISIBLE);
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private class SuggestionItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            SuggestionInfo suggestion = suggestions.get(position);

            InputMethodManager im = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(
                    searchEdit.getWindowToken(),
                    0);

            resultList.setVisibility(View.GONE);

            // The trailing MySuggestionInfo entry acts as the "clear history" item
            if (position == suggestions.size() - 1
                    && suggestion instanceof MySuggestionInfo) {
                clearHistory();
                return;
            }
            // Moves the choice to the front of the history and persists it. Clearing the search
            // box fires the text watcher, which hides the list again.
            addToHistory(suggestion);
            saveHistory();
            searchEdit.setText("");
            Log.d("CarSvc_AppointmentView", "click info.key:" + suggestion.key);
            Log.d("CarSvc_AppointmentView", "click info.pt.longitude:" + suggestion.pt.longitude);
            Log.d("CarSvc_AppointmentView", "click info.pt.latitude:" + suggestion.pt.latitude);
            LatLng latLng = new LatLng(suggestion.pt.latitude, suggestion.pt.longitude);

            // fromHistory and selectedName are set before the geocode starts so its callback keeps
            // the suggestion key as the name.
            fromHistory = true;
            selectedName = suggestion.key;
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
            addressText.setText(R.string.query_message);
            nameText.setText(selectedName);
            showMarker(latLng, true);
        }
    }

    /**
     * The marker is created once, as draggable at z-index 9, and moved on later calls. Every
     * caller here passes true for moveCenter, so the map always animates to the point.
     */
    private void showMarker(LatLng latLng, boolean moveCenter) {
        if (marker == null) {
            MarkerOptions ooA = new MarkerOptions().position(latLng)
                    .icon(markerIcon).zIndex(9).draggable(true);
            if (null != baiduMap) {
                marker = (Marker) (baiduMap.addOverlay(ooA));
            }
        }
        marker.setPosition(latLng);

        if (moveCenter) {
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
            baiduMap.animateMapStatus(u);
        }
    }

    @Override
    public boolean createMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.track_menu, menu);
        return true;
    }

    /**
     * track_device opens the bond dialog. Home closes the suggestion list and keyboard only when
     * the list is visible. Returns false when it did not handle the item.
     */
    @Override
    public boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.track_device) {
            DeviceDialogs.showBondDialog(getContext(), 0, null);
            return true;
        } else if (item.getItemId() == android.R.id.home && resultList.getVisibility() == View.VISIBLE) {
            InputMethodManager im = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(
                    searchEdit.getWindowToken(),
                    0);
            resultList.setVisibility(GONE);
            return true;
        }
        return false;
    }

    /**
     * The callback receives the chosen name and coordinates when the send button is pressed.
     */
    public interface PointSelectListener {
        void onPointSelected(String name, double lat, double lng);
    }
}
