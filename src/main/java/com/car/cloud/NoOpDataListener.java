package com.car.cloud;

import com.car.control.browser.BrowserItem;
import com.media.tool.GpsPoint;

import java.util.ArrayList;
import java.util.List;

// CloudCallback with empty bodies: listeners override only what they need
public abstract class NoOpDataListener implements CloudCallback {

	public void onServerResponse(ServerResponse r) {}
	public void onErrorMessage(String msg) {}
	public void onError(int type) {}
	public void onPropertyFlag(String sn, boolean flag) {}
	public void onPropertyInt(String sn, int val) {}
	public void onPropertyLong(String sn, long val) {}
	public void onUserInfo(UserInfo info) {}
	public void onUserList(ArrayList<UserInfo> list) {}
	public void onMessage(CloudMessage msg) {}
	public void onPosition(double lon, double lat, String addr) {}
	public void onRemoteLong(String sn, long val) {}
	public void onRemoteInt(String sn, int val) {}
	public void onDeviceUpdate(ArrayList<DeviceInfo> list) {}
	public void onNotice(String notice) {}
	public void onNotify(String cmd) {}

	public void onCode(int code) {}
	public void onMedia(String sn, GpsPoint point) {}
	public void onDeviceList(String error, List<BrowserItem> items) {}
	public void onStart() {}
	public void onLocation(double lon, double lat, String addr) {}
}
