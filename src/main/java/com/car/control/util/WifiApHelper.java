/*
 * Turns off the device's Wi-Fi hotspot through hidden WifiManager methods reached by reflection.
 * closeWifiAp gets the Wi-Fi service and checks isWifiApEnabled. Only when that returns true does
 * it read the current hotspot configuration and pass it back to setWifiApEnabled with false.
 * Reflection errors are logged as warnings and never thrown.
 */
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
			Method isWifiApEnabled = wifiManager.getClass().getMethod(
					"isWifiApEnabled");
			isWifiApEnabled.setAccessible(true);
			// invoke returns a boxed Boolean; any exception, including a missing method, leaves
			// false, so disabling is skipped.
			result = (((Boolean) isWifiApEnabled.invoke(wifiManager))
					.booleanValue());
		} catch (Exception e) {
			Log.w("Car_WifiAdmin_ap", "isWifiApEnabled err", e);
		}
		return result;
	}

	private static void disableWifiAp(WifiManager wifiManager) {
		if (isApEnabled(wifiManager))
			try {
				Method getWifiApConfiguration = wifiManager.getClass().getMethod(
						"getWifiApConfiguration");
				getWifiApConfiguration.setAccessible(true);
				// The current configuration is passed back unchanged, so only the enabled state
				// changes.
				WifiConfiguration apConfiguration = (WifiConfiguration) getWifiApConfiguration
						.invoke(wifiManager);
				// The lookup needs the exact parameter types, with the primitive boolean given as
				// Boolean.TYPE.
				Method setWifiApEnabled = wifiManager
						.getClass()
						.getMethod("setWifiApEnabled",
								new Class[] { WifiConfiguration.class,
										Boolean.TYPE });
				setWifiApEnabled.invoke(wifiManager, new Object[] {
						apConfiguration, Boolean.valueOf(false) });
			} catch (Exception e) {
				Log.w("Car_WifiAdmin_ap", "closeWifiAp err", e);
			}
	}
}
