/*
 * Creates the SQLite file that holds the history and storage tables, with schema text built from
 * the constants in TableContract. SQLiteOpenHelper calls onCreate when the file does not yet
 * exist, and both tables are created there in order.
 */
package lab.yahami.igetter.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lab.yahami.igetter.database.sqlite.TableContract.HistoryTable;
import lab.yahami.igetter.database.sqlite.TableContract.StorageTable;

public class MediaDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "igetter.db";
    //change it if upgrading
    public static final int DATABASE_VERSION = 1;
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * History rows are unique by post_id, so a second insert for the same post conflicts, and the
     * provider's replace strategy turns that into a replacement. Inserts without post_url or
     * metadata fail because those columns are NOT NULL. is_video defaults to 0.
     */
    private static final String SQL_CREATE_TABLE_HISTORY =
            "CREATE TABLE " + HistoryTable.TABLE_NAME + " (" +
                    HistoryTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    HistoryTable.COLUMN_POST_ID + TEXT_TYPE + " NOT NULL UNIQUE" + COMMA_SEP +
                    HistoryTable.COLUMN_POST_URL + TEXT_TYPE + " NOT NULL" + COMMA_SEP +
                    HistoryTable.COLUMN_METADATA + TEXT_TYPE + " NOT NULL" + COMMA_SEP +
                    HistoryTable.COLUMN_DATE + TEXT_TYPE + COMMA_SEP +
                    HistoryTable.COLUMN_IS_VIDEO + INTEGER_TYPE + " DEFAULT 0" +
                    ")";
    /**
     * Storage rows are unique by downloaded_path instead, so one post may appear in several rows
     * with different files. All other columns here may be null.
     */
    private static final String SQL_CREATE_TABLE_DOWNLOAD =
            "CREATE TABLE " + StorageTable.TABLE_NAME + " (" +
                    StorageTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    StorageTable.COLUMN_POST_ID + TEXT_TYPE + COMMA_SEP +
                    StorageTable.COLUMN_POST_URL + TEXT_TYPE + COMMA_SEP +
                    StorageTable.COLUMN_METADATA + TEXT_TYPE + COMMA_SEP +
                    StorageTable.COLUMN_DATE + TEXT_TYPE + COMMA_SEP +
                    StorageTable.COLUMN_IS_VIDEO + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    StorageTable.COLUMN_DOWNLOADED_PATH + TEXT_TYPE + " NOT NULL UNIQUE" +
                    ")";

    public MediaDatabaseHelper(Context context) {
        // The file is not opened here; that happens on the first getReadableDatabase or
        // getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_HISTORY);
        db.execSQL(SQL_CREATE_TABLE_DOWNLOAD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
