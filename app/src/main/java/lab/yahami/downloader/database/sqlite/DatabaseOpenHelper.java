/*
 * Defines the SQLite schema for a single processing table and the SQL strings used against it, and
 * lets SQLiteOpenHelper create or rebuild the database file. Rows get an autoincrement _id, are
 * looked up by url, and are split by the completed column into finished and unfinished downloads.
 * Insert and update statements use ? placeholders whose bind order must follow the column order
 * written in each string.
 */
package lab.yahami.downloader.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseOpenHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "download.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * every stored row.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String TABLE_PROCESSING = "processing";
    public static final String COL_URL = "url";
    public static final String COL_PATH = "absolute_path";
    public static final String COL_ORI_NAME = "ori_name";
    public static final String COL_ORI_URL = "ori_url";
    public static final String COL_IMAGE_CACHE = "image_cache";
    public static final String COL_PERCENT = "percent";
    public static final String COL_SAVE_TIME = "save_time";
    public static final String COL_COMPLETED = "completed";

    /**
     * Eight placeholders bind in order: url, path, original name, original url, image cache,
     * percent, save time, completed.
     */
    public static final String SQL_INSERT_NEW_PROCESSING = "insert into "+TABLE_PROCESSING+
            " ("+COL_URL+", "+COL_PATH+", "+COL_ORI_NAME+", "+COL_ORI_URL+", "+COL_IMAGE_CACHE+
            ", "+COL_PERCENT+", "+COL_SAVE_TIME+", "+COL_COMPLETED+") " +
            "values (?, ?, ?, ?,?,?,?, ?);";

    /**
     * The url bound last selects the row; the first five placeholders set path, image cache,
     * percent, save time and completed, while original name and original url keep their inserted
     * values.
     */
    public static final String SQL_UPDATE_PROCESSING = "update "+TABLE_PROCESSING+" set " +
            COL_PATH+"=?,"+COL_IMAGE_CACHE+"=?,"+COL_PERCENT+"=?,"+COL_SAVE_TIME+"=?," +
            COL_COMPLETED+"=?  " +
            "where "+COL_URL+"=?;";

    private static final String CREATE_PROCESSING_TABLE = "CREATE TABLE "
            + TABLE_PROCESSING + " (_id"
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_URL + " VARCHAR(255), "
            + COL_PATH + " VARCHAR(255), " + COL_ORI_NAME + " VARCHAR(100), "+COL_ORI_URL+" VARCHAR(255), "+COL_IMAGE_CACHE+" VARCHAR(255), "
            + COL_PERCENT + " INTEGER, " +
            COL_SAVE_TIME + " VARCHAR(15), "+
            COL_COMPLETED + " INTEGER);";

    public static final String SELECT_ALL_FILES = "select * from "+TABLE_PROCESSING+" ORDER BY _id DESC;";
    public static final String SELECT_A_FILE = "select * from "+TABLE_PROCESSING+" where "+COL_URL+"=?";
    /**
     * Only completed=0 counts here, while the uncompleted lookup below uses <>1, so a row whose
     * completed value is, for example, 2 is found by url but is missing from this list.
     */
    public static final String SELECT_ALL_FILES_PROCESSING = "select * from "+TABLE_PROCESSING+" where "+COL_COMPLETED+"=0 ORDER BY _id DESC;";
    public static final String SELECT_AN_UNCOMPLETED_FILE = "select * from "+TABLE_PROCESSING+" where "+COL_URL+"=? AND "+COL_COMPLETED+"<>1;";
    public static final String SELECT_A_DOWNLOADED_FILE = "select * from "+TABLE_PROCESSING+" where "+COL_URL+"=? AND "+COL_COMPLETED+"=1;";
    public static final String SELECT_ALL_FILES_DOWNLOADED = "select * from "+TABLE_PROCESSING+" where "+COL_COMPLETED+"=1 ORDER BY _id DESC;";

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_PROCESSING_TABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("drop table if exists "+TABLE_PROCESSING);
            onCreate(db);
        }
    }
}
