/*
 * Keeps a long-running Android service that holds the cloud WebSocket session for the signed-in
 * account and turns pushed messages into notifications. Login state changes arrive as
 * MSG_REFRESH_LOGIN_STATUS messages on a static handler, which opens or closes the socket. A
 * connected socket triggers MSG_START_LOGIN, which sends the user login, and ServiceListener
 * reacts to the server's reply by saving account data, retrying, or switching the server URL. The
 * same listener caches the device list and per-serial online states so that registerListener can
 * replay them to clients that attach later. A dropped connection is reopened after five seconds
 * unless the server logged this client out.
 */
package com.car.control.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.carassist.carcloud.R;

import car.ad.AdManager;

import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.NoOpDataListener;
import com.car.cloud.ServerResponse;
import com.car.cloud.WebSocketUtil;
import com.car.control.carlife.CarLifeMessageActivity;
import com.car.control.monitor.AlarmDetailActivity;
import com.car.control.util.SysProps;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud service for car alarm cloud access.
 */
public class CarCloudService extends Service {
    private final static String TAG = "CarSvc_CarCloudService";
    /**
     * Starts as the system property value or the built-in default. onCreate replaces it with any
     * URL saved in the "server" preferences, and a redirect reply changes it again; being static,
     * it outlives a single service instance.
     */
    private static String serverUrl = SysProps.get("sys.carcloud.server", "ws://ws8.cloudserver.example:8000");

    private static final int MSG_REFRESH_LOGIN_STATUS = 1;
    private static final int MSG_OPEN_WEBSOCKET = 2;
    private static final int MSG_START_LOGIN = 3;

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    /**
     * Static so that it outlives a single service instance; it reaches the service only through a
     * weak reference set in onCreate and cleared in onDestroy, so messages that arrive with no
     * live service are dropped.
     */
    private static final ServiceHandler handler = new ServiceHandler();

    private final ServiceListener listener = new ServiceListener();

    /**
     * Last login state applied by dispatchMessage; it starts false, so a signed-in refresh posted
     * from onCreate counts as a change and opens the socket.
     */
    private boolean loggedIn = false;

    /**
     * Set when the server logs this client out; while true, a disconnect does not schedule a
     * reopen. Each login state change and each successful connect clears it.
     */
    private boolean kicked = false;

    private ArrayList<DeviceInfo> deviceList = new ArrayList<>();
    /**
     * Online value per device serial number, filled from onDeviceOnline pushes and cleared when
     * the connection drops or on most non-success login replies, so registerListener does not
     * replay stale states.
     */
    private HashMap<String, Integer> deviceStatus = new HashMap<String, Integer>();

    /**
     * Lets in-process clients that bind through onBind call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public CarCloudService getService() {
            // Return this instance so clients can call public methods
            return CarCloudService.this;
        }
    }

    /**
     * Sends the login frame over an already open socket using the stored account; it is reached
     * only through MSG_START_LOGIN.
     */
    private void connectSocket() {
        CloudConfig.Account accountInfo = CloudConfig.getAccount();
        WebSocketUtil.getInstance().sendUserLogin(accountInfo.unionId, accountInfo.nickname,
                accountInfo.imageUrl, getAppVersion());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate" + this);
        // Binding before the first message is posted ensures the handler can reach this instance
        // when that message is delivered.
        handler.bindService(this);
        if (WebSocketUtil.getInstance() != null) {
            WebSocketUtil.getInstance().addListener(listener);
        }

        // Posting rather than acting directly sends the initial state through the same change
        // check as later setWeixinLogin calls.
        boolean loggedIn = CloudConfig.getAccount().isSignedIn();
        Message message = handler.obtainMessage(MSG_REFRESH_LOGIN_STATUS, loggedIn);
        handler.sendMessage(message);

        CloudStorage cs = CloudConfig.getCloud();
        if (cs != null) {
            deviceList = cs.getDevices();
        }

        // A URL stored by an earlier redirect reply takes precedence over the property or default.
        serverUrl = this.getSharedPreferences("server", MODE_PRIVATE).getString("url", serverUrl);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so the session
        // returns without a client restarting it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.unbindService(this);
        if (WebSocketUtil.getInstance() != null) {
            WebSocketUtil.getInstance().removeListener(listener);
        }
        WebSocketUtil.getInstance().requestClose();
    }

    private static final class ServiceHandler extends  Handler {
        private WeakReference<CarCloudService> serviceRef;

        void bindService(CarCloudService service) {
            serviceRef = new WeakReference<>(service);
        }

        void unbindService(CarCloudService service) {
            if (serviceRef != null) {
                CarCloudService svc = serviceRef.get();
                // Clears the reference only when it points to the service being destroyed or has
                // already been collected, so a newer instance bound in the meantime keeps
                // receiving messages.
                if (svc == null || svc == service) {
                    serviceRef = null;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (serviceRef != null) {
                CarCloudService service = serviceRef.get();
                if (service == null) {
                    return;
                }

                service.dispatchMessage(msg);
            }
        }
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_LOGIN_STATUS: {
                Log.d(TAG, "handleMessage: MSG_REFRESH_LOGIN_STATUS");
                boolean isLoginned = (Boolean) msg.obj;
                // Repeated reports of the same state are ignored, so calling setWeixinLogin(true)
                // twice opens the socket only once.
                if (loggedIn == isLoginned) {
                    return;
                }

                loggedIn = isLoginned;
                // A fresh login or logout drops the kicked flag, so the next disconnect follows
                // the normal reconnect rule.
                kicked = false;
                if (loggedIn) {
                    WebSocketUtil.getInstance().openWebSocket(serverUrl);
                } else {
                    WebSocketUtil.getInstance().requestClose();
                }
            }
            break;

            case MSG_OPEN_WEBSOCKET: {
                Log.i(TAG, "MSG_OPEN_WEBSOCKET");
                handler.removeMessages(MSG_OPEN_WEBSOCKET);
                // A logout between scheduling and delivery cancels the reopen here.
                if (loggedIn) {
                    WebSocketUtil.getInstance().openWebSocket(serverUrl);
                }
            }
            break;

            case MSG_START_LOGIN:
                // Drops other queued login requests, so several stacked triggers send the login
                // only once.
                handler.removeMessages(MSG_START_LOGIN);
                connectSocket();
                break;

            default:
                break;
        }
    }

    public void setWeixinLogin(boolean loggedIn) {
        Log.i(TAG, "setLoginWeixin = " + loggedIn);

        Message message = handler.obtainMessage(MSG_REFRESH_LOGIN_STATUS, loggedIn);
        handler.sendMessage(message);
    }

    public void unregisterListener(NoOpDataListener listener) {
        WebSocketUtil.getInstance().removeListener(listener);
    }

    /**
     * Replays the cached device list and every known online state to the new listener right after
     * adding it, so a late client still sees the current picture.
     */
    public void registerListener(NoOpDataListener listener) {
        WebSocketUtil.getInstance().addListener(listener);
        listener.onDeviceUpdate(deviceList);
        for (String serialNumber : deviceStatus.keySet()) {
            listener.onDeviceOnline(serialNumber, deviceStatus.get(serialNumber));
        }
    }

    final class ServiceListener extends NoOpDataListener {
        @Override
        public void onServerResponse(ServerResponse rsp) {
            // Any reply cancels pending login retries; the branches below schedule a new one where
            // needed.
            handler.removeMessages(MSG_START_LOGIN);
            if (rsp.ret == 0) {
                CloudConfig.Account accountInfo = CloudConfig.getAccount();
                // The account is saved and ads are refreshed only when the server assigns a
                // different id, which avoids a write on every reconnect.
                if (accountInfo.authorId != rsp.id) {
                    accountInfo.authorId = rsp.id;
                    Log.i(TAG, "Save authorid:" + rsp.id);
                    accountInfo.save();
                    AdManager.getInstance().refresh();
                }

                CloudStorage cs = CloudConfig.getCloud();
                if (cs != null) {
                    cs.setMisc("login_nickname", accountInfo.nickname);
                    cs.setMisc("login_headimgurl", accountInfo.imageUrl);
                }
            } else if (rsp.ret == 2) {
                deviceStatus.clear();
                CloudStorage cs = CloudConfig.getCloud();
                if (cs != null) {
                    cs.setMisc("login_nickname", "");
                    cs.setMisc("login_headimgurl", "");
                }
                // Even with a zero delay the retry goes through the handler queue, so it runs
                // after this callback returns.
                handler.sendEmptyMessageDelayed(MSG_START_LOGIN, 0);
            } else if (rsp.ret == 17) {
                deviceStatus.clear();
                // Waits the server-supplied retry time in milliseconds, or 60000 ms when it sends
                // 0; for example, retry 15000 delays the next login by 15 seconds.
                int delay = rsp.retry != 0 ? rsp.retry : 60000;
                handler.sendEmptyMessageDelayed(MSG_START_LOGIN, delay);
            } else if (rsp.ret == 302) {
                // An empty or missing redirect leaves the URL unchanged. A non-empty one is
                // persisted for later starts and used by the next openWebSocket; the current
                // socket is not touched here.
                if (rsp.redirect != null && rsp.redirect.length() > 0) {
                    CarCloudService.this.getSharedPreferences("server", MODE_PRIVATE).edit().
                            putString("url", rsp.redirect).apply();
                    serverUrl = rsp.redirect;
                }
            } else if (rsp.ret == 1) {
                // Clears online states without scheduling another login attempt, unlike the other
                // non-success branches.
                deviceStatus.clear();
            } else {
                deviceStatus.clear();
                handler.sendEmptyMessageDelayed(MSG_START_LOGIN, 0);
            }
        }

        @Override
        public void onConnectionState(int status) {
            Log.i(TAG, "onWebSocketStatus:status = " + status);
            handler.removeMessages(MSG_START_LOGIN);
            handler.removeMessages(MSG_OPEN_WEBSOCKET);
            // Status 1 leads straight to sending the login. Status 0 clears online states and
            // schedules a reopen after 5000 ms unless kicked. Any other value only cancels the
            // pending messages above.
            if (status == 1) {
                kicked = false;
                handler.sendEmptyMessage(MSG_START_LOGIN);
            } else if (status == 0) {
                deviceStatus.clear();
                if (!kicked) {
                    handler.sendEmptyMessageDelayed(MSG_OPEN_WEBSOCKET, 5000);
                }
            }
        }

        @Override
        public void onDeviceUpdate(ArrayList<DeviceInfo> deviceList) {
            Log.i(TAG, "onDeviceBondlist:deviceList = " + deviceList);
            CarCloudService.this.deviceList = deviceList;
        }

        @Override
        public void onDeviceOnline(String serialNumber, int online) {
            Log.i(TAG, "onDeviceStatus = " + serialNumber + ", onLine = " + online);
            deviceStatus.put(serialNumber, online);
        }

        @Override
        public void onMessage(CloudMessage mi) {
            Log.i(TAG, "onReceiveMsg: mi = " + mi);
            // Only "alarm" and "forum" messages produce notifications; other types are just
            // logged.
            if (mi.msgType.equals("alarm")) {
                showAlarmNotification(mi);
            } else if (mi.msgType.equals("forum")) {
                showForumNotification(mi);
            }
        }

        @Override
        public void onLogout() {
            Log.i(TAG, "onLogout for duplicated Login");
            // Together these block reconnects: a disconnect skips the reopen, and
            // MSG_OPEN_WEBSOCKET sees loggedIn as false. A later setWeixinLogin(true) counts as a
            // change and reopens the socket.
            kicked = true;
            loggedIn = false;
        }
    }

    /**
     * Returns the installed versionName, or an empty string when the lookup throws.
     */
    private String getAppVersion() {
        String appVersion = "";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appVersion;
    }

    /**
     * Treats the timestamp as seconds: 1700000000 becomes 1700000000000 ms before formatting in
     * the default time zone.
     */
    String formatTime(long timestamp) {
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date(timestamp * 1000L);
        return dataFormat.format(date);
    }

    private void showAlarmNotification(CloudMessage mi) {
        NotificationManager mNotificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        try {
            Intent intent = new Intent(this, AlarmDetailActivity.class);
            intent.putExtra("key_msg_id", mi.id);
            // Request code 0 with FLAG_UPDATE_CURRENT means all alarm notifications share one
            // PendingIntent, whose extra is replaced by the latest message id.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            JSONObject jObject = new JSONObject(mi.content);
            String title = "";
            // Only types 0, 1, 4 and 5 have their own title strings; any other type or a missing
            // alarmType falls back to the text field, which may be empty.
            if (jObject.has("alarmType")) {
                int alarmType = jObject.getInt("alarmType");
                if (alarmType == 0) {
                    title = getResources().getString(R.string.start_alarm);
                } else if (alarmType == 1) {
                    title = getResources().getString(R.string.shake_alarm);
                } else if (alarmType == 4) {
                    title = getResources().getString(R.string.image_alarm);
                } else if (alarmType == 5) {
                    title = getResources().getString(R.string.video_alarm);
                }
            }
            if (title.length() == 0) {
                title = jObject.optString("text");
            }
            // A missing time field yields 0, which formats as the start of the epoch.
            String message  = formatTime(jObject.optLong("time"));

            String channelId = "alarm";
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setTicker(title);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(message);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setAutoCancel(true);
            int defaults = Notification.DEFAULT_ALL;
            mBuilder.setDefaults(defaults);
            Notification notification = mBuilder.build();
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
            // The fixed id 100 makes each alarm replace the previous alarm notification.
            mNotificationManager.notify(100, notification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void showForumNotification(CloudMessage mi) {
        NotificationManager mNotificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        Intent intent = new Intent(this, CarLifeMessageActivity.class);
        intent.putExtra("key_msg_id", mi.id);
        // Using the post id as both the request code and the notification id gives each post its
        // own notification and tap target, while a repeat for the same post replaces the earlier
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)mi.postId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        String channelId = "forum";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setTicker(mi.msg);
        mBuilder.setContentTitle(mi.author);
        mBuilder.setContentText(mi.msg);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        int defaults = Notification.DEFAULT_ALL;
        mBuilder.setDefaults(defaults);
        Notification notification = mBuilder.build();
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(channel);
        mNotificationManager.notify((int)mi.postId, notification);
    }
}
