/*
 * Reads a user's status, id, name, image and bond time from a JSON object, defaulting absent keys
 * to 0 or empty.
 */
package com.car.cloud;

import org.json.JSONObject;

public class UserInfo {
	
	static UserInfo fromJson(JSONObject json) {
		UserInfo result = new UserInfo();
		try {
			result.status = json.optInt("status");
			result.uid = json.optString("uid");
			result.uname = json.optString("uname");
			result.img = json.optString("img");
			result.bondTime = json.optLong("bondtime");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public int status;
	public String uid;
	public String uname;
	public String img;
	public long bondTime;
	
	/**
	 * The labels printed here differ from both the field names and the JSON keys.
	 */
	@Override
	public String toString() {
		String result;
		result = "\n" + "unionId: " + uid + "\n";
		result += "nickName: " + uname + "\n";
		result += "headImgUrl: " + img + "\n";
		result += "status: " + status + "\n";
		
		return result;
	}
}
