/*
 * Keeps one owner's cloud messages, bound devices, bound users, notifications and key/value
 * settings in a per-owner SQLite database, and caches the device and user lists in memory. The
 * constructor opens the database, loads devices and users ordered by bond time, and restores the
 * selected device from the "default_device" setting. Changing the device list or the selection
 * writes that setting back. When the selected device lacks IMEI or ICCID, a network lookup saves
 * them to shared preferences, and getCurrentDevice copies them onto the device later. All table
 * access goes through queryTable, insertRow, updateRows and deleteRows.
 */
package com.car.cloud;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import com.car.control.CarControlApplication;
import com.car.control.share.Attachment;
import com.car.control.util.HttpRequestManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorage {

	private static final String TAG = "CarSvc_CloudStorage";

	private String ownerId;
	private Context context;
	/**
	 * Opened once in the constructor and held writable until close(); every helper below returns
	 * an empty or failure result when it is null.
	 */
	private SQLiteDatabase database;
	/**
	 * In-memory copies of t_device and t_user; the setters replace both the list and the table
	 * rows, while setDeviceState changes only the list.
	 */
	private ArrayList<DeviceInfo> devices;
	private ArrayList<UserInfo> users;
	private DeviceInfo currentDevice;
	
	/**
	 * Each column array lists exactly what is read back; t_device's f_imei and f_iccid are not in
	 * deviceColumns, so loaded devices never take those values from the table.
	 */
	private static final String[] msgColumns = {BaseColumns._ID, "f_msgindex", "f_from", "f_to", "f_content", "f_sendtime", "f_msgtype", "f_download", "f_sentdone"};
	private static final String[] deviceColumns = {"f_serialnum", "f_bondupdatetime", "f_firmware", "f_manufacturer", "f_moduletype", "f_nickname", "f_status", "f_flag"};
	private static final String[] userColumns = {"f_unionid", "f_bondupdatetime", "f_nickname", "f_headimageurl", "f_status"};
	private static final String[] notificationColumns = {BaseColumns._ID, "type", "info", "sn", "text", "time", "flag"};
	private static final String[] miscColumns = {"misc_key", "misc_value"};
	
	public CloudStorage(Context context, String ownerId) {
		currentDevice = null;
		this.context = context;
		this.ownerId = ownerId;
		// The file name comes from the MD5 hex of ownerId, so each owner gets a separate database,
		// e.g. "<32 hex chars>_cloudmsg.db".
		database = new CloudStorageHelper(this.context, md5(this.ownerId) + "_cloudmsg.db").getWritableDatabase();
		
		devices = loadDevices();
		users = loadUsers();
		
		// A saved serial number is used only if it is longer than 8 characters; an empty or short
		// value falls through to the first device.
		String deviceSn = getMisc("default_device");
		if (deviceSn != null && deviceSn.length() > 8) {
			for (DeviceInfo device : devices) {
				if (deviceSn.equals(device.serialNumber)) {
					currentDevice = device;
					break;
				}
			}
		}
		
		// The fallback is the earliest-bonded device, because loadDevices sorts by
		// f_bondupdatetime ascending.
		if (currentDevice == null && devices != null && devices.size() > 0) {
			currentDevice = devices.get(0);
		}
		
		// fetch the device's IMEI/ICCID asynchronously when missing
		if (currentDevice != null && (currentDevice.imei.isEmpty() || currentDevice.iccid.isEmpty())) {
			fetchDeviceInfo(currentDevice.serialNumber);
		}
		
		// Persists the resolved choice, or an empty string when there are no devices, so the next
		// start and setDevices see the same selection.
		setMisc("default_device", currentDevice == null ? "" : currentDevice.serialNumber);
	}
	
	
	/**
	 * Static and asynchronous: it returns at once and the listener runs when the HTTP request
	 * completes, so callers never get the values directly.
	 */
	public static void fetchDeviceInfo(String sn) {
		String url = "https://api.vendor.example/datacard/device?sn=" + sn;
		HttpRequestManager.getInstance().request(url, new HttpRequestManager.OnHttpResponseListener() {
			@Override
			public void onHttpResponse(String result) {
				Log.i(TAG, "result = " + result);
				if (result == null) {
					return;
				}
				
				try {
					JSONObject obj = new JSONObject(result);
					String iccid = obj.optString("datacard");
					String imei = obj.optString("imei");
					// Preferences are written only when both values are present; a partial answer
					// leaves the previous stored values untouched.
					if (!iccid.isEmpty() && !imei.isEmpty()) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
						SharedPreferences.Editor editor = sp.edit();
						// The serial number is stored with the values so getCurrentDevice can
						// apply them only to the device they were fetched for.
						editor.putString("currentDeviceSn", sn);
						editor.putString("currentDeviceImei", imei);
						editor.putString("currentDeviceIccid", iccid);
						editor.commit();
					}
					else {
						Log.e(TAG, "failed to fetchImeiIccidAsync: " + sn);
					}
				} 
				catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
		});
	}
	

	// removes all rows from t_device
	private int deleteDevices() {
		return deleteRows("t_device", null, null);
	}
	
	// removes all rows from t_user
	private int deleteUsers() {
		return deleteRows("t_user", null, null);
	}
	
	/**
	 * Builds DeviceInfo objects row by row; the column indexes are looked up once, before the
	 * loop, because every row has the same layout.
	 */
	private ArrayList<DeviceInfo> loadDevices() {
		ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		
		Cursor cursor = queryTable("t_device", deviceColumns, null, null, "f_bondupdatetime ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnSerialNum = cursor.getColumnIndex("f_serialnum");
				int columnNickname = cursor.getColumnIndex("f_nickname");
				int columnFirmware = cursor.getColumnIndex("f_firmware");
				int columnManufacturer = cursor.getColumnIndex("f_manufacturer");
				int columnModuleType = cursor.getColumnIndex("f_moduletype");
				int columnStatus = cursor. getColumnIndex("f_status");
				int columnBondUpdateTime = cursor.getColumnIndex("f_bondupdatetime");
				int columnFlag = cursor.getColumnIndex("f_flag");
				do {
					DeviceInfo device = new DeviceInfo();
					device.serialNumber = cursor.getString(columnSerialNum);	
					device.nickname = cursor.getString(columnNickname);
					device.firmware = cursor.getString(columnFirmware);
					device.manufacturer = cursor.getString(columnManufacturer);
					device.moduleType = cursor.getString(columnModuleType);
					device.status = cursor.getInt(columnStatus);
					device.bondTime = cursor.getLong(columnBondUpdateTime);
					device.flag = cursor.getInt(columnFlag);

					devices.add(device);	
					
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return devices;
	}
	
	/**
	 * Same pattern as loadDevices for t_user, mapping f_unionid to uid and f_nickname to uname.
	 */
	private ArrayList<UserInfo> loadUsers() {
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		Cursor cursor = queryTable("t_user", userColumns, null, null, "f_bondupdatetime ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnUnionId = cursor.getColumnIndex("f_unionid");
				int columnNickname = cursor.getColumnIndex("f_nickname");
				int columnImg = cursor.getColumnIndex("f_headimageurl");
				int columnStatus = cursor. getColumnIndex("f_status");
				int columnBondUpdateTime = cursor.getColumnIndex("f_bondupdatetime");
				
				do {
					UserInfo user = new UserInfo();
					user.uid = cursor.getString(columnUnionId);	
					user.uname = cursor.getString(columnNickname);
					user.img = cursor.getString(columnImg);
					user.status = cursor.getInt(columnStatus);
					user.bondTime = cursor.getLong(columnBondUpdateTime);
					users.add(user);
					
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return users;
	}
		
	private SQLiteDatabase getDatabase() {
		
		return database;
	}
	
	public void close() {
		if (database != null) {
			database.close();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	// database methods
	/////////////////////////////////////////////////////////////////////////
	
	private Cursor queryTable(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		// Every database helper checks for a missing database first and returns null, -1 or 0
		// rather than throwing.
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return null;
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		// No grouping or having is passed; orderBy may carry a LIMIT suffix, which getMessages
		// relies on.
		return builder.query(db, columns, selection, selectionArgs, null, null, orderBy);
	}
	
	private long insertRow(String table, ContentValues values) {	
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return -1;
		}
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return db.insert(table, null, values);
	}
	
	private int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return 0;
		}
		return db.update(table, values, whereClause, whereArgs);
	}
	
	private int deleteRows(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return 0;
		}
		return db.delete(table, whereClause, whereArgs);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// message methods
	/////////////////////////////////////////////////////////////////////////
	
	public int updateSentDone(long msgId, int state) {
		// Changes only the f_sentdone column of the row whose _id is msgId and returns how many
		// rows changed, 0 if none.
		ContentValues values = new ContentValues();
		values.put("f_sentdone", state);
		return updateRows("t_msg", values, BaseColumns._ID + "=" + msgId, null);
	}
	
	public long insertMessage(CloudMessage msg) {
		ContentValues values = new ContentValues();
		values.put("f_msgindex", msg.msgIndex);
		values.put("f_from", msg.from);
		values.put("f_to", msg.to);
		values.put("f_content", msg.content);
		values.put("f_sendtime", msg.sendTime);
		values.put("f_msgtype", msg.msgType);
		values.put("f_download", msg.download);
		values.put("f_sentdone", msg.sentDone);
		// The row id is written back into msg, so later calls such as updateSentDone can find the
		// row.
		msg.id = insertRow("t_msg", values);
		return msg.id;
	}
	
	public void insertMessages(ArrayList<CloudMessage> msgs) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return;
		}
		
		// All inserts share one transaction, so a large batch commits once instead of once per
		// message; each msg still gets its own row id.
		db.beginTransaction();
		for (CloudMessage msg : msgs) {
			ContentValues values = new ContentValues();
			values.put("f_msgindex", msg.msgIndex);
			values.put("f_from", msg.from);
			values.put("f_to", msg.to);
			values.put("f_content", msg.content);
			values.put("f_sendtime", msg.sendTime);
			values.put("f_msgtype", msg.msgType);
			values.put("f_download", msg.download);
			values.put("f_sentdone", msg.sentDone);
			msg.id = db.insert("t_msg", null, values);		
		}		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Reads the current cursor row; the caller must have positioned the cursor first, as
	 * getMessage does with moveToFirst.
	 */
	private CloudMessage readMessage(Cursor cursor) {
		CloudMessage msg = new CloudMessage();
		int columnId = cursor.getColumnIndex(BaseColumns._ID);
		int columnFrom = cursor.getColumnIndex("f_from");
		int columnTo = cursor.getColumnIndex("f_to");
		int columnMsgIndex = cursor.getColumnIndex("f_msgindex");
		int columnContent = cursor.getColumnIndex("f_content");
		int columnSendTime = cursor.getColumnIndex("f_sendtime");
		int columnMsgType = cursor.getColumnIndex("f_msgtype");
		int columnDownload = cursor.getColumnIndex("f_download");
		int columnSentDone = cursor.getColumnIndex("f_sentdone");
		
		msg.id = cursor.getLong(columnId);
		msg.from = cursor.getString(columnFrom);
		msg.to = cursor.getString(columnTo);
		msg.msgIndex = cursor.getLong(columnMsgIndex);
		msg.content = cursor.getString(columnContent);
		msg.sendTime = cursor.getLong(columnSendTime);
		msg.msgType = cursor.getString(columnMsgType);
		msg.download = cursor.getString(columnDownload);
		msg.sentDone = cursor.getInt(columnSentDone);
		
		// Only forum messages keep structured fields as JSON in f_content; they are unpacked here,
		// and any attachment that Attachment.fromJson cannot build is skipped.
		if (msg.msgType.equals("forum")) {
			try {
				JSONObject obj = new JSONObject(msg.content);
				msg.commentId = obj.optLong("commentid");
				msg.forumId = obj.optLong("forumid");
				msg.postId = obj.optLong("postid");
				msg.uid = obj.optString("uid");
				obj.optString("subject");
				msg.author = obj.optString("author");
				msg.authorImg = obj.optString("authorimg");
				msg.authorId = obj.optLong("authorid");
				msg.msg = obj.optString("msg");
				msg.thumbUrl = obj.optString("thumburl");
				msg.atUserId = obj.optLong("at");
				msg.atAuthor = obj.optString("atauthor");
				msg.time = obj.optLong("time");
				JSONArray arr = obj.optJSONArray("atts");
				if (arr != null) {
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject attobj = arr.getJSONObject(i);
						Attachment att = Attachment.fromJson(attobj);
						if (att != null) {
							msg.attachments.add(att);
						}
					}
				}
			} 
			catch (JSONException e) {
				
				e.printStackTrace();
			}
			
		}
		return msg;
	}
	
	public CloudMessage getMessage(long msgId) {
		CloudMessage msg = null;
		// Matches on the primary key, so at most one row comes back; null is returned when no row
		// matches.
		Cursor cursor = queryTable("t_msg", msgColumns, BaseColumns._ID + "=" + msgId, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				msg = readMessage(cursor);
			}
			cursor.close();
		}
		
		return msg;
	}
	
	public ArrayList<CloudMessage> getMessages(String uid, long beforeTime, int count, String msgType) {
		ArrayList<CloudMessage> msgs = new ArrayList<CloudMessage>();
		
		// A null uid means every peer; otherwise the message must be from or to uid. A beforeTime
		// of -1 means no time bound. The newest count rows come first, e.g. count 20 and
		// beforeTime 5000 gives the 20 latest messages sent before 5000, for paging backwards.
		Cursor cursor = uid != null ? queryTable("t_msg", msgColumns, 
		                                         "(f_from=? OR f_to=?) AND f_msgtype=?" + (beforeTime == -1 ? "" : " AND f_sendtime<" + beforeTime), 
		                                         new String[]{uid, uid, msgType}, 
		                                         "f_sendtime DESC LIMIT " + count) : queryTable("t_msg", msgColumns,
				"f_msgtype=?" + (beforeTime == -1 ? "" : " AND f_sendtime<" + beforeTime),
				new String[] { msgType },
				"f_sendtime DESC LIMIT " + count);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnId = cursor.getColumnIndex(BaseColumns._ID);
				int columnFrom = cursor.getColumnIndex("f_from");
				int columnTo = cursor.getColumnIndex("f_to");
				int columnMsgIndex = cursor.getColumnIndex("f_msgindex");
				int columnContent = cursor.getColumnIndex("f_content");
				int columnSendTime = cursor.getColumnIndex("f_sendtime");
				int columnMsgType = cursor.getColumnIndex("f_msgtype");
				int columnDownload = cursor.getColumnIndex("f_download");
				int columnSentDone = cursor.getColumnIndex("f_sentdone");
				
				do {
					CloudMessage msg = new CloudMessage();
					msg.id = cursor.getLong(columnId);
					msg.from = cursor.getString(columnFrom);
					msg.to = cursor.getString(columnTo);
					msg.msgIndex = cursor.getLong(columnMsgIndex);
					msg.content = cursor.getString(columnContent);
					msg.sendTime = cursor.getLong(columnSendTime);
					msg.msgType = cursor.getString(columnMsgType);
					msg.download = cursor.getString(columnDownload);
					msg.sentDone = cursor.getInt(columnSentDone);

					// Same forum unpacking as readMessage, repeated inline for each row of the
					// page.
					if (msg.msgType.equals("forum")) {
						try {
							JSONObject obj = new JSONObject(msg.content);
							msg.commentId = obj.optLong("commentid");
							msg.forumId = obj.optLong("forumid");
							msg.postId = obj.optLong("postid");
							msg.uid = obj.optString("uid");
							obj.optString("subject");
							msg.author = obj.optString("author");
							msg.authorImg = obj.optString("authorimg");
							msg.authorId = obj.optLong("authorid");
							msg.msg = obj.optString("msg");
							msg.thumbUrl = obj.optString("thumburl");
							msg.atUserId = obj.optLong("at");
							msg.atAuthor = obj.optString("atauthor");
							msg.time = obj.optLong("time");
							JSONArray arr = obj.optJSONArray("atts");
							if (arr != null) {
								for (int i = 0; i < arr.length(); ++i) {
									JSONObject attobj = arr.getJSONObject(i);
									Attachment att = Attachment.fromJson(attobj);
									if (att != null) {
										msg.attachments.add(att);
									}
								}
							}
						} 
						catch (JSONException e) {
							
							e.printStackTrace();
						}
						
					}
					
					msgs.add(msg);
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		return msgs;
	}

	/**
	 * Replaces the whole f_content text; for forum messages the structured fields are parsed again
	 * from it on the next read.
	 */
	public int updateMessageContent(long msgId, String content) {
		ContentValues values = new ContentValues();
		values.put("f_content", content);
		return updateRows("t_msg", values, BaseColumns._ID + "=" + msgId, null);
	}
	
	/**
	 * Returns how many rows were deleted, 0 when msgId does not exist.
	 */
	public int deleteMessage(long msgId) {
		return deleteRows("t_msg", BaseColumns._ID + "=" + msgId, null);
	}
	
	// deletes the messages of the given type
	public int deleteMessagesByType(String msgType) {
		return deleteRows("t_msg", "f_msgtype=?", new String[]{msgType});
	}
	
	// deletes the messages sent from or to the given peer
	public int deleteMessagesByPeer(String uid) {
		return deleteRows("t_msg", "f_from=? OR f_to=?", new String[]{uid, uid});
	}
	
	/////////////////////////////////////////////////////////////////////////
	// device methods
	/////////////////////////////////////////////////////////////////////////
	
	public void insertDevices(ArrayList<DeviceInfo> devices) {
		// Appends rows inside one transaction without clearing the table first; setDevices deletes
		// the old rows before it calls this.
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return;
		}
		
		db.beginTransaction();
		for (DeviceInfo device : devices) {
			ContentValues values = new ContentValues();
			values.put("f_serialnum", device.serialNumber);
			values.put("f_bondupdatetime", device.bondTime);
			values.put("f_firmware", device.firmware);
			values.put("f_manufacturer", device.manufacturer);
			values.put("f_moduletype", device.moduleType);
			values.put("f_nickname", device.nickname);
			values.put("f_status", device.status);
			values.put("f_flag", device.flag);

			db.insert("t_device", null, values);		
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Replaces the device list in memory and in t_device, then chooses the current device again:
	 * the saved serial if it is still in the list, or else the first entry.
	 */
	public void setDevices(ArrayList<DeviceInfo> devices) {
		this.devices = devices;
		currentDevice = null;
		deleteDevices();
		insertDevices(this.devices);
		// Unlike the constructor, a saved serial number of any nonempty length is tried here.
		String deviceSn = getMisc("default_device");
		if (deviceSn == null || deviceSn.equals("")) {
			if (this.devices.size() > 0) {
				currentDevice = this.devices.get(0);
			}
		} 
		else {
			for (DeviceInfo device : this.devices) {
				if (deviceSn.equals(device.serialNumber)) {
					currentDevice = device;
					break;
				}
			}
		}
		
		// Covers a saved serial number that is no longer in the new list.
		if (currentDevice == null && this.devices.size() > 0) {
			currentDevice = this.devices.get(0);
		}
		
		// fetch the device's IMEI/ICCID asynchronously when missing
		if (currentDevice != null && (currentDevice.imei.isEmpty() || currentDevice.iccid.isEmpty())) {
			fetchDeviceInfo(currentDevice.serialNumber);
		}
		
		setMisc("default_device", currentDevice == null ? "" : currentDevice.serialNumber);
	}
	
	/**
	 * Matching is case-sensitive; if no device has this serial number, the current selection stays
	 * as it is.
	 */
	public void selectDevice(String sn) {
		List<DeviceInfo> devs = getDevices();
		for (DeviceInfo dev : devs) {
			if (dev.serialNumber.equals(sn)) {
				setCurrentDevice(dev);
				break;
			}
		}
	}
	

	/**
	 * Returns the live list, not a copy, so changes made by callers are seen here.
	 */
	public ArrayList<DeviceInfo> getDevices() {
		return devices;
	}
	
	public ArrayList<UserInfo> getUsers() {
		return users;
	}
	/////////////////////////////////////////////////////////////////////////
	// user methods
	/////////////////////////////////////////////////////////////////////////
	
	private void insertUsers(ArrayList<UserInfo> users) {
		// Same single-transaction bulk insert as insertDevices, for t_user.
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return;
		}
		db.beginTransaction();
		for (UserInfo user : users) {
			ContentValues values = new ContentValues();
			values.put("f_unionid", user.uid);
			values.put("f_bondupdatetime", user.bondTime);
			values.put("f_nickname", user.uname);
			values.put("f_headimageurl", user.img);
			values.put("f_status", user.status);

			db.insert("t_user", null, values);		
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * The table is emptied first, so the stored users always match exactly the list passed in.
	 */
	public void setUsers(ArrayList<UserInfo> users) {
		this.users = users;		
		deleteUsers();
		insertUsers(this.users);
	}

	/**
	 * The comparison ignores case; only the in-memory online field changes, and nothing is written
	 * to t_device.
	 */
	public void setDeviceState(String sn, int status) {
		for (DeviceInfo device : devices) {
			if (device.serialNumber.toUpperCase().equals(sn.toUpperCase())) {
				device.online = status;
				break;
			}
		}
	}
	
	/**
	 * Marks every cached device offline, e.g. before fresh states arrive through setDeviceState.
	 */
	public void resetDeviceStates() {
		for (DeviceInfo device : devices) {
			device.online = 0;
		}
	}
	
	
	/**
	 * Accepts null to clear the selection, which stores an empty "default_device".
	 */
	public void setCurrentDevice(DeviceInfo device) {
		currentDevice = device;
		setMisc("default_device", currentDevice == null ? "" : currentDevice.serialNumber);
		
		// fetch the device's IMEI/ICCID asynchronously when missing
		if (device != null && (device.imei.isEmpty() || device.iccid.isEmpty())) {
			fetchDeviceInfo(device.serialNumber);
		}
	}
	
	public DeviceInfo getCurrentDevice() {
		DeviceInfo currentDevice = this.currentDevice; // setDevices, on the socket's thread, resets the field
		// The values are filled in only while iccid is empty and the stored serial number matches
		// this device, so values fetched for another device are never copied onto it.
		if (currentDevice != null && currentDevice.iccid.isEmpty()) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String sn = sp.getString("currentDeviceSn", "");
			if (currentDevice.serialNumber != null && currentDevice.serialNumber.equals(sn)) {
				currentDevice.imei = sp.getString("currentDeviceImei", "");
				currentDevice.iccid = sp.getString("currentDeviceIccid", "");
			}
		}
		
		return currentDevice;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// notification methods
	/////////////////////////////////////////////////////////////////////////
	
	public long insertNotification(ChatRecord cr) {
		ContentValues values = new ContentValues();
		values.put("type", cr.type);
		values.put("info", cr.info);
		values.put("sn", cr.sn);
		values.put("text", cr.text);
		values.put("time", cr.time);
		values.put("flag", cr.flag);
		cr.id = insertRow("t_notification", values);
		return cr.id;
	}
	
	/**
	 * Groups all notifications by their type; within each list, rows keep the order the cursor
	 * returns, since no ordering is requested.
	 */
	@SuppressLint("UseSparseArrays")
    public Map<Integer, List<ChatRecord>> getNotificationsByType() {
		Map<Integer, List<ChatRecord>> notifications = new HashMap<Integer, List<ChatRecord>>();

		Cursor cursor = queryTable("t_notification", notificationColumns, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnId = cursor.getColumnIndex(BaseColumns._ID);
				int columnType = cursor.getColumnIndex("type");
				int columnInfo = cursor.getColumnIndex("info");
				int columnSn = cursor.getColumnIndex("sn");
				int columnText = cursor.getColumnIndex("text");
				int columnTime = cursor.getColumnIndex("time");
				int columnFlag = cursor.getColumnIndex("flag");
				do {
					ChatRecord cr = new ChatRecord();
					cr.id = cursor.getLong(columnId);
					cr.type = cursor.getInt(columnType);
					cr.info = cursor.getLong(columnInfo);
					cr.sn = cursor.getString(columnSn);
					cr.text = cursor.getString(columnText);
					cr.time = cursor.getLong(columnTime);
					cr.flag = cursor.getLong(columnFlag);
					
					// The first record of a given type creates that type's list; later records
					// with the same type are appended to it.
					List<ChatRecord> list = notifications.get(cr.type);
					if (list == null) {			
						list = new ArrayList<ChatRecord>();
						notifications.put(cr.type, list);
					}
					
					list.add(cr);
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		return notifications;
	}
	
	public int deleteNotification(ChatRecord record) {
		return deleteRows("t_notification", BaseColumns._ID + "=" + record.id, null);
	}
	
	public int deleteNotificationsByType(int type) {
		// Removes every notification with this numeric type and returns the count.
		return deleteRows("t_notification", "type=" + type, null);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// misc methods
	/////////////////////////////////////////////////////////////////////////
	
	public boolean setMisc(String key, String val) {
		// Works as an upsert: the value row is updated first, and a new row is inserted only when
		// no row has this key yet.
		ContentValues values = new ContentValues();
		values.put("misc_value", val);
		int n = updateRows("t_misc", values, "misc_key=?", new String[]{key});
		if (n > 0) {
			return true;
		} 
		// The key is added only for the insert path, because the update above selects the row by
		// key instead.
		values.put("misc_key", key);
		
		// Counts success only for a positive row id; a failed insert returns -1, which gives
		// false.
		return insertRow("t_misc", values) > 0;
	}
	
	/**
	 * Returns null when the key has never been stored, and it is distinct from a stored empty
	 * string.
	 */
	public String getMisc(String key) {
		String result = null;
		Cursor cursor = queryTable("t_misc", miscColumns, "misc_key=?", new String[] {key}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("misc_value"));
			}
			cursor.close();
		}
		return result;
	}

	public String getOwnerId() {
		return ownerId;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// utility methods
	/////////////////////////////////////////////////////////////////////////
	
	private String md5(String key) {
		// Hashes the platform-default byte encoding of key.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(key.getBytes());
			return toHex(md.digest());
		} 
		catch (NoSuchAlgorithmException e) {
			
		}
		// Reached only when MD5 is unavailable; it uses the decimal String.hashCode, so the file
		// name would then differ from the MD5-based one.
		return String.valueOf(key.hashCode());
	}
	
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes "ff"; a
            // one-digit result such as 0x0a's "a" is padded to "0a", which keeps exactly two
            // characters per byte.
            String s = Integer.toHexString(bytes[i] & 0xFF);
            if (s.length() == 1) {
                sb.append('0');    
            }
            sb.append(s);
        }
        return sb.toString();
    }
	
	

}
