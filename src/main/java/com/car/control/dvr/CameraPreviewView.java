/*
 * Drives the preview tab's view. It inflates the camera layout and wires CameraView and
 * QuickTrackFragment together. It registers itself as CameraManager's preview view and as a
 * DeviceClient listener, so connection events and state reports, from the LAN or the cloud relay,
 * arrive in its methods. Each reported setting is formatted through a string resource and kept in
 * a map under that resource, so the settings text shows one line per kind of value, replaced on
 * each update. release undoes both registrations and stops the preview and the track.
 */
package com.car.control.dvr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.WebSocketUtil;
import com.car.control.DeviceClient;
import com.car.control.IPagerView;
import com.car.control.cloud.CloudConfig;
import com.car.control.util.NetworkListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The preview tab: the DVR on the LAN (connect state, live preview, mini map), its settings and state as the
 * cloud relay or the LAN report them, the DVRs found on the LAN and the users bonded to the DVR.
 */
public class CameraPreviewView extends IPagerView implements DeviceClient.Listener {
    /**
     * Counts the retries scheduled through retryBond; askBond resets it to 0 each time it prompts
     * for a new serial.
     */
    int bondRetryCount = 0;

    /**
     * A main-looper handler. The setters post their UI updates through it, so they may be called
     * from any thread, and retryBond schedules its delayed task on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CameraView cameraView;
    private final QuickTrackFragment quickTrack;
    private final TextView settingsText;
    private final ListView serverListView;
    /**
     * Backs the server adapter. updateServerList refills this same instance, so the adapter and
     * the click listener keep seeing it.
     */
    private final List<NetworkListener.ServerInfo> servers = new ArrayList<>();
    private final ServerListAdapter serverAdapter;
    private final UserListAdapter userAdapter;
    /**
     * Keyed by each setting's string resource, so a new report replaces that setting's line; the
     * TreeMap orders lines by resource id, not by arrival.
     */
    private final Map<Integer, String> settings = new TreeMap<>();
    /**
     * The serial last prompted for in askBond, so reconnecting to the same DVR does not prompt
     * again until another serial has been asked about.
     */
    private String bondAsked = "";

    public CameraPreviewView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.camera_preview, this);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        quickTrack = (QuickTrackFragment) findViewById(R.id.quick_track);
        settingsText = (TextView) findViewById(R.id.dvr_settings);
        // Links the camera view back to this tab and to the track fragment, and shows it
        // disconnected until CameraManager reports a connection.
        cameraView.setmCameraPreviewView(this);
        cameraView.setQuickTrackFragment(quickTrack);
        cameraView.showDisconnected();

        serverAdapter = new ServerListAdapter(servers, context);
        serverListView = (ListView) findViewById(R.id.server_list);
        serverListView.setAdapter(serverAdapter);
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows; the chosen DVR goes to
                // CameraManager and the list is hidden.
                CameraManager.getInstance().selectServer(servers.get(position));
                showServerList(false);
            }
        });
        userAdapter = new UserListAdapter(context, new ArrayList<BondUser>());
        ((ListView) findViewById(R.id.user_list)).setAdapter(userAdapter);

        // Registers with the static CameraManager slot and the DeviceClient listener list; release
        // must undo both, or events keep reaching this view after it is gone.
        CameraManager.setPreviewView(this);
        DeviceClient.getInstance().addListener(this);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_preview);
    }

    @Override
    public void onActivityCreate(Bundle params) {
        quickTrack.onCreate(params);
    }

    @Override
    public void onPageShow() {
        quickTrack.resumeTrack(true);
        String sn = CloudConfig.getCloudName();
        // getmCurrentPlay is 1 only when CameraManager is not online. In that case, with a cloud
        // name set, the DVR's settings and mobile settings are requested over the relay.
        if (getmCurrentPlay() == 1 && sn.length() > 0) {  // the cloud's device answers through the relay
            WebSocketUtil.getInstance().getSettings(sn, null);
            WebSocketUtil.getInstance().getMobileSettings(sn, null);
        }
        // On return from CameraFullscreenActivity, setLANFullMode has set this flag. The camera
        // view leaves its fullscreen state once, and the flag is cleared so later page shows skip
        // this step.
        if (cameraView.isStartedFullScreenActivity()) {
            cameraView.exitLanFullMode();
            cameraView.setmStartedFullScreenActivity(false);
        }
    }

    @Override
    public void onPageHide() {
        cameraView.stopPreview();
        quickTrack.pauseTrack();
    }

    @Override
    public void release() {
        DeviceClient.getInstance().removeListener(this);
        // Clears the static slot only if it still points here, so a newer preview view registered
        // meanwhile is not unset.
        if (CameraManager.getPreviewView() == this) CameraManager.setPreviewView(null);
        cameraView.stopPreview();
        quickTrack.stopTrack();
    }

    /** the fullscreen button: the preview goes on in {@link CameraFullscreenActivity} */
    public void setLANFullMode(boolean full) {
        // Only entering fullscreen is handled; false does nothing. The flag set here tells
        // onPageShow to exit fullscreen mode when the tab comes back.
        if (full) {
            cameraView.stopPreview();
            cameraView.setmStartedFullScreenActivity(true);
            getContext().startActivity(new Intent(getContext(), CameraFullscreenActivity.class));
        }
    }

    public void setHeadlessMode(boolean headless) {
        cameraView.setVisibility(headless ? GONE : VISIBLE);
    }

    void onConnecting(NetworkListener.ServerInfo info) {
        cameraView.showConnecting();
        serverAdapter.setSelectedSerial(info.serialNumber);
        serverAdapter.notifyDataSetChanged();
    }

    void onConnected(NetworkListener.ServerInfo info) {
        cameraView.showConnected();
        // A null info still shows connected but skips the bond prompt.
        if (info != null) {
            askBond(info.serialNumber);
        }
    }

    void onDisconnected() {
        cameraView.showDisconnected();
    }

    void updateServerList() {
        // Clears and refills rather than replacing, because the adapter and the click listener
        // hold this list.
        servers.clear();
        servers.addAll(CameraManager.getInstance().getSearchedDevices());
        serverAdapter.notifyDataSetChanged();
    }

    void showServerList(boolean show) {
        serverListView.setVisibility(show ? VISIBLE : GONE);
    }

    /** a signed-in user connected to a DVR that the account is not bonded to may ask its owner to share it */
    private void askBond(String serial) {
        CloudStorage cloud = CloudConfig.getCloud();
        // No prompt is shown without cloud storage, without a signed-in account, or for the serial
        // asked about last. A DVR already among the account's devices is skipped by the loop
        // below. Example: connecting to A prompts once, reconnecting to A does nothing, and going
        // to B and then back to A prompts for A again.
        if (cloud == null || !CloudConfig.getAccount().isSignedIn() || bondAsked.equals(serial)) {
            return;
        }
        for (DeviceInfo device : cloud.getDevices()) {
            if (serial.equals(device.serialNumber)) {
                return;
            }
        }
        // Recorded before the dialog shows, so cancelling also counts as asked. OK hands this view
        // and the serial to BondClickListener.
        bondAsked = serial;
        bondRetryCount = 0;
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dvr_bond_title)
                .setMessage(getContext().getString(R.string.dvr_bond_message, serial))
                .setPositiveButton(R.string.ok, new BondClickListener(this, serial))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    static void retryBond(CameraPreviewView view, String serial) {
        // Each call raises the count and posts a BondRetryTask for this serial one second later on
        // the main looper.
        view.bondRetryCount++;
        view.handler.postDelayed(new BondRetryTask(view, serial), 1000);
    }

    private void show(final int label, final Object... args) {
        // Formatting and the TextView update run on the main thread. Example: setAutoSleepTime(5)
        // stores the dvr_auto_sleep text formatted with 5 under that resource id, then shows all
        // stored lines joined by newlines.
        handler.post(new Runnable() {
            @Override
            public void run() {
                settings.put(label, getContext().getString(label, args));
                settingsText.setText(String.join("\n", settings.values()));
            }
        });
    }

    /** 1 while the tab shows the cloud's device (no DVR on the LAN): its live state comes from the relay */
    public int getmCurrentPlay() {
        return CameraManager.isOnline() ? 0 : 1;
    }

    public void setAutoSleepTime(int minutes) {
        show(R.string.dvr_auto_sleep, minutes);
    }

    public void setGsensorWakeup(int enable) {
        show(R.string.dvr_gsensor_wakeup, enable);
    }

    public void setGsensorSensity(int level) {
        show(R.string.dvr_gsensor_sensitivity, level);
    }

    public void setVolumeStatue(int type, int max, int volume) {
        show(R.string.dvr_volume, volume, max);
    }

    public void setGsensorLock(int enable) {
        show(R.string.dvr_gsensor_lock, enable);
    }

    public void setDvrSlowTime(int time) {
        show(R.string.dvr_slow_time, time);
    }

    public void setVoltage(int voltage, String steps) {
        show(R.string.dvr_voltage, voltage, steps);
    }

    public void setSoftApConfig(String ssid, String pwd) {
        show(R.string.dvr_softap, ssid, pwd);
    }

    public void setHUDConfig(int timeout) {
        show(R.string.dvr_hud, timeout);
    }

    public void setUserAgreementConfig(int agreement) {
        show(R.string.dvr_user_agreement, agreement);
    }

    public void setDvrSaveTime(int time) {
        show(R.string.dvr_save_time, time);
    }

    public void setDvrMode(String quality) {
        show(R.string.dvr_mode, quality);
    }

    public void setDvrGps(boolean watermark) {
        // Booleans reach the format string as their text, true or false.
        show(R.string.dvr_gps, String.valueOf(watermark));
    }

    public void setDvrMute(boolean mute) {
        show(R.string.dvr_mute, String.valueOf(mute));
    }

    public void setSdcardSize(long total, long left, long dvrdir) {
        show(R.string.dvr_sdcard, total, left, dvrdir);
    }

    public void setMobileStatus(boolean sim, boolean enable, boolean connected, int type, long usage) {
        show(R.string.dvr_mobile, String.valueOf(sim), String.valueOf(enable), String.valueOf(connected), type, usage);
    }

    public void setSatellites(int count) {
        show(R.string.dvr_satellites, count);
    }

    public void setRecordStatus(boolean recording, int cameras, int seconds) {
        // Besides the settings line, the camera view's record button follows the recording flag.
        show(R.string.dvr_record, String.valueOf(recording), cameras, seconds);
        cameraView.setRecordingButton(recording);
    }

    public void setUpdate(int percent, String version) {
        show(R.string.dvr_update, version, percent);
    }

    public void setUserList(final List<BondUser> users) {
        // Posted to the main thread; the adapter is given the list as passed in.
        handler.post(new Runnable() {
            @Override
            public void run() {
                userAdapter.setItems(users);
                userAdapter.notifyDataSetChanged();
            }
        });
    }

    // the same state from the DVR on the LAN
    @Override
    public void onRecordStatus(boolean isRecording, int mode, int recordingSeconds) {
        // The LAN report's mode fills the cameras slot of setRecordStatus.
        setRecordStatus(isRecording, mode, recordingSeconds);
    }

    @Override
    public void onSdCardState(boolean mounted) {
        cameraView.setDVRSDcardStatus(mounted);
    }

    @Override
    public void onStorageInfo(long total, long used, long free) {
        // Reaches setSdcardSize with free in its left slot and used in its dvrdir slot.
        setSdcardSize(total, free, used);
    }

    @Override
    public void onGpsInfo(boolean enable, int enableBySatellite, long satelliteSite, String satelliteInfo) {
        // Only the satellite count is shown, narrowed from long to int.
        setSatellites((int) satelliteSite);
    }

    @Override
    public void onUserList(String cloudName, int cloudId, ArrayList<BondUser> users) {
        // The list goes through setUserList, which posts the update; cloudName and cloudId are not
        // passed on.
        setUserList(users);
    }
}
