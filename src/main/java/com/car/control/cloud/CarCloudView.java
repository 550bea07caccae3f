/*
 * Runs the cloud tab: a header for the signed-in account, a count of bound devices that are
 * online, and entry buttons that each build a sub-page once, on first use, inside the shared
 * content frame. onCreate wires the buttons, starts and binds CarCloudService, and registers two
 * listeners, cloudEventListener with the service and notifyCallback with MessageManager; onDestroy
 * removes all three. Device-list and connection events are routed through uiHandler, which
 * rebuilds deviceItemList from bondedDeviceList and onlineStatusMap on the handler's thread.
 * refreshLoginState, onActivate and the handler use view fields set in onCreate, so onCreate has
 * to run first.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.car.cloud.ChatRecord;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.NoOpDataListener;
import com.car.cloud.WebSocketUtil;
import com.car.common.map.TrackView;
import com.car.control.AppConfig;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.CarControlApplication;
import com.car.control.IPagerView;
import com.car.control.IPagerViewParent;
import com.car.control.dvr.CameraManager;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.monitor.MonitorView;
import com.car.control.share.ForumClient;
import com.car.control.util.HttpClient;
import com.car.control.util.NetworkUtil;
import com.car.control.util.ScanTask;
import com.car.control.wxapi.WXLoginHepler;
import com.media.tool.GpsPoint;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as the WeChat login listener; onWXLoginSuccess is its one hook and only queues a
 * login-state refresh.
 */
public class CarCloudView extends IPagerViewParent implements WXLoginHepler.WXLoginListener {
    private static final String TAG = "CarSvc_CarCloudView";
    private ImageView monitorNotifyRedView;
    private ImageView chatNotifyRedView;
    /**
     * Despite its name, the handler answers this code by calling refreshLoginState, not by
     * touching the options menu.
     */
    private static final int MSG_INVALIDATE_OPTION_MENU = 1;
    /**
     * Appends a single DeviceInfo carried in msg.obj to the lists without recomputing the online
     * count.
     */
    private static final int MSG_DEVICE_RECEIVER_OK = 4;
    /**
     * Replaces the whole bonded list with the ArrayList in msg.obj and rebuilds every item and the
     * online count.
     */
    private static final int MSG_DEVICE_BONDLIST = 5;

    /**
     * A single instance, so the object passed to registerListener is the same one onDestroy
     * unregisters.
     */
    private final CloudEventListener cloudEventListener = new CloudEventListener();

    private DeviceView deviceView = null;
    private MonitorView monitorView = null;
    private SettingView settingView = null;
    private PickUpView pickUpView = null;
    private GoodsWebView goodsWebView = null;
    private DriverScoreView driverScoreView = null;
    private TrackView trackView = null;
    private NewReplayTrackView newReplayTrackView = null;
    private MessageView messageView = null;

    private CarCloudService cloudService;

    /**
     * Row models shown by DeviceView. The field is never reassigned; the handler only clears and
     * refills it, so the instance handed to DeviceView in the device click handler stays the one
     * being updated.
     */
    private List<CloudDeviceItem> deviceItemList = new ArrayList<>();
    /**
     * Serial number to the last online value reported by onDeviceOnline. It is cleared whenever
     * the connection state is anything other than 2, and a serial with no entry is treated as 0
     * when items are rebuilt.
     */
    private HashMap<String, Integer> onlineStatusMap = new HashMap<>();

    //用户设备列表
    private ArrayList<DeviceInfo> bondedDeviceList = new ArrayList<>();

    private View noLoginView;
    private View loginWeixinView;
    private View loggedInView;
    private ImageView headImageView;
    private TextView userNameView;
    private TextView loginStatusView;
    private TextView deviceCountView;
    private View logoutButton;

    private View delAccountView;

    private ProgressDialog progressDialog;

    private ScanTask scanTask;

    private AppointmentView appointmentView;

    /**
     * Each constructor only inflates the layout; the account, button and dialog fields stay null
     * until onCreate runs.
     */
    public CarCloudView(Context context) {
        super(context);
        initViews();
    }

    public CarCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CarCloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private View cloudRootView;

    /**
     * Inflates car_cloud_view with this view as the parent and caches the two red-dot images;
     * every other child view is looked up in onCreate.
     */
    private void initViews() {

        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        cloudRootView = layoutInflater.inflate(R.layout.car_cloud_view, this);

        monitorNotifyRedView = (ImageView)cloudRootView.findViewById(R.id.monitor_notify_red);
        chatNotifyRedView = (ImageView)cloudRootView.findViewById(R.id.chat_notify_red);

    }

    /**
     * Shows the monitor red dot when MessageManager holds at least one record under key 1; a
     * missing key or an empty list hides it. notifyCallback runs it on the handler's thread after
     * an alarm.
     */
    private void refreshMonitorNotify(){
        List<ChatRecord> monitorRecords = MessageManager.getInstance().getMessages().get(1);
        if(monitorRecords!=null && monitorRecords.size()>0){
            monitorNotifyRedView.setVisibility(View.VISIBLE);
        }else{
            monitorNotifyRedView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as refreshMonitorNotify, but for the chat red dot and records under key 2,
     * triggered by text notifications.
     */
    private void refreshChatNotify(){
        List<ChatRecord> chatRecords = MessageManager.getInstance().getMessages().get(2);
        if(chatRecords!=null && chatRecords.size()>0){
            chatNotifyRedView.setVisibility(View.VISIBLE);
        }else{
            chatNotifyRedView.setVisibility(View.GONE);
        }

    }

    /**
     * Brings the header in line with the account, tells the service the sign-in state, and decides
     * which of the pickup, appointment and data-card entries are visible. It is called from
     * onCreate, onActivate, onBackPressed, every logout path and MSG_INVALIDATE_OPTION_MENU. The
     * data-card check may end in an HTTP request whose answer is applied later.
     */
    final void refreshLoginState() {

        final CloudConfig.Account account = CloudConfig.getAccount();
        boolean isLogined = account.isSignedIn();
        if (isLogined) {
            if (cloudService != null) {
                cloudService.setWeixinLogin(isLogined);
            }
            noLoginView.setVisibility(View.GONE);
            loggedInView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            delAccountView.setVisibility(View.VISIBLE);

            // Only connection state 2 gets the online label; any other value shows the offline
            // label with the same nickname.
            int wsStatus = WebSocketUtil.getConnState();
            if (wsStatus == 2) {
                userNameView.setText(account.nickname);
                loginStatusView.setText(getContext().getString(R.string.login_online));
            } else {
                userNameView.setText(account.nickname);
                loginStatusView.setText(getContext().getString(R.string.login_offline));
            }
            // The default head image is set first, so it stays in place if the account image below
            // cannot be loaded.
            headImageView.setImageResource(R.drawable.head_img);

            if(messageView!=null){
                messageView.setUnionid(account.unionId);
            }
            String imageUrl = account.imageUrl;
            // Image URLs starting with "https:" go through Picasso, anything else goes through
            // Glide; both requests size to 200 by 200 and use head_img as placeholder and error
            // image.
            if(imageUrl.startsWith("https:")){
                Picasso.with(getContext())
                        .load(imageUrl)
                        .resize(200, 200)
                        .error(R.drawable.head_img)
                        .placeholder(R.drawable.head_img)
                        .into(headImageView);
            }else{
                DrawableRequestBuilder<String> mRequest = Glide.with(getContext()).load(imageUrl);
                mRequest.placeholder(R.drawable.head_img);
                mRequest.error(R.drawable.head_img);
                mRequest.override(200, 200);
                mRequest.into(headImageView);
            }

        } else {
            // Signed-out branch: the service is told false and an already built MessageView gets
            // an empty union id.
            if (cloudService != null) {
                cloudService.setWeixinLogin(isLogined);
            }
            if(messageView!=null){
                messageView.setUnionid("");
            }
            noLoginView.setVisibility(View.VISIBLE);
            loggedInView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
            delAccountView.setVisibility(View.GONE);
        }
        // Either paid flag hides pickup, appointment and the data-card entry, and also skips the
        // network lookup below.
        boolean paySuc = CloudConfig.getAccount().hasFeature() || CloudConfig.getAccount().isMapTrackEnabled();

        //是否为无头设备
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        DeviceInfo deviceInfo = null;

        CloudStorage cloudStorage = CloudConfig.getCloud();
        if (cloudStorage != null) {
            deviceInfo = cloudStorage.getCurrentDevice();
        }
        // With a current device, the headless flag is taken from bit 2 of flag and saved as
        // last_is_headless; without one, the saved value is reused, defaulting to false. For
        // example flag 3 gives 3 & 2 = 2, which is headless, while flag 1 gives 0, which is not.
        boolean currentIsHeadless = false;
        if (deviceInfo != null) {
            currentIsHeadless = (deviceInfo.flag & 2) > 0;
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putBoolean("last_is_headless", currentIsHeadless);
            ed.commit();
        } else {
            currentIsHeadless = sharedPreferences.getBoolean("last_is_headless", false);
        }

        // The newtab key is written the first time a headless device is seen, so headless preview
        // mode is set on that pass only; if no preview view exists then, later calls do not retry
        // because the key is already present.
        if (currentIsHeadless) {
            SharedPreferences settings = getContext().getSharedPreferences("newsetting", 0);
            if (!settings.contains("newtab")) {
                settings.edit().putBoolean("newtab", true).commit();
                CameraPreviewView cpv = CameraManager.getPreviewView();
                if(cpv!=null){
                    cpv.setHeadlessMode(true);
                }
            }
        }

        // Shown only when both conditions are false: paySuc false and headless false gives
        // VISIBLE, and either one true gives GONE.
        findViewById(R.id.pickup).setVisibility(!paySuc && !currentIsHeadless ? View.VISIBLE : View.GONE);
        findViewById(R.id.navi_appointment).setVisibility(!paySuc && !currentIsHeadless ? View.VISIBLE : View.GONE);

        // The data-card entry first uses the cached answer of the last lookup; the code below may
        // change it.
        boolean isOurSimCard = sharedPreferences.getBoolean("last_is_our_sim_card", false);
        findViewById(R.id.datacard_manager).setVisibility(isOurSimCard && !paySuc ? View.VISIBLE : View.GONE);

        //联网查询设备是否使用自有流量卡
        if (!paySuc && cloudStorage != null) {
            ArrayList<DeviceInfo> deviceInfoList = cloudStorage.getDevices();
            if (deviceInfoList == null || deviceInfoList.size() == 0) {
                return;
            }
            // Builds a comma-separated serial list, e.g. serials AB and CD give "...sn=AB,CD,"
            // before the trailing comma is cut. If any device already has a stored recharge
            // address, the entry is shown and the method returns without a request.
            String prefix = "https://api.dashcloud.example/datacard/oursimcard?sn=";
            for (DeviceInfo deviceInfo2 : deviceInfoList) {
                prefix += deviceInfo2.serialNumber + ",";
                String address = sharedPreferences.getString("recharge_addr_" + deviceInfo2.serialNumber, "");
                if (!address.isEmpty()) {
                    findViewById(R.id.datacard_manager).setVisibility(View.VISIBLE);
                    return;
                }
            }
            // Removes the trailing comma; the list is non-empty here, so at least one comma was
            // added.
            String url = prefix.substring(0, prefix.length() - 1);
            Log.i(TAG, "url = " + url);
            // The response is handed to uiHandler before views or preferences are touched. ret 0
            // shows the entry and caches true. Any other ret, including the default -1 when the
            // key is absent, hides it and caches false. A body that does not parse is only logged
            // and leaves both unchanged.
            HttpClient.getInstance().get(url, new HttpClient.HttpCallback() {
                @Override
                public void onHttpResponse(final String result) {
                    Log.i(TAG, "result = " + result);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int ret = jsonObject.optInt("ret", -1);
                                if (ret == 0) {
                                    findViewById(R.id.datacard_manager).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.datacard_manager).setVisibility(View.GONE);
                                }
                                SharedPreferences.Editor ed = sharedPreferences.edit();
                                ed.putBoolean("last_is_our_sim_card", ret == 0);
                                ed.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Receives service events. Only the overrides below react; everything else keeps the no-op
     * behaviour of NoOpDataListener.
     */
    private final class CloudEventListener extends NoOpDataListener {
        @Override
        public void onMessage(CloudMessage msg) {
            Log.i(TAG, "onReceiveMsg: mi = " + msg);
            // Only "text" messages are passed on, and only once MessageView has been built; before
            // that, text messages are just logged here.
            if(msg.msgType.equals("text")&&messageView!=null){
                messageView.onNewMessage(msg);
            }
        }

        @Override
        public void onConnectionState(int code) {
            // The code argument is only logged; refreshCloudStatus re-reads the state from
            // WebSocketUtil.
            Log.i(TAG, "onWebSocketStatus:status = " + code);
            refreshCloudStatus();
        }

        @Override
        public void onDeviceUpdate(final ArrayList<DeviceInfo> list) {
            Log.i(TAG, "onDeviceBondlist,list = " + list);
            uiHandler.removeMessages(MSG_DEVICE_BONDLIST);
            Message msg = uiHandler.obtainMessage(MSG_DEVICE_BONDLIST, list);
            uiHandler.sendMessage(msg);

            if (NetworkUtil.isNetworkConnected(getContext()) &&
                    WebSocketUtil.getConnState() == 2 &&
                    list.size() == 0 && UserRegisterActivity.registrationDone) {
                checkBindDevice();
            }
        }

        @Override
        public void onDeviceOnline(final String serialNumber, final int onLine) {
            Log.i(TAG, "serialNum = " + serialNumber + ", onLine = " + onLine);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onlineStatusMap.put(serialNumber, onLine);
                    int onlineCount = 0;
                    for (CloudDeviceItem item : deviceItemList) {
                        if (item.getDeviceId().equals(serialNumber)) {
                            item.setStatus(onLine);
                        }
                        if (item.getStatus() == 1) {
                            onlineCount++;
                        }
                    }
                    if (deviceView != null) {
                        deviceView.refreshAdapter();
                    }
                    deviceCountView.setText(String.format(getContext().getString(R.string.setting_cloud_number_online), onlineCount));
                }
            });
        }

        @Override
        public void onCurrentGps(String serialNum, GpsPoint mp) {
            if (trackView != null) {
                trackView.setCurrentGPSPos(serialNum, mp);
            }
        }

        @Override
        public void onLogout() {
            Log.i(TAG,"onLogout for duplicated Login");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.quit_title);
            builder.setMessage(R.string.msg_cloud_duplicate_login);
            builder.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 清除本地的账号信息
                    CloudStorage cs = CloudConfig.getCloud();
                    if (cs != null) {
                        cs.setMisc("login_nickname", "");
                        cs.setMisc("login_headimgurl", "");
                    }
                    CloudConfig.getAccount().logout();
                    refreshLoginState();
                    //跳转到登录页面
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    intent.putExtra("auto_login", true);
                    getContext().startActivity(intent);
                }
            });
            builder.setNeutralButton(R.string.logout, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 清除本地的账号信息
                    CloudStorage cs = CloudConfig.getCloud();
                    if (cs != null) {
                        cs.setMisc("login_nickname", "");
                        cs.setMisc("login_headimgurl", "");
                    }
                    CloudConfig.getAccount().logout();
                    refreshLoginState();
                    //跳转到登录页面
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    getContext().startActivity(intent);
                }
            });
            builder.create().show();
        }
    }

    //更新云平台登录状态
    private void refreshCloudStatus(){
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String name = CloudConfig.getAccount().nickname;
                int wsStatus = WebSocketUtil.getConnState();
                if (wsStatus == 2) {
                    userNameView.setText(name);
                    loginStatusView.setText(getContext().getString(R.string.login_online));
                } else {
                    userNameView.setText(name);
                    loginStatusView.setText(getContext().getString(R.string.login_offline));
                    onlineStatusMap.clear();
                    uiHandler.removeMessages(MSG_DEVICE_BONDLIST);
                    Message msg = uiHandler.obtainMessage(MSG_DEVICE_BONDLIST, bondedDeviceList);
                    uiHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Opens BondActivity when cloud storage reports no devices; without cloud storage it does
     * nothing.
     */
    private void checkBindDevice() {
        CloudStorage cs = CloudConfig.getCloud();
        if (cs == null) {
            return;
        }
        List<DeviceInfo> deviceList = cs.getDevices();
        Log.d(TAG, "showBindDevice: deviceList.size()=" + deviceList.size());
        if (deviceList.size() == 0) {
            //跳转到绑定页面
            Intent intent = new Intent(getContext(), BondActivity.class);
            getContext().startActivity(intent);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEVICE_RECEIVER_OK: {
                    DeviceInfo device = (DeviceInfo) msg.obj;
                    // Display name comes from the default preferences keyed by serial number; an
                    // empty stored value keeps the item's default name.
                    bondedDeviceList.add(device);

                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
                    CloudDeviceItem item = new CloudDeviceItem(null, device.serialNumber);
                    String alias = preference.getString(device.serialNumber, "");
                    if (!alias.equals("")) {
                        item.setName(alias);
                    }
                    deviceItemList.add(item);
                    if (deviceView != null) {
                        deviceView.reloadDevices();
                    }
                }
                break;
                case MSG_DEVICE_BONDLIST: {
                    // A null list leaves the items cleared and returns before DeviceView or the
                    // count is updated. Otherwise each item gets its alias from preferences, its
                    // IMEI via setAlias, and its status from onlineStatusMap, defaulting to 0.
                    // Example: two devices with map entries 1 and none give statuses 1 and 0 and
                    // an online count of 1.
                    bondedDeviceList = (ArrayList<DeviceInfo>) msg.obj;
                    deviceItemList.clear();
                    if (bondedDeviceList == null) {
                        return;
                    }
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
                    int onlineCount = 0;
                    for (DeviceInfo device : bondedDeviceList) {
                        CloudDeviceItem item = new CloudDeviceItem(null, device.serialNumber);
                        String alias = preference.getString(device.serialNumber, "");
                        if (!alias.equals("")) {
                            item.setName(alias);
                        }
                        Integer status = onlineStatusMap.get(device.serialNumber);
                        int state = 0;
                        if (status != null) {
                            state = status;
                        }
                        if (state == 1) {
                            onlineCount++;
                        }
                        item.setStatus(state);
                        item.setAlias(device.imei);
                        deviceItemList.add(item);
                    }
                    if (deviceView != null) {
                        deviceView.reloadDevices();
                    }
                    deviceCountView.setText(String.format(getContext().getString(R.string.setting_cloud_number_online), onlineCount));
                }
                break;
                case MSG_INVALIDATE_OPTION_MENU: {
                    Log.i(TAG, "MSG_REFRESH_LOGIN_STATUS");
                    refreshLoginState();
                }
                break;
            }
        }
    };

    /**
     * On connect: keeps the service, registers the event listener, pushes the sign-in state and
     * refreshes the header. On disconnect only the reference is dropped.
     */
    private ServiceConnection cloudServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected: ");
            cloudService = ((CarCloudService.LocalBinder) service).getService();
            if (cloudService != null) {
                cloudService.registerListener(cloudEventListener);
            }
            boolean isLogined = CloudConfig.getAccount().isSignedIn();
            cloudService.setWeixinLogin(isLogined);

            refreshCloudStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cloudService = null;
        }
    };

    /**
     * Each callback posts its work to uiHandler. Alarms refresh the monitor dot, texts refresh the
     * chat dot, and system messages invalidate the menu so onCreateOptionsMenu re-checks the
     * badge; this needs the context to be an Activity.
     */
    private MessageManager.MessageListener notifyCallback = new MessageManager.MessageListener() {
        @Override
        public void onAlarm() {
            super.onAlarm();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshMonitorNotify();
                }
            });
        }
        @Override
        public void onText() {
            super.onText();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshChatNotify();
                }
            });
        }

        @Override
        public void onSystem() {
            super.onSystem();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((Activity)getContext()).invalidateOptionsMenu();
                }
            });
        }
    };

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_cloud);
    }

    @Override
    public void onActivate() {
        Log.i(TAG, "onActivate()");
        super.onActivate();
        refreshLoginState();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sp.getBoolean("key_cloud_cling", true)) {
            CarControlActivity cca = (CarControlActivity)getContext();
            cca.showCling(R.id.cloud_cling, null, false, 0);
        }
        progressDialog.dismiss();

        if (goodsWebView != null) {
            goodsWebView.refresh();
        }
    }

    @Override
    public void onDestroy() {
        if(cloudService!=null){
            cloudService.unregisterListener(cloudEventListener);
        }
        getContext().unbindService(cloudServiceConnection);
        MessageManager.getInstance().removeListener(notifyCallback);
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed");
        refreshLoginState();
        if (scanTask != null) {
            scanTask.reset();
        }

        IPagerView curPagerView = super.getCurPagerView();
        if (curPagerView != null) {
            if (curPagerView.onBackPressed()) {
                //当前Pager已处理返回事件
            } else {
                curPagerView.setVisibility(INVISIBLE);
                super.setCurPagerView(null);
                super.setTitle(R.string.tab_cloud);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.i(TAG, "onActivityPause()");
        if (goodsWebView != null) {
            goodsWebView.reset();
        }
    }

    /**
     * Clears the current pager and restores the tab title; the page's own visibility is left as it
     * is.
     */
    public void onPickUpCancel() {
        super.setCurPagerView(null);
        super.setTitle(R.string.tab_cloud);
    }

    /**
     * The menu is invalidated so onCreateOptionsMenu runs again and the parent can give the new
     * current page its own menu.
     */
    private void showPagerView(IPagerView view) {
        super.setCurPagerView(view);
        view.setVisibility(VISIBLE);
        BaseActivity.invalidateOptionsMenu(this);
    }

    /**
     * Pages are added hidden and full-size to content_page in the root view. The white clickable
     * background keeps touches from reaching the views beneath. Each page is registered and its
     * onCreate called with a null bundle. Callers guard with null checks so each page is added
     * once.
     */
    private void addPagerView(BaseCloudView view) {
        view.setBackgroundResource(R.color.white);
        view.setClickable(true);
        view.setVisibility(GONE);
        FrameLayout flyout = (FrameLayout) getRootView().findViewById(R.id.content_page);
        flyout.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.registerPagerView(view);
        view.onCreate((Bundle) null);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        if (super.onCreateOptionsMenu(inflater, menu)) {
            return true;
        }

        //右上角菜单消息通知
        inflater.inflate(R.menu.car_cloud, menu);
        List<ChatRecord> sysRecords = MessageManager.getInstance().getMessages().get(4);
        if(sysRecords!=null && sysRecords.size()>0){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceDialogs.showUnreadBadge(getContext(), R.id.car_cloud_notification);
                }
            });

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.car_cloud_notification) {
            Intent intent = new Intent(getContext(), SystemMessageActivity.class);
            getContext().startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Closes any open page, then opens the data-card entry by clicking it, which goes either to a
     * stored recharge address or to the goods web view. The tab title is not reset here.
     */
    public void showHomePage() {
        IPagerView curPagerView = super.getCurPagerView();
        if (curPagerView != null) {
            curPagerView.onBackPressed();
            curPagerView.setVisibility(INVISIBLE);
            super.setCurPagerView(null);
        }
        findViewById(R.id.datacard_manager).performClick();
    }

    @Override
    public void onCreate(View root) {
        // Registers this view as the login listener; the helper object itself is not kept.
        new WXLoginHepler(getContext(), this);

        noLoginView = findViewById(R.id.no_login);
        loginWeixinView = findViewById(R.id.login_weixi);
        // Tapping the WeChat login entry runs the full logout handler, which opens LoginActivity.
        loginWeixinView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutButton.performClick();
            }
        });
        loggedInView = findViewById(R.id.logined);
        headImageView = (ImageView) findViewById(R.id.head_img);
        userNameView = (TextView) findViewById(R.id.user_name);
        loginStatusView = (TextView) findViewById(R.id.login_status);
        if (AppConfig.isMonitorHidden()) {
            findViewById(R.id.monitor).setVisibility(View.GONE);
        }
        deviceCountView = (TextView) findViewById(R.id.device_count);

        //设备按钮点击事件
        findViewById(R.id.device).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.device_fragment);
                // Built on first tap and given the shared item list; later taps only show it
                // again.
                if (deviceView == null) {
                    deviceView = new DeviceView(getContext());
                    addPagerView(deviceView);
                    deviceView.setDeviceItemList(deviceItemList);
                }
                showPagerView(deviceView);
            }
        });

        //车辆监控点击事件
        findViewById(R.id.monitor).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.monitor_fragment);
                if (monitorView == null) {
                    monitorView = new MonitorView(getContext());
                    addPagerView(monitorView);
                }
                showPagerView(monitorView);
            }
        });

        //实时轨迹点击事件
        findViewById(R.id.track).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.track_fragment);
                // NetworkUtil decides between the two track pages on each tap; each is built at
                // most once. setClickable(false) after addPagerView overrides the clickable
                // setting applied there.
                if (NetworkUtil.isNewTrackSupported(getContext())) {
                    if (newReplayTrackView == null) {
                        newReplayTrackView = new NewReplayTrackView(getContext());
                        addPagerView(newReplayTrackView);
                        newReplayTrackView.setClickable(false);
                    }
                    showPagerView(newReplayTrackView);
                } else {
                    if (trackView == null) {
                        trackView = new TrackView(getContext());
                        addPagerView(trackView);
                        trackView.setClickable(false);
                    }
                    showPagerView(trackView);
                }
            }
        });

        //接送点击事件
        findViewById(R.id.pickup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without cloud storage the tap does nothing. The page opens only for a known
                // current device whose flag bit 2 is clear; otherwise a not-supported toast
                // appears.
                CloudStorage cloudStorage = CloudConfig.getCloud();
                if (cloudStorage == null) {
                    return;
                }
                DeviceInfo deviceInfo = cloudStorage.getCurrentDevice();
                if (deviceInfo != null && (deviceInfo.flag & 2) == 0) {
                    BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.pickup_fragment);
                    if (pickUpView == null) {
                        pickUpView = new PickUpView(getContext());
                        addPagerView(pickUpView);
                        pickUpView.setCarCloudView(CarCloudView.this);
                    }
                    showPagerView(pickUpView);
                } else {
                    Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //驾驶分析点击事件
        findViewById(R.id.drive_score).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.driver_score_fragment);
                if (driverScoreView == null) {
                    driverScoreView = new DriverScoreView(getContext());
                    addPagerView(driverScoreView);
                }
                showPagerView(driverScoreView);
            }
        });

        //流量充值点击事件
        findViewById(R.id.datacard_manager).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo cloudInfo = CloudConfig.getCloudInfo();
                // A stored recharge address for the cloud device's serial is opened directly
                // through DataCardManager and skips the web page; otherwise the goods web view is
                // built once and shown.
                if ((cloudInfo != null) && (DataCardManager.getInstance() != null)) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                    final String address = sharedPreferences.getString("recharge_addr_" + cloudInfo.serialNumber, "");
                    if (!address.isEmpty()) {
                        DataCardManager.getInstance().jumpToAddress(address, null);
                        return;
                    }
                }
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.datacard_fragment);
                if (goodsWebView == null) {
                    goodsWebView = new GoodsWebView(getContext());
                    addPagerView(goodsWebView);
                }
                showPagerView(goodsWebView);
            }
        });

        //设置按钮点击事件
        findViewById(R.id.navi).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.setting_fragment);
                if (settingView == null) {
                    settingView = new SettingView(getContext());
                    addPagerView(settingView);
                }
                showPagerView(settingView);
            }
        });

        //消息通知点击事件
        findViewById(R.id.message).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.message_fragment);
                if (messageView == null) {
                    messageView = new MessageView(getContext());
                    addPagerView(messageView);
                    messageView.setUnionid(CloudConfig.getAccount().unionId);
                }
                showPagerView(messageView);
            }
        });

        //行程预约点击事件
        findViewById(R.id.navi_appointment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same device rule as the pickup entry: a known current device with flag bit 2
                // clear, otherwise a toast.
                CloudStorage cloudStorage = CloudConfig.getCloud();
                if (cloudStorage == null) {
                    return;
                }
                DeviceInfo deviceInfo = cloudStorage.getCurrentDevice();
                if (deviceInfo != null && (deviceInfo.flag & 2) == 0) {
                    BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.appointment_fragment);
                    if (appointmentView == null) {
                        appointmentView = new AppointmentView(getContext());
                        addPagerView(appointmentView);
                        appointmentView.setClickable(false);
                    }
                    showPagerView(appointmentView);
                } else {
                    Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
                }
            }
        });

        logoutButton = findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清除本地的账号信息
                CloudStorage cs = CloudConfig.getCloud();
                // Logout clears the stored nickname and head-image URL and the account, then
                // refreshes the header before LoginActivity starts.
                if (cs != null) {
                    cs.setMisc("login_nickname", "");
                    cs.setMisc("login_headimgurl", "");
                }
                CloudConfig.getAccount().logout();
                refreshLoginState();
                Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(loginIntent);
                //注销登录时，结束CarcontrolActivity，显示登录Activity
                Intent intentFinish = new Intent();
                intentFinish.setAction("action_finish_carcontrol");
                getContext().sendBroadcast(intentFinish);
            }
        });

        //注销账号
        delAccountView = findViewById(R.id.tvDelAccount);
        delAccountView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.del_account);
                builder.setMessage(R.string.unregister_message);
                builder.setNegativeButton(R.string.cancel, null);
                // On OK the forum account is deleted first, asynchronously, by union id. Only when
                // its listener fires is the cloud account deleted through WebSocketUtil, with a
                // callback tied to this view; the forum result value is not checked.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ForumClient client = new ForumClient();

                        client.setAuthorDelListener(result -> {
                            WebSocketUtil.getInstance().deleteAccount(new DeleteAccountCallback(CarCloudView.this));
                        });

                        client.deleteAccountAsync(CloudConfig.getAccount().unionId, 0);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        //初始化状态
        refreshLoginState();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.msg_cloud_open_wechat));
        // Bind to CloudService
        Intent intent = new Intent(getContext(), CarCloudService.class);
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy.
        getContext().startService(intent);
        getContext().bindService(intent, cloudServiceConnection, Context.BIND_AUTO_CREATE);
        MessageManager.getInstance().addListener(notifyCallback);

        CloudStorage cs = CloudConfig.getCloud();
        // Seeds the device list from storage. Statuses come from onlineStatusMap, and any device
        // without an entry starts as offline.
        if (cs != null) {
            ArrayList<DeviceInfo> deviceInfoList = cs.getDevices();
            uiHandler.removeMessages(MSG_DEVICE_BONDLIST);
            Message msg = uiHandler.obtainMessage(MSG_DEVICE_BONDLIST, deviceInfoList);
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Bundle bundle = data.getExtras();
                    String result = "";
                    if (bundle != null) {
                        result = bundle.getString("result");
                        Log.d(TAG, "onActivityResult: result=" + result);
                        if (result == null) {
                            result = "";
                        }
                    }
                    if (result.startsWith("http")) {
                        if (result.contains("online=") && result.substring(result.indexOf("online=") + 7).equals("0")) {
                            Log.w(TAG, "please check your device network !!!");
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.device_offline_title);
                            builder.setMessage(R.string.device_offline);
                            builder.setPositiveButton(R.string.ok, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else if (result.indexOf("?sn=") != -1 && result.indexOf("&online") != -1) {
                            result = result.substring(result.indexOf("?sn=") + 4, result.indexOf("&"));
                            if (deviceView != null) {
                                deviceView.setScanResult(result);
                            }
                        } else if (result.indexOf("?sn=") != -1 && result.indexOf("&online") == -1) {
                            result = result.substring(result.indexOf("?sn=") + 4);
                            if (deviceView != null) {
                                deviceView.setScanResult(result);
                            }
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_nodevice), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        if (deviceView != null) {
                            deviceView.setScanResult(result);
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    break;
            }
        }
    }

    @Override
    public void onWXLoginSuccess() {
        Log.d(TAG, "onWXLoginSuccess: ");
        uiHandler.removeMessages(MSG_INVALIDATE_OPTION_MENU);
        uiHandler.sendEmptyMessage(MSG_INVALIDATE_OPTION_MENU);
    }

}
