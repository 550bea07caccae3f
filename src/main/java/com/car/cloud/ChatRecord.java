/*
 * Plain holder for one chat record. id starts at -1 and the strings start empty, so toString
 * prints no null until a field is set to null.
 */
package com.car.cloud;

public class ChatRecord {
	public long id = -1;
	public int type = 0;
	public long info = 0;
	public String sn = "";
	public String text = "";
	public long time = 0;
	public long flag = 0;
	
	@Override
	public String toString() {
		String result;
		result = "id: " + id + "\n";
		result += "type: " + type + "\n";
		result += "info: " + info + "\n";
		result += "sn: " + sn + "\n";
		result += "text: " + text + "\n";
		result += "time: " + time + "\n";
		result += "flag: " + flag + "\n";
		
		return result;
	}
}
