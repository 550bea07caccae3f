package com.car.control.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Wi-Fi热点管理类
 *
 */

public class WifiApHelper {
	
	/** 关闭Wi-Fi热点 */
	public static void closeWifiAp(Context context) {

		WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
		
		disableWifiAp(wifiManager);
	}

	private static boolean isApEnabled(WifiManager wifiManager) {
		boolean result = false;
		try {
			Method localMethod = wifiManager.getClass().getMethod(
					"isWifiApEnabled");
			localMethod.setAccessible(true);
			result = (((Boolean) localMethod.invoke(wifiManager))
					.booleanValue());
		} catch (Exception localException) {
			Log.w("Car_WifiAdmin_ap", "isWifiApEnabled err", localException);
		}
		return result;
	}

	private static void disableWifiAp(WifiManager wifiManager) {
		if (isApEnabled(wifiManager))
			try {
				Method localMethod1 = wifiManager.getClass().getMethod(
						"getWifiApConfiguration");
				localMethod1.setAccessible(true);
				WifiConfiguration localWifiConfiguration = (WifiConfiguration) localMethod1
						.invoke(wifiManager);
				Method localMethod2 = wifiManager
						.getClass()
						.getMethod("setWifiApEnabled",
								new Class[] { WifiConfiguration.class,
										Boolean.TYPE });
				localMethod2.invoke(wifiManager, new Object[] {
						localWifiConfiguration, Boolean.valueOf(false) });
			} catch (Exception localException) {
				Log.w("Car_WifiAdmin_ap", "closeWifiAp err", localException);
			}
	}
}
