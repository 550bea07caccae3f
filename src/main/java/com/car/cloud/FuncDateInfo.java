/*
 * Holds a function name, serial number and day read from the JSON keys f, sn and day. Unlike the
 * other parsers in this package, its fromJson is public.
 */
package com.car.cloud;

import org.json.JSONObject;

public class FuncDateInfo {
	public String func;
	public String serialNumber;
	public String date;
	
	public static FuncDateInfo fromJson(JSONObject json) {
		FuncDateInfo result = new FuncDateInfo();
		try {
			result.func = json.optString("f");
			result.serialNumber = json.optString("sn");
			result.date = json.optString("day");
			String cmd = json.optString("cmd");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public String toString() {
		String result;
		result = "\n" + "func: " + func + "\n";
		result += "serinum: " + serialNumber + "\n";
		result += "date: " + date + "\n";
		
		return result;
	}
}
