/*
 * Stores download records in one SQLite table and maps its rows to DownloadFile objects for the
 * IDatabaseExecutor interface. Each operation that touches the database follows the same shape.
 * open() puts a fresh writable connection into the shared database field, the work runs, and a
 * finally block calls close(), so no connection is held between calls. Queries turn cursor rows
 * into DownloadFile objects through convertCursorToObject, while inserts bind values in the column
 * order of SQL_INSERT_NEW_PROCESSING. Finished and unfinished downloads share the table and differ
 * only in their status column.
 */
package lab.yahami.downloader.database.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import android.database.SQLException;
import java.util.ArrayList;
import java.util.List;

import lab.yahami.downloader.common.Keys;
import lab.yahami.downloader.database.IDatabaseExecutor;
import lab.yahami.downloader.model.DownloadFile;

/**
 * It’s to access or manipulate the database
 */
public class DatabaseExecutor implements IDatabaseExecutor {
    private static final String TAG = DatabaseExecutor.class.getSimpleName()+" hamitest";

    /**
     * Set by open() and used by every operation until its finally block calls close(). It keeps
     * its last value after closing, which is why close() checks isOpen() as well as null.
     */
    private SQLiteDatabase database;
    /**
     * Hands out the connections, and close() shuts them through the helper rather than through the
     * database field.
     */
    private DatabaseOpenHelper dbHelper;
    
    /**
     * Only builds the helper; no connection exists until the first operation calls open().
     */
    public DatabaseExecutor(Context context) {
        dbHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Every operation opens and closes its own connection. Closing first means a connection is
     * never reused between calls.
     */
    public void open() throws SQLException {
        close();
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Does nothing when no database is open. Otherwise the helper closes the database it handed
     * out.
     */
    public void close() {
        if (database == null || !database.isOpen())
            return;

        dbHelper.close();
    }

    /**
     * Reads columns by position, in CREATE_PROCESSING_TABLE order with _id at 0, so reordering the
     * columns breaks this. A null in column 6 or 8 makes Integer.parseInt throw
     * NumberFormatException. The cursor must already be on a row.
     */
    public DownloadFile convertCursorToObject(Cursor cursor) {
        if (cursor == null)
            return null;
        DownloadFile downloadFile = new DownloadFile();
        
        downloadFile.setUrl(cursor.getString(1));
        downloadFile.setAbsolutePath(cursor.getString(2));
        downloadFile.setOriName(cursor.getString(3));
        downloadFile.setOriUrl(cursor.getString(4));
        downloadFile.setImageCache(cursor.getString(5));
        downloadFile.setPercent(Integer.parseInt(cursor.getString(6)));
        downloadFile.setSaveTime(cursor.getString(7));
        downloadFile.setDownloadStatus(Integer.parseInt(cursor.getString(8)));

        return downloadFile;
    }

    @Override
    public <T> boolean insertNewProcessingFile(T file) {
        // Stays true on the update branch even when no row changes, because updateProcessingFile
        // catches its own errors and returns 0.
        boolean result = true;
        try {
            DownloadFile _file = ((DownloadFile)file);
            String url = _file.getUrl();
            // queryAFile opens and closes its own connection, so the open() below starts a new
            // one. Example: a url already stored takes the update branch, and an unknown url is
            // inserted.
            DownloadFile storedFile = queryAFile(url);
            if(storedFile == null)
            {
                Log.i(TAG, "insert new where url = "+url);
                open();
                // The bind values follow the column order of SQL_INSERT_NEW_PROCESSING. Percent
                // and status are passed as strings.
                database.execSQL(DatabaseOpenHelper.SQL_INSERT_NEW_PROCESSING,
                        new String[]{_file.getUrl(),_file.getAbsolutePath(),_file.getOri_name(),_file.getOriUrl(),_file.getImageCache(),
                                String.valueOf(_file.getPercent()),_file.getSaveTime(),
                                String.valueOf(_file.getDownloadStatus())});
            }else
            {
                Log.i(TAG, "update where url = "+url);
                // The nested call opens and closes its own connection, so the close() in the
                // finally block then finds nothing open.
                updateProcessingFile(file);
            }
        } catch (Exception e) {
            // A failed cast, when file is not a DownloadFile, also ends here and makes the result
            // false.
            e.printStackTrace();
            result = false;
        } finally {
            close();
        }
        
        return result;
    }
    
    @Override
    public <T> int insertProcessingFiles(T[] files)
    {
        // Counts inserted rows and is reset to 0 on any failure, so a partial count is never
        // returned. Example: with three files where the second fails, the result is 0 and the
        // table keeps its old rows.
        int result = 0;
        try{
            open();
            // One transaction: a failed insert rolls back the delete and the inserts before it.
            database.beginTransaction();
            // An empty where clause deletes every row.
            database.delete(DatabaseOpenHelper.TABLE_PROCESSING, "", null);
            // An empty array still commits the delete, leaving the table empty with a result of 0.
            for (DownloadFile file : ((DownloadFile[]) files))
            {
                database.execSQL(DatabaseOpenHelper.SQL_INSERT_NEW_PROCESSING,
                        new String[]{file.getUrl(),file.getAbsolutePath(),file.getOri_name(),file.getOriUrl(),file.getImageCache(),
                                String.valueOf(file.getPercent()),file.getSaveTime(),
                                String.valueOf(file.getDownloadStatus())});
                result++;
            }
            database.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
            result = 0;
        }finally {
            // The inTransaction check skips endTransaction when no transaction was started. Ending
            // one without setTransactionSuccessful having run discards its changes.
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
            close();
        }
        return result;
    }

    @Override
    public <T> int updateProcessingFile(T file) {
        try {
            DownloadFile _file = ((DownloadFile)file);
            open();
            // Only path, image cache, percent, save time and status change. The url, original name
            // and original url keep their stored values.
            ContentValues values = new ContentValues();

            values.put(DatabaseOpenHelper.COL_PATH, _file.getAbsolutePath());
            values.put(DatabaseOpenHelper.COL_IMAGE_CACHE, _file.getImageCache());
            // Percent goes in as an integer here, while the insert paths bind it as a string.
            values.put(DatabaseOpenHelper.COL_PERCENT, _file.getPercent());
            values.put(DatabaseOpenHelper.COL_SAVE_TIME, _file.getSaveTime());
            values.put(DatabaseOpenHelper.COL_COMPLETED, _file.getDownloadStatus());

            // Returns the number of rows whose url matched, so 0 means either no match or a caught
            // error.
            return database.update(DatabaseOpenHelper.TABLE_PROCESSING, values, DatabaseOpenHelper.COL_URL +
                    "=?", new String[] { _file.getUrl() });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return 0;
    }

    @Override
    public List<DownloadFile> queryFileList() {
        // Stays null only if open() throws. Once the list exists, a later SQL failure returns it
        // empty or partly filled.
        List<DownloadFile> result = null;

        try {
            open();
            result = new ArrayList<>();

            Cursor cursor = database
                    .rawQuery(DatabaseOpenHelper.SELECT_ALL_FILES, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // below runs zero times.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                result.add(convertCursorToObject(cursor));
                cursor.moveToNext();
            }

            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }

        return result;
    }

    @Override
    public DownloadFile queryAFile(String url) {
        // A null url returns null without opening a connection.
        if (url == null)
            return null;
        DownloadFile result = null;

        try {
            open();

            Cursor cursor = database
                    .rawQuery(DatabaseOpenHelper.SELECT_A_FILE, new String[] { url });
            
            if (cursor != null && !cursor.isClosed()) {
                
                // If several rows share the url, only the first is read.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = convertCursorToObject(cursor);
                }
                
                cursor.close();
            }
        } catch (SQLException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            close();
        }

        return result;
    }

    @Override
    public DownloadFile queryAProcessingFile(String url) {
        if (url == null)
            return null;
        DownloadFile result = null;

        try {
            open();

            // Same steps as queryAFile with a different SQL constant. Null means no row matched or
            // the query failed with SQLException.
            Cursor cursor = database
                    .rawQuery(DatabaseOpenHelper.SELECT_AN_UNCOMPLETED_FILE, new String[] { url });
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = convertCursorToObject(cursor);
                }

                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }

        return result;
    }

    @Override
    public DownloadFile queryADownloadedFile(String url) {
        if (url == null)
            return null;
        DownloadFile result = null;

        try {
            open();

            // Same steps again with SELECT_A_DOWNLOADED_FILE, catching only SQLException.
            Cursor cursor = database
                    .rawQuery(DatabaseOpenHelper.SELECT_A_DOWNLOADED_FILE, new String[] { url });
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = convertCursorToObject(cursor);
                }

                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }

        return result;
    }

    @Override
    public List<DownloadFile> queryDownloadedList() {
        List<DownloadFile> result = null;

        try {
            open();
            // As in queryFileList, null means open() failed, while an empty list means no rows or
            // a later query failure.
            result = new ArrayList<>();


            Cursor cursor = database
                    .rawQuery(DatabaseOpenHelper.SELECT_ALL_FILES_DOWNLOADED, null);
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        result.add(convertCursorToObject(cursor));
                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }

        return result;
    }

    @Override
    public List<DownloadFile> queryProcessingList() {
        List<DownloadFile> result = null;

        try {
            open();
            result = new ArrayList<>();

            Cursor cursor = database
                    .rawQuery(DatabaseOpenHelper.SELECT_ALL_FILES_PROCESSING, null);

            if (cursor != null && !cursor.isClosed()) {
                // The getCount check makes an empty result skip the loop and return the empty
                // list.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        result.add(convertCursorToObject(cursor));
                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }

        return result;
    }

    /**
     * Finished rows stay in the same table, and only the status tells them apart. This sets
     * percent to 100 and status to 1 and stores the final path.
     */
    public int updateProcessingToDownloaded(String url,String path) {
        try {
            open();
            ContentValues values = new ContentValues();

            // Image cache and save time keep their stored values, and the url is only the match
            // key.
            values.put(DatabaseOpenHelper.COL_PATH, path);
            values.put(DatabaseOpenHelper.COL_PERCENT, 100);
            values.put(DatabaseOpenHelper.COL_COMPLETED, Keys.FileStatus.IS_COMPLETED);

            // Returns the count of updated rows. That is 0 if the url is not stored or an error
            // was caught.
            return database.update(DatabaseOpenHelper.TABLE_PROCESSING, values, DatabaseOpenHelper.COL_URL +
                    "=?", new String[] { url });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return 0;
    }

    /**
     * Deletes every row with this url and returns how many. Returns 0 on error.
     */
    public int deleteFiles(String url) {
        try {
            open();

            return database.delete(DatabaseOpenHelper.TABLE_PROCESSING, DatabaseOpenHelper.COL_URL +
                    "=?", new String[] { url });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return 0;
    }
}
