/*
 * Keeps one SQLite helper per application context and defines the downloads table, whose path
 * column is unique; insert writes a record and replaces the old row when the new one clashes with
 * it on path or on id.
 */
package hami.instavideodownloader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of the older version's downloaded files (database "hami_downloads.db", table
 * "downloads"); records are built by UrlUtils.buildRecord.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_DOWNLOADS = "downloads";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_FOLDER = "folder";
	public static final String COLUMN_SHARE_URL = "share_url";
	public static final String COLUMN_SAVED_AT = "saved_at";

	private static final String DATABASE_NAME = "hami_downloads.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Shared helper; getInstance builds a new one when it is called with a different application
	 * context.
	 */
	private static DatabaseHelper instance;
	private final Context appContext;

	private DatabaseHelper(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	/** One helper per application. */
	public static synchronized DatabaseHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new DatabaseHelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each stored path is unique, so one file maps to at most one row; saved_at holds
		// milliseconds from System.currentTimeMillis as UrlUtils.buildRecord fills it.
		db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_PATH + " TEXT NOT NULL UNIQUE, "
				+ COLUMN_NAME + " TEXT, "
				+ COLUMN_FOLDER + " TEXT, "
				+ COLUMN_SHARE_URL + " TEXT, "
				+ COLUMN_SAVED_AT + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every stored record and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
		onCreate(db);
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	/** Stores the record; a record for a file already stored replaces it. Returns the row id. */
	public long insert(ContentValues record) {
		// CONFLICT_REPLACE deletes the row that clashes on the unique path or on _id before
		// inserting, so a record from UrlUtils.buildRecord, which carries the existing _id, keeps
		// that id.
		return getDatabase().insertWithOnConflict(TABLE_DOWNLOADS, null, record,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
