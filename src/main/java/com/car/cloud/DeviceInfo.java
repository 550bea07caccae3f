/*
 * Maps one device entry of a server JSON object onto public fields. Missing keys give 0 or an
 * empty string instead of an error. A null object is caught, and an all-default DeviceInfo is
 * returned.
 */
package com.car.cloud;

import org.json.JSONObject;

public class DeviceInfo {
	
	static DeviceInfo fromJson(JSONObject json) {
		DeviceInfo result = new DeviceInfo();
		try {
			result.status = json.optInt("status");
			result.serialNumber = json.optString("sn");
			result.nickname = json.optString("nickname");
			result.moduleType = json.optString("module");
			result.manufacturer = json.optString("manufact");
			result.firmware = json.optString("fw");
			result.bondTime = json.optLong("bondtime");
			result.online = json.optInt("online");
			result.flag = json.optInt("flag");
			result.imei = json.optString("imei");
			result.iccid = json.optString("iccid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public int status;
	public String serialNumber;
	public String nickname;
	public String moduleType;
	public String manufacturer;
	public String firmware;
	public long bondTime;
	public int online;
	public int flag;
	/**
	 * Both start empty, and fromJson replaces them with whatever optString reads.
	 */
	public String imei = "", iccid = "";
	
	/**
	 * Leaves out status, bondTime and online.
	 */
	@Override
	public String toString() {
		String result;
		result = "\n" + "serial: " + serialNumber + "\n";
		result += "nickName: " + nickname + "\n";
		result += "moduleType: " + moduleType + "\n";
		result += "manufacturer: " + manufacturer + "\n";
		result += "firmware: " + firmware + "\n";
		result += "flag: " + flag + "\n";
		result += "imei: " + imei + "\n";
		result += "iccid: " + iccid + "\n";
		
		return result;
	}
}
