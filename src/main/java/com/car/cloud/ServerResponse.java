/*
 * Turns a server reply JSON object into public fields such as the result code, keep-alive, GPS
 * interval and redirect. Each key is read with an opt method, so an absent key yields 0 or empty
 * instead of failing, and a null object is caught and returns all defaults.
 */
package com.car.cloud;

import org.json.JSONObject;

public class ServerResponse {

	static ServerResponse fromJson(JSONObject json) {
		ServerResponse result = new ServerResponse();
		try {
			// optInt also accepts numeric strings, so a ret sent as "0" parses the same as 0.
			result.ret = json.optInt("ret");
			result.id = json.optInt("id");
			result.error = json.optString("err");
			result.keepAlive = json.optInt("k");
			result.gpsInterval = json.optInt("gpsi");
			result.servTime = json.optString("servtime");
			int lastGpsTime = json.optInt("lastgpstime");
			result.funcMask = json.optInt("funcmask");
			result.protocol = json.optInt("p");
			result.retry = json.optInt("retry");
			result.bondUpdateTime = json.optLong("bondtime");
			result.msgIndex = json.optLong("msgidx");
			String cookie = json.optString("cookie");
			result.redirect = json.optString("redirect");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public int ret;
	public int id;
	public String error;
	public int keepAlive;
	public int gpsInterval;
	public String servTime;
	public int funcMask;
	public int protocol;
	public int retry;
	public long bondUpdateTime;
	public long msgIndex;
	public String redirect;
	
	/**
	 * Leaves out id and redirect.
	 */
	@Override
	public String toString() {
		String result;
		result = "\n" + "ret: " + ret + "\n";
		result += "error: " + error + "\n";
		result += "keepalive: " + keepAlive + "\n";
		result += "gpsinterval: " + gpsInterval + "\n";
		result += "servtime: " + servTime + "\n";
		result += "funcmask: " + funcMask + "\n";
		result += "protocol: " + protocol + "\n";
		result += "retry: " + retry + "\n";
		result += "bondupdatetime: " + bondUpdateTime + "\n";
		result += "msgindex: " + msgIndex + "\n";
		
		return result;
	}
}
