/*
 * Wraps the ad database: one writable SQLiteDatabase opened in the constructor serves every read
 * and write. It stores the current ad list, a queue of plays not yet reported, and string
 * key/value pairs that AdManager uses as play counters. The ads loaded at start-up are kept in
 * memory and handed to AdManager through getAds, and replaceAds keeps that list and the table in
 * step. Inserts, updates, deletes and queries go through small helpers that fall back to -1, 0 or
 * null when no database is open.
 */
package car.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AdStorage {

    private Context context;

    private AdDatabaseHelper dbHelper;

    /**
     * AdManager keeps this same list object as its items, so replaceAds clearing and refilling it
     * also changes AdManager's list.
     */
    private List<AdItem> ads = new ArrayList<>();

    private SQLiteDatabase database;

    int deleteAd(AdItem adItem) {
        // The id is a long, concatenated straight into the WHERE clause, so no arguments are
        // bound.
        return delete(TABLE_AD, COLUMN_ADID + "=" + adItem.adId, null);
    }

    int deleteReport(AdReport reportItem) {
        return delete(TABLE_REPORT, ID + "=" + reportItem.reportId, null);
    }

    /**
     * Empties the in-memory list and the ad table, then fills both from list. The clear and the
     * inserts are separate steps, so only the inserts share a transaction.
     */
    void replaceAds(List<AdItem> list) {
        ads.clear();
        clearAds();

        ads.addAll(list);
        insertAds(list);
    }

    AdStorage(Context context) {
        this.context = context;
        dbHelper = new AdDatabaseHelper(this.context, DBNAME);
        // Opening the writable database runs AdDatabaseHelper.onCreate or onUpgrade if needed, and
        // must happen before loadAds, which reads through it.
        database = dbHelper.getWritableDatabase();
        ads = loadAds();
    }

    void insertReport(AdReport reportItem) {
        ContentValues values = new ContentValues();
        values.put(AdDatabaseHelper.COLUMN_ADID, reportItem.adId);
        values.put(AdDatabaseHelper.COLUMN_CLIENTID, reportItem.clientId);
        values.put(AdDatabaseHelper.COLUMN_PLAYTIME, reportItem.playTime);
        values.put(AdDatabaseHelper.COLUMN_CLICKED, reportItem.clicked);
        values.put(AdDatabaseHelper.COLUMN_CITY, reportItem.city);
        values.put(AdDatabaseHelper.COLUMN_MODEL, reportItem.model);
        values.put(AdDatabaseHelper.COLUMN_TOKEN, reportItem.token);
        // The new row id becomes reportId, so a later successful send can delete exactly this row;
        // insert returns -1 if the row could not be written.
        reportItem.reportId = insert(TABLE_REPORT, values);
    }

    List<AdItem> getAds() {
        return ads;
    }

    /**
     * selection and selectionArgs go straight to SQLiteQueryBuilder; callers bind keys through ?
     * placeholders. Returns null when there is no database.
     */
    private Cursor query(String table, String columns[], String selection, String selectionArgs[], String orderBy) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        return queryBuilder.query(db, columns, selection, selectionArgs, null, null, orderBy);
    }

    private long insert(String table, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return -1;
        return db.insert(table, null, values);
    }

    private int update(String table, ContentValues values, String where, String args[]) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return 0;
        return db.update(table, values, where, args);
    }

    private int delete(String table, String where, String args[]) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return 0;
        return db.delete(table, where, args);
    }

    /**
     * Upsert by hand: try an update of the row with this key first, and only if no row changed
     * insert a new one with the key added. Example: the first count for a key updates 0 rows and
     * inserts; later calls update that row. Returns true if a row was updated or inserted.
     */
    boolean putMiscValue(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_VALUE, value);
        int rows = update(TABLE_MISC, cv, COLUMN_KEY + "=?", new String[]{key});
        if (rows > 0) {
            return true;
        }
        cv.put(COLUMN_KEY, key);
        long rowid = insert(TABLE_MISC, cv);
        return rowid > 0;
    }

    /**
     * Returns the value of the first row for key, or null when there is none, which AdManager
     * reads as a count of 0.
     */
    String getMiscValue(String key) {
        String value = null;
        Cursor c = query(TABLE_MISC, miscColumns, COLUMN_KEY + "=?", new String[]{key}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(c.getColumnIndex(COLUMN_VALUE));
            }
            c.close();
        }
        return value;
    }

    /**
     * Inserting many rows in one transaction writes them together instead of committing once per
     * row.
     */
    private void insertAds(List<AdItem> list) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        db.beginTransaction();
        ContentValues values = null;
        Iterator<AdItem> it = list.iterator();
        while (it.hasNext()) {
            AdItem adItem = it.next();
            values = new ContentValues();
            values.put(AdDatabaseHelper.COLUMN_ADID, adItem.adId);
            values.put(AdDatabaseHelper.COLUMN_ADURL, adItem.adUrl);
            values.put(AdDatabaseHelper.COLUMN_ADLINK, adItem.linkUrl);
            values.put(AdDatabaseHelper.COLUMN_POSITION, adItem.position);
            values.put(AdDatabaseHelper.COLUMN_EXPIREDTIME, adItem.expireTime);
            values.put(AdDatabaseHelper.COLUMN_ADFILE, adItem.filePath);
            values.put(AdDatabaseHelper.COLUMN_PROP, adItem.prop);
            values.put(AdDatabaseHelper.COLUMN_SINGLE_PLAYCOUNT, adItem.singlePlayCount);
            db.insert(TABLE_AD, null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Reads every ad row into a new AdItem, looking up each column index once before the loop;
     * parseProps is called after all fields are set. An empty table or missing database gives an
     * empty list. Each item is logged.
     */
    List<AdItem> loadAds() {
        AdItem adItem = null;
        List<AdItem> adItemList = new ArrayList<>();
        Cursor cursor = query(TABLE_AD, adColumns, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int adIdIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_ADID);
                int adUrlIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_ADURL);
                int adLinkIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_ADLINK);
                int positionIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_POSITION);
                int expiredTimeIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_EXPIREDTIME);
                int adFileIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_ADFILE);
                int propertyIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_PROP);
                int singlePlayCountIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_SINGLE_PLAYCOUNT);
                do {
                    adItem = new AdItem();
                    adItem.adId = cursor.getLong(adIdIdx);
                    adItem.adUrl = cursor.getString(adUrlIdx);
                    adItem.linkUrl = cursor.getString(adLinkIdx);
                    adItem.position = cursor.getString(positionIdx);
                    adItem.expireTime = cursor.getLong(expiredTimeIdx);
                    adItem.filePath = cursor.getString(adFileIdx);
                    adItem.prop = cursor.getString(propertyIdx);
                    adItem.singlePlayCount = cursor.getInt(singlePlayCountIdx);
                    adItem.parseProps();
                    adItemList.add(adItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Log.i(TAG, "====loadADItemList====");
        for(AdItem item : adItemList){
            Log.i(TAG, item.toString());
        }
        Log.i(TAG, "======================");
        return adItemList;
    }

    /**
     * Reads the queued reports; reportId comes from _id so each can be deleted after it is sent. A
     * stored clicked of -1 reads back as INVALID_CLICKED and stays out of the report URL.
     */
    List<AdReport> loadReports() {
        AdReport reportItem = null;
        List<AdReport> list = new ArrayList<AdReport>();
        Cursor cursor = query(TABLE_REPORT, reportColumns, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex(ID);
                int adIdIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_ADID);
                int clientIdIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_CLIENTID);
                int playTimeIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_PLAYTIME);
                int clickedIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_CLICKED);
                int cityIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_CITY);
                int modelIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_MODEL);
                int tokenIdx = cursor.getColumnIndex(AdDatabaseHelper.COLUMN_TOKEN);
                do {
                    reportItem = new AdReport();
                    reportItem.reportId = cursor.getLong(idIdx);
                    reportItem.adId = cursor.getLong(adIdIdx);
                    reportItem.clientId = cursor.getLong(clientIdIdx);
                    reportItem.playTime = cursor.getLong(playTimeIdx);
                    reportItem.clicked = cursor.getInt(clickedIdx);
                    reportItem.city = cursor.getString(cityIdx);
                    reportItem.model = cursor.getString(modelIdx);
                    reportItem.token = cursor.getString(tokenIdx);
                    list.add(reportItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Log.i(TAG, "====loadADReportItemList====");
        for(AdReport report : list){
            Log.i(TAG, report.toString());
        }
        Log.i(TAG, "============================");
        return list;
    }

    /**
     * Deletes every ad row; a null WHERE matches all rows.
     */
    private int clearAds() {
        return delete(TABLE_AD, null, null);
    }

    private static final String TAG = "CarAD_ADStorage";

    private static final String TABLE_AD = AdDatabaseHelper.TABLE_AD;

    private static final String TABLE_REPORT = AdDatabaseHelper.TABLE_REPORT;

    private static final String TABLE_MISC = AdDatabaseHelper.TABLE_MISC;

    private static final String COLUMN_ADID = AdDatabaseHelper.COLUMN_ADID;

    private static final String COLUMN_KEY = AdDatabaseHelper.COLUMN_KEY;

    private static final String COLUMN_VALUE = AdDatabaseHelper.COLUMN_VALUE;

    private static final String[] adColumns = AdDatabaseHelper.adColumns;

    private static final String[] reportColumns = AdDatabaseHelper.reportColumns;

    private static final String[] miscColumns = AdDatabaseHelper.miscColumns;

    private static final String ID = AdDatabaseHelper.ID;

    /**
     * File name the database is created under in the app's database directory.
     */
    private static final String DBNAME = "car_ad.db";
}
