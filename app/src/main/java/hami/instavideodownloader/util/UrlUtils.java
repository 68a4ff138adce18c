package hami.instavideodownloader.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import hami.instavideodownloader.database.DatabaseHelper;

/**
 * Builds the records of downloaded files for hami.instavideodownloader.database.DatabaseHelper.
 */
public class UrlUtils {

	/**
	 * A record of the downloaded file at filePath and the link it may be shared with. A file
	 * already stored keeps its row id. Throws when the file is not there.
	 */
	public static ContentValues buildRecord(SQLiteDatabase db, String filePath, String shareUrl)
			throws IOException {
		if (filePath == null || filePath.isEmpty()) {
			throw new FileNotFoundException("no file path");
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			throw new FileNotFoundException(filePath);
		}
		String path = file.getCanonicalPath();

		ContentValues record = new ContentValues();
		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOADS,
				new String[] { DatabaseHelper.COLUMN_ID },
				DatabaseHelper.COLUMN_PATH + " = ?", new String[] { path }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				record.put(DatabaseHelper.COLUMN_ID, cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		record.put(DatabaseHelper.COLUMN_PATH, path);
		record.put(DatabaseHelper.COLUMN_NAME, file.getName());
		record.put(DatabaseHelper.COLUMN_FOLDER, file.getParent());
		record.put(DatabaseHelper.COLUMN_SHARE_URL, shareUrl == null ? "" : shareUrl);
		record.put(DatabaseHelper.COLUMN_SAVED_AT, System.currentTimeMillis());
		return record;
	}
}
