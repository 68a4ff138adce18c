/*
 * Serves the history and storage tables through Android's ContentProvider API. A static UriMatcher
 * maps each incoming URI to a list code or a single-row code. Every operation switches on that
 * code to pick the table, and for single rows it adds an id condition built from the last path
 * segment. The helper is created once in onCreate, and each call asks it for a readable or
 * writable database. Inserts, and any update or delete that changes at least one row, call
 * notifyChange so that cursors registered through setNotificationUri can refresh.
 */
package lab.yahami.igetter.database.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import lab.yahami.igetter.database.sqlite.MediaDatabaseHelper;
import lab.yahami.igetter.database.sqlite.TableContract;

public class MediaProvider extends ContentProvider {

    // Used for the UriMatcher
    private static final int STORAGE_LIST = 1;
    private static final int STORAGE_ID = 2;
    private static final int HISTORY_LIST = 5;
    private static final int HISTORY_ID = 6;

    /**
     * Filled once in the static block at the end of the class, before any instance exists. A URI
     * that matches nothing returns NO_MATCH, which falls to each switch's default branch and
     * throws.
     */
    private static final UriMatcher URI_MATCHER;

    //Stores and manages the underlying database
    private MediaDatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // Only constructs the helper. The database file is created or opened on the first
        // getReadableDatabase or getWritableDatabase call. Returning true reports that the
        // provider started.
        mDbHelper = new MediaDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Unknown URIs throw here instead of returning null.
        switch (URI_MATCHER.match(uri)) {
            case STORAGE_LIST:
                return MediaContract.TblStorage.MIME_CONTENT_TYPE;
            case STORAGE_ID:
                return MediaContract.TblStorage.MIME_CONTENT_ITEM_TYPE;
            case HISTORY_LIST:
                return MediaContract.TblHistory.MIME_CONTENT_TYPE;
            case HISTORY_ID:
                return MediaContract.TblHistory.MIME_CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case STORAGE_LIST:
                qb.setTables(TableContract.StorageTable.TABLE_NAME);
                // The default sort applies only to list URIs. Single-row queries keep whatever
                // sortOrder the caller passed, which may be null.
                if (TextUtils.isEmpty(sortOrder)) sortOrder = MediaContract.TblStorage.SORT_ORDER_DEFAULT;
                break;
            case STORAGE_ID:
                // The "#" pattern only matches a numeric segment, so the appended clause compares
                // _id with a plain number. SQLiteQueryBuilder combines this clause with the
                // caller's selection using AND.
                qb.setTables(TableContract.StorageTable.TABLE_NAME);
                // limit query to one row at most:
                qb.appendWhere(TableContract.StorageTable._ID + " = " + uri.getLastPathSegment());
                break;
            case HISTORY_LIST:
                qb.setTables(TableContract.HistoryTable.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) sortOrder = MediaContract.TblHistory.SORT_ORDER_DEFAULT;
                break;
            case HISTORY_ID:
                qb.setTables(TableContract.HistoryTable.TABLE_NAME);
                // limit query to one row at most:
                qb.appendWhere(TableContract.HistoryTable._ID + " = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Group-by and having are not used. The caller's selection and args apply on top of any
        // appended id clause.
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the returned cursor hear later notifyChange calls for the requested URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    // Inserts into the list table and returns the URI of the new row
    @Override
    public Uri insert(Uri uri, ContentValues values) throws SQLiteConstraintException {
        // This first switch rejects item URIs and unknown URIs before the database is opened for
        // writing.
        switch (URI_MATCHER.match(uri)){
            case HISTORY_LIST:
            case STORAGE_LIST:
                break;
            default:
                throw new IllegalArgumentException(
                        "Unsupported URI for insertion: " + uri);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long id;
        switch (URI_MATCHER.match(uri)){
            case HISTORY_LIST:
                // With CONFLICT_REPLACE, a clash on a UNIQUE column (post_id in history,
                // downloaded_path in storage) deletes the old row and inserts the new one. When
                // the values carry no _id, the new row gets a fresh _id, so saving the same post
                // again replaces the row instead of failing.
                id = db.insertWithOnConflict(TableContract.HistoryTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                return getUriForId(id, uri);
            case STORAGE_LIST:
                id = db.insertWithOnConflict(TableContract.StorageTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                return getUriForId(id, uri);
        }
        throw new IllegalArgumentException(
                "Unsupported URI for insertion: " + uri);
    }

    /**
     * A Uri object with the URI of the new row, and an ID for that row
     * appended on to the end.
     */
    private Uri getUriForId(long id, Uri uri) {

        // insertWithOnConflict returns -1 on failure, so only a positive id produces a URI. For
        // example, id 12 on .../tbl_history gives .../tbl_history/12, and that item URI is the one
        // that gets notified.
        if (id > 0) {
            Uri itemUri = ContentUris.withAppendedId(uri, id);
            // Notifying the observer
            getContext().getContentResolver().notifyChange(itemUri, null);

            return itemUri;
        }
        // s.th. went wrong:
        throw new SQLException("Problem while inserting into uri: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rowsDeleted;
        String rowId;
        String where;

        // List URIs pass the caller's selection through untouched, and a null selection deletes
        // every row of the table.
        switch (URI_MATCHER.match(uri)) {
            case STORAGE_LIST:
                rowsDeleted = db.delete(TableContract.StorageTable.TABLE_NAME, selection, selectionArgs);
                break;
            case HISTORY_LIST:
                rowsDeleted = db.delete(TableContract.HistoryTable.TABLE_NAME, selection, selectionArgs);
                break;
            // The id is inlined, so selectionArgs bind only to the "?" marks in the caller's
            // selection. For example, "_id = 7 AND (post_id = ?)" takes one arg.
            case STORAGE_ID:
                // The matcher guarantees this segment is all digits.
                rowId = uri.getLastPathSegment();
                where = TableContract.StorageTable._ID + " = " + rowId;
                // The caller's selection is wrapped in parentheses, so an OR inside it cannot
                // widen the match beyond this id.
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                rowsDeleted = db.delete(TableContract.StorageTable.TABLE_NAME, where, selectionArgs);
                break;
            case HISTORY_ID:
                rowId = uri.getLastPathSegment();
                where = TableContract.HistoryTable._ID + " = " + rowId;
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                rowsDeleted = db.delete(TableContract.HistoryTable.TABLE_NAME, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notifying the observer
        if (rowsDeleted > 0) {
            // Notifies on the request URI, list or item, and skips notification when nothing was
            // deleted.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rowsUpdated;
        String rowId;
        String where;

        // Mirrors delete. List URIs use the caller's selection as is, so a null selection updates
        // every row. Item URIs AND the numeric id with the caller's selection in parentheses, so
        // .../tbl_storage/3 with "is_video = 1" becomes "_id = 3 AND (is_video = 1)".
        switch (URI_MATCHER.match(uri)) {
            case STORAGE_LIST:
                rowsUpdated = db.update(TableContract.StorageTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case HISTORY_LIST:
                rowsUpdated = db.update(TableContract.HistoryTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case STORAGE_ID:
                rowId = uri.getLastPathSegment();
                where = TableContract.StorageTable._ID + " = " + rowId;
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                rowsUpdated = db.update(TableContract.StorageTable.TABLE_NAME, values, where, selectionArgs);
                break;
            case HISTORY_ID:
                rowId = uri.getLastPathSegment();
                where = TableContract.HistoryTable._ID + " = " + rowId;
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                rowsUpdated = db.update(TableContract.HistoryTable.TABLE_NAME, values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notifying the observer
        if (rowsUpdated > 0) {
            // No notification is sent when zero rows changed, so observers are not woken for no-op
            // updates.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    static {
        // Each "#" route accepts one numeric segment, so "tbl_storage/abc" matches nothing and is
        // rejected by every method.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI(MediaContract.AUTHORITY, "tbl_storage", STORAGE_LIST);
        URI_MATCHER.addURI(MediaContract.AUTHORITY, "tbl_storage/#", STORAGE_ID);
        URI_MATCHER.addURI(MediaContract.AUTHORITY, "tbl_history", HISTORY_LIST);
        URI_MATCHER.addURI(MediaContract.AUTHORITY, "tbl_history/#", HISTORY_ID);
    }
}
