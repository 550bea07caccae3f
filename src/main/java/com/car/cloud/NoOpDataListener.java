package com.car.cloud;

import com.car.control.browser.BrowserItem;
import com.media.tool.GpsPoint;

import java.util.ArrayList;
import java.util.List;

// CloudCallback with empty bodies: listeners override only what they need
public abstract class NoOpDataListener implements CloudCallback {

	public void onServerResponse(ServerResponse r) {}
	public void onGpsListRequest(String request) {}
	public void onConnectionState(int state) {}
	public void onUserOnline(String uid, boolean online) {}
	public void onDeviceOnline(String sn, int online) {}
	public void onVideoRequest(String uid, long relayId) {}
	public void onUserInfo(UserInfo info) {}
	public void onUserList(ArrayList<UserInfo> list) {}
	public void onMessage(CloudMessage msg) {}
	public void onAppointmentLocation(double lon, double lat, String addr) {}
	public void onPhotoRequest(String uid, long relayId) {}
	public void onGpsHistory(String day, int ret) {}
	public void onDeviceUpdate(ArrayList<DeviceInfo> list) {}
	public void onCameraChange(String json) {}
	public void onNotify(String cmd) {}

	public void onGpsInterval(int interval) {}
	public void onCurrentGps(String sn, GpsPoint point) {}
	public void onDeviceList(String dir, List<BrowserItem> items) {}
	public void onLogout() {}
	public void onPickUpLocation(double lon, double lat, String addr) {}
}
