/*
 * Joins one Wi-Fi network at a time and reports the result through a callback, either as connected
 * or as timed out. connect replaces any saved network with the same quoted SSID, adds the given
 * configuration, turns off the hotspot and enables the new network. It then registers a
 * network-state receiver and arms a 30-second timeout message. When the target SSID reaches
 * CONNECTED, the receiver posts a completion message and cancels the timeout. The handler calls
 * the callback and then reset, which unregisters the receiver and clears the target and callback.
 * A new connect replaces the callback and target and restarts the timer, so only the latest
 * attempt is tracked.
 */
package com.car.control.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Wi-Fi连接管理类,处理连接Wi-Fi相关事宜
 * <b>wifiManager</b>、<b>wifiStateReceiver</b>等连接Wi-Fi的相关实例、状态对象进行统一管理
 *
 */
public final class ScanTask {
	/**
	 * Created on first getInstance and never cleared, so every caller shares one target, callback,
	 * handler and receiver.
	 */
	private static ScanTask instance;

	/** 准备连接的Wi-Fi名称 */
	private String targetSsid = "";
	/**
	 * The same application context is used to register the receiver in connect and to unregister
	 * it in reset, whichever Context was passed to getInstance.
	 */
	private final Context appContext;
	private final WifiManager wifiManager;
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds the
	 * singleton, so callbacks run on that thread.
	 */
	private final Handler handler = new WifiTimeoutHandler(this);

	private WifiConnectCallback callback;
	/**
	 * Keeps connect from registering twice and lets reset unregister only when registered, since
	 * unregistering an unknown receiver throws IllegalArgumentException.
	 */
	private boolean receiverRegistered;

	/**
	 * 连接Wi-Fi广播
	 * 连接状态改变以及连接成功后删除超时Message
	 */
	private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction.equals("android.net.wifi.STATE_CHANGE")) {
				NetworkInfo intentNetInfo = intent
						.getParcelableExtra("networkInfo");
				WifiInfo intentWifiInfo = intent
						.getParcelableExtra("wifiInfo");

				if ((intentNetInfo == null) || (intentWifiInfo == null)) {
					return;
				}
				NetworkInfo.State state = intentNetInfo.getState();

				Log.v("Car_WifiAdmin", "NetWork Sate Change:" + state
						+ ",ssid:" + intentWifiInfo.getSSID());
				String ssid = intentWifiInfo.getSSID();
				// targetSsid holds the quoted form from the configuration, and the platform
				// reports getSSID in quotes too, so a plain equals matches. After reset targetSsid
				// is empty, so no broadcast matches.
				if (!targetSsid.equals(ssid))
					return;

				if (state == NetworkInfo.State.CONNECTED) {
					// Cancelling the pending timeout keeps onTimeout from firing after a success.
					handler.sendEmptyMessage(WifiTimeoutHandler.MSG_CONNECT_COMPLETED);
					handler.removeMessages(WifiTimeoutHandler.MSG_CONNECT_TIMEOUT);
				}
			}
		}
	};

	private ScanTask(Context context) {
		appContext = context.getApplicationContext();
		wifiManager = (WifiManager) context.getSystemService("wifi");
	}

	/**
	 * Lazy creation is not synchronized; later calls get the first instance and their context is
	 * ignored.
	 */
	public static ScanTask getInstance(Context context) {
		if (instance != null)
			return instance;
		return instance = new ScanTask(context);
	}

	/**
	 * build SSID,PASSWD,ENCRYPOTION
	 * 根据加密方式配置信息
	 */
	public static WifiConfiguration buildConfiguration(String wifiSSID,
			String WiFiPassword, int mWifiConfigStoreEncryption) {
		/*
		 * mWifiConfigStoreEncryption =17: 无密码 ; 
		 * mWifiConfigStoreEncryption =18: WEP ; mWifiConfigStoreEncryption=19:WPA;
		 */
		Log.v("Car_WifiAdmin", "SSID = " + wifiSSID
				+ " Type = " + mWifiConfigStoreEncryption);
		// An encryption code other than 17, 18 or 19 yields a configuration with only the quoted
		// SSID and empty bit sets.
		WifiConfiguration wifiCong = new WifiConfiguration();
		wifiCong.allowedAuthAlgorithms.clear();
		wifiCong.allowedGroupCiphers.clear();
		wifiCong.allowedKeyManagement.clear();
		wifiCong.allowedPairwiseCiphers.clear();
		wifiCong.allowedProtocols.clear();
		// Quoting the SSID is required by the platform, and connect relies on the same quoted form
		// to find existing entries and to match broadcasts.
		wifiCong.SSID = ("\"" + wifiSSID + "\"");
		if (mWifiConfigStoreEncryption == 17) {
			wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (mWifiConfigStoreEncryption == 18) {
			wifiCong.hiddenSSID = true;
			// The quoted key is the first WEP key, and wepTxKeyIndex 0 selects it for sending.
			wifiCong.wepKeys[0] = "\"" + WiFiPassword + "\"";
			wifiCong.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiCong.wepTxKeyIndex = 0;
		} else if (mWifiConfigStoreEncryption == 19) {
			// A quoted preSharedKey is read as an ASCII passphrase rather than a hex key.
			wifiCong.preSharedKey = ("\"" + WiFiPassword + "\"");
			wifiCong.hiddenSSID = true;
			wifiCong.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiCong.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiCong.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiCong.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiCong.status = WifiConfiguration.Status.ENABLED;
		}
		return wifiCong;
	}

	/**
	 * 连接Wi-Fi并设置超时时间
	 * 超时释放资源
	 * 连接状态改变释放资源
	 */
	public void connect(WifiConfiguration config, WifiConnectCallback callback) {
		this.callback = callback;

		// Removing the saved network with the same SSID first means the new configuration's
		// credentials are the ones used.
		WifiConfiguration target = findConfiguredNetwork(config.SSID);
		if (target != null) {
			wifiManager.removeNetwork(target.networkId);
		}
		int netId = wifiManager.addNetwork(config);
		// addNetwork returns -1 on failure. The timeout message is sent at once, so the callback
		// gets onTimeout and reset runs even though no receiver was registered.
		if (netId == -1) {
			Log.e("Car_WifiAdmin", "addNetwork failed.");
			handler.sendEmptyMessage(WifiTimeoutHandler.MSG_CONNECT_TIMEOUT);
			return;
		}

		WifiApHelper.closeWifiAp(appContext);
		
		// The target is set only after a successful add, so the receiver matches only this
		// attempt.
		targetSsid = config.SSID;
		
		wifiManager.disconnect();
		// Passing true to enableNetwork disables the other saved networks so the device joins this
		// one.
		boolean result = wifiManager.enableNetwork(netId, true);
		
		if (!receiverRegistered) {
			appContext.registerReceiver(wifiStateReceiver, new IntentFilter(
					"android.net.wifi.STATE_CHANGE"));
			receiverRegistered = true;
		}

		// Clearing any earlier timeout restarts the window: connect at 0 s and again at 20 s times
		// out at 50 s.
		handler.removeMessages(WifiTimeoutHandler.MSG_CONNECT_TIMEOUT);
		handler.sendEmptyMessageDelayed(WifiTimeoutHandler.MSG_CONNECT_TIMEOUT, 30000L);
		Log.i("Car_WifiAdmin", "enableNetwork " + config.SSID + " return " + result);
	}

	/**
	 * Does not remove a queued completion message; if one still runs, it finds the callback null
	 * and only resets again.
	 */
	public void reset() {
		handler.removeMessages(WifiTimeoutHandler.MSG_CONNECT_TIMEOUT);
		if (receiverRegistered) {
			appContext.unregisterReceiver(wifiStateReceiver);
			receiverRegistered = false;
		}
		targetSsid = "";
		callback = null;
	}

	/**
	 * Exact string match, so the caller must pass the quoted SSID; a null list from the platform
	 * gives null.
	 */
	private WifiConfiguration findConfiguredNetwork(String ssid) {
		List<WifiConfiguration> configuredNetworks = wifiManager
				.getConfiguredNetworks();
		if (configuredNetworks == null)
			return null;
		for (WifiConfiguration existing : configuredNetworks) {
			if (existing.SSID != null && existing.SSID.equals(ssid)) {
				return existing;
			}
		}
		return null;
	}

	/**
	 * 连接Wi-Fi超时消息处理器
	 * MSG_CONNECT_TIMEOUT   连接超时
	 * MSG_CONNECT_COMPLETED 连接成功
	 */
	static final class WifiTimeoutHandler extends Handler {
		/** 连接超时 */
		private final static int MSG_CONNECT_TIMEOUT = 1;
		/** 连接成功 */
		private final static int MSG_CONNECT_COMPLETED = 2;

		/**
		 * A weak reference keeps delayed messages from holding the owner; if it has been
		 * collected, messages are dropped.
		 */
		private final WeakReference<ScanTask> ownerRef;

		public WifiTimeoutHandler(ScanTask owner) {
			ownerRef = new WeakReference<ScanTask>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			ScanTask owner = ownerRef.get();
			if (owner == null) {
				return;
			}
			
			// Both outcomes call the callback before reset, because reset nulls the callback.
			switch (msg.what) {
			case MSG_CONNECT_TIMEOUT:
				Log.e("Car_WifiAdmin", "timer out!");
				if (owner.callback != null) {
					owner.callback.onTimeout();
				}
				owner.reset();
				break;

			case MSG_CONNECT_COMPLETED:
				if (owner.callback != null) {
					owner.callback.onConnected();
				}
				owner.reset();
				break;

			default:
				break;
			}
		}
	}

	public static interface WifiConnectCallback {
		/**
		 * callback when connect to Wi-Fi timeout or fails
		 */
		void onTimeout();
		
		void onConnected();
	}
}
