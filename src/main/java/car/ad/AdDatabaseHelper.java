/*
 * Defines and creates the SQLite schema behind AdStorage: an ad table, a table of play reports
 * waiting to be sent, and a key/value table used for play counters. AdStorage opens it through
 * getWritableDatabase, which runs onCreate on a new file or onUpgrade when the stored version is
 * older than VERSION. The column arrays below are what AdStorage passes to its queries, so they
 * must stay in step with the CREATE statements.
 */
package car.ad;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AdDatabaseHelper extends SQLiteOpenHelper {

    AdDatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder adBuilder = new StringBuilder();
        adBuilder.append("CREATE TABLE ").append(TABLE_AD).append(" (");
        // The server's ad id is the key, so each id can be stored once; AdStorage.replaceAds
        // empties the table before inserting a fresh list.
        adBuilder.append(COLUMN_ADID).append(" INTEGER PRIMARY KEY,");
        adBuilder.append(COLUMN_ADURL).append(" TEXT,");
        adBuilder.append(COLUMN_ADLINK).append(" TEXT,");
        adBuilder.append(COLUMN_POSITION).append(" TEXT,");
        adBuilder.append(COLUMN_EXPIREDTIME).append(" INTEGER,");
        adBuilder.append(COLUMN_ADFILE).append(" TEXT,");
        adBuilder.append(COLUMN_PROP).append(" TEXT,");
        adBuilder.append(COLUMN_SINGLE_PLAYCOUNT).append(" INTEGER");
        adBuilder.append(");");
        db.execSQL(adBuilder.toString());

        StringBuilder reportBuilder = new StringBuilder();
        reportBuilder.append("CREATE TABLE ").append(TABLE_REPORT).append(" (");
        // INTEGER PRIMARY KEY makes _id the SQLite row id, so insert assigns it and
        // AdStorage.insertReport keeps it as reportId for a later delete.
        reportBuilder.append(ID).append(" INTEGER PRIMARY KEY,");
        reportBuilder.append(COLUMN_ADID).append(" INTEGER,");
        reportBuilder.append(COLUMN_CLIENTID).append(" INTEGER,");
        reportBuilder.append(COLUMN_PLAYTIME).append(" INTEGER,");
        reportBuilder.append(COLUMN_CLICKED).append(" INTEGER DEFAULT 0,");
        reportBuilder.append(COLUMN_CITY).append(" TEXT,");
        reportBuilder.append(COLUMN_MODEL).append(" TEXT,");
        reportBuilder.append(COLUMN_TOKEN).append(" TEXT");
        reportBuilder.append(");");
        db.execSQL(reportBuilder.toString());

        StringBuilder miscBuilder = new StringBuilder();
        miscBuilder.append("CREATE TABLE ").append(TABLE_MISC).append(" (");
        // Unique key; AdStorage.putMiscValue updates the row for a key and only inserts when no
        // row matched.
        miscBuilder.append(COLUMN_KEY).append(" TEXT PRIMARY KEY,");
        miscBuilder.append(COLUMN_VALUE).append(" TEXT");
        miscBuilder.append(");");
        db.execSQL(miscBuilder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE IF EXISTS ").append(TABLE_AD);
        db.execSQL(sb.toString());

        sb = new StringBuilder();
        sb.append("DROP TABLE IF EXISTS ").append(TABLE_REPORT);
        db.execSQL(sb.toString());

        sb = new StringBuilder();
        sb.append("DROP TABLE IF EXISTS ").append(TABLE_MISC);
        db.execSQL(sb.toString());

        onCreate(db);
    }

    static final String TABLE_AD = "t_ad";

    static final String TABLE_REPORT = "t_report";

    static final String TABLE_MISC = "t_misc";

    static final String COLUMN_ADID = "f_adid";

    static final String COLUMN_ADURL = "f_adurl";

    static final String COLUMN_ADLINK = "f_adlink";

    static final String COLUMN_POSITION = "f_position";

    static final String COLUMN_EXPIREDTIME = "f_expiredtime";

    static final String COLUMN_ADFILE = "f_adfile";

    static final String COLUMN_PROP = "f_prop";

    static final String COLUMN_SINGLE_PLAYCOUNT = "f_singleplaycount";

    static final String COLUMN_CLIENTID ="f_clientid";

    static final String COLUMN_PLAYTIME = "f_playtime";

    static final String COLUMN_CLICKED = "f_clicked";

    static final String COLUMN_CITY = "f_city";

    static final String COLUMN_MODEL = "f_model";

    static final String COLUMN_TOKEN = "f_token";

    static final String COLUMN_KEY = "misc_key";

    static final String COLUMN_VALUE = "misc_value";

    static final String ID = "_id";

    /**
     * Raising this runs onUpgrade on existing installs, wiping the tables.
     */
    private static final int VERSION =  12;

    /**
     * Columns read by AdStorage.loadAds; it looks each up by name, so the order here does not
     * matter.
     */
    static final String[] adColumns = {
            COLUMN_ADID,
            COLUMN_ADURL,
            COLUMN_ADLINK,
            COLUMN_POSITION,
            COLUMN_EXPIREDTIME,
            COLUMN_ADFILE,
            COLUMN_PROP,
            COLUMN_SINGLE_PLAYCOUNT
    };

    static final String[] reportColumns = {
            ID,
            COLUMN_ADID,
            COLUMN_CLIENTID,
            COLUMN_PLAYTIME,
            COLUMN_CLICKED,
            COLUMN_CITY,
            COLUMN_MODEL,
            COLUMN_TOKEN
    };

    static final String[] miscColumns = {
            COLUMN_KEY,
            COLUMN_VALUE
    };
}
