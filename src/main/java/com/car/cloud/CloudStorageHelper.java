/*
 * Defines the five tables used by the cloud storage class: messages, devices, users, notifications
 * and key/value settings, at schema version 14. Opening a database file with an older version
 * drops every table and recreates them, so all stored data is lost on upgrade.
 */
package com.car.cloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class CloudStorageHelper extends SQLiteOpenHelper {

		private static final String TAG = "Car_CloudStorageHelper";
		
		public CloudStorageHelper(Context context, String path) {
			// The path is used as the database name, and 14 is the schema version that decides
			// whether onCreate or onUpgrade runs.
			super(context, path, null, 14);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert, and that value
			// becomes the row id returned to callers.
			db.execSQL("CREATE TABLE t_msg (" + 
						BaseColumns._ID + " INTEGER PRIMARY KEY," +
						"f_msgindex INTEGER DEFAULT -1," + 
						"f_from TEXT," +
						"f_to TEXT," +
						"f_sendtime INTEGER," +
						"f_msgtype TEXT," +
						"f_content TEXT," +
						"f_download TEXT," +
						"f_sentdone INTEGER DEFAULT 0" +
						");");
			
			db.execSQL("CREATE TABLE t_device (" +
						"f_serialnum TEXT PRIMARY KEY," +
						"f_status INTEGER," +
						"f_flag INTEGER," +
						"f_imei TEXT," +
						"f_iccid TEXT," +
						"f_nickname TEXT," +
						"f_moduletype TEXT," +
						"f_manufacturer TEXT," +
						"f_firmware TEXT," +
						"f_bondupdatetime TEXT" +
						");");
			
			db.execSQL("CREATE TABLE t_user (" +
					"f_unionid TEXT PRIMARY KEY," +
					"f_status INTEGER," +
					"f_nickname TEXT," +
					"f_headimageurl TEXT," +
					"f_bondupdatetime TEXT" +
					");");
			
			db.execSQL("CREATE TABLE t_notification (" +
					"_id INTEGER PRIMARY KEY," +
					"type INTEGER," +
					"info INTEGER," +
					"sn TEXT," +
					"text TEXT," +
					"time INTEGER," +
					"flag INTEGER," +
					"imei TEXT," +
					"iccid TEXT" +
					");");
			
			// misc_key is the primary key, so each key can have at most one row, which the
			// update-then-insert in setMisc relies on.
			db.execSQL("CREATE TABLE t_misc (" +
					"misc_key TEXT PRIMARY KEY," +
					"misc_value TEXT" +
					");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			Log.d(TAG, "onUpgrade");
			
			// Old data is not migrated: every table is dropped and then rebuilt empty by onCreate.
			db.execSQL("DROP TABLE IF EXISTS t_msg");
			db.execSQL("DROP TABLE IF EXISTS t_device");
			db.execSQL("DROP TABLE IF EXISTS t_user");
			db.execSQL("DROP TABLE IF EXISTS t_notification");
			db.execSQL("DROP TABLE IF EXISTS t_misc");
			
			onCreate(db);
		}
		
	}
