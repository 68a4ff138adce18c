/*
 * Tracks downloaded media in a content-provider table, matched on the downloaded file path, and
 * keeps it in step with the files on disk. addNewDownload inserts a row with the post URL, id,
 * Gson-serialized media, time and video flag. deleteDownload removes the row, then the file, and
 * asks the media scanner to rescan its folder. loadFullStorage first moves finished background
 * downloads into the table, then reads all rows and drops those whose file is gone before handing
 * the list to the view. Callbacks are skipped once onDestroy has cleared the view.
 */
package lab.yahami.igetter.mvp.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.media.MediaScannerConnection;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lab.yahami.downloader.database.sharepref.DownloadDoneDataInteractor;
import lab.yahami.igetter.database.model.data.SavingObject;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.provider.MediaContract;
import lab.yahami.igetter.database.sharepref.DownloadBackgroundDataInteractor;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.utils.Utils;

public class StoragePresenterImpl implements StorageContract.Presenter {

    private static final String TAG = StoragePresenterImpl.class.getSimpleName();

    private StorageContract.View iView;

    public StoragePresenterImpl(StorageContract.View iView) {
        this.iView = iView;
    }

    @Override
    public void onDestroy() {
        iView = null;
    }

    @Override
    public void loadVideoList() {

    }

    @Override
    public void loadImageList(Context context) {
        // Reads every row without looking at the files on disk; loadFullStorage is the variant
        // that also imports finished downloads and prunes rows with missing files.
        Cursor cursor = context.getContentResolver().query(MediaContract.TblStorage.CONTENT_URI, null, null, null, null);

        List<HistoryData> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(convertStorageCursorToData(cursor));
            } while (cursor.moveToNext());

            if (iView != null) {
                iView.onLoadListSuccess(list);
            }

        } else {
            if (iView != null) {
                iView.onListLoadedNoData();
            }

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Unlike the history conversion, this reads downloaded_path and leaves the saved date unset.
     */
    private HistoryData convertStorageCursorToData(Cursor cursor) {
        HistoryData data = new HistoryData();
        data.setInstaMedia(new Gson().fromJson(cursor.getString(cursor.getColumnIndex("metadata")), IG_4_ShortcodeMedia.class));
        data.setPostUrl(cursor.getString(cursor.getColumnIndex("post_url")));
        data.setDownloadedPath(cursor.getString(cursor.getColumnIndex("downloaded_path")));
        return data;
    }

    @Override
    public void addNewDownload(Context context, HistoryData data) {
        // Only the media and its id are checked here; data itself is used directly. A missing id
        // is reported and the insert is skipped with no callback.
        IG_4_ShortcodeMedia instaMedia = data.getInstaMedia();
        if (instaMedia == null || instaMedia.getId() == null) {
            CrashlyticsHelper.report(TAG, "[Solved] addNewDownload", "id = null, prevent SQLiteConstraintException");
            return;
        }

        // This path is handed back in onAddDownloadSuccess so the view can tell which file was
        // added.
        String downloadedPath = data.getDownloadedPath();
        String postUrl = data.getPostUrl();


        ContentValues values = new ContentValues();
        values.put("post_url", postUrl);
        values.put("post_id", instaMedia.getId());
        values.put("metadata", new Gson().toJson(instaMedia));
        values.put("date", Utils.getCurrentTimeInSeconds());
        values.put("is_video", instaMedia.isVideo() ? 1 : 0);

        // downloaded_path is the column that deleteDownload and the pruning in loadFullStorage
        // match on.
        values.put("downloaded_path", data.getDownloadedPath());

        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.insert(
                    MediaContract.TblStorage.CONTENT_URI,
                    values
            );

            if (iView != null) {
                iView.onAddDownloadSuccess(downloadedPath, data);
            }

        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            if (iView != null) {
                iView.onAddDownloadError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Does nothing when the file is already gone, and the scanner is called only after a delete
     * that succeeds.
     */
    private void deleteFile(Context context, String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.delete()) {
                AppLog.i(TAG, "file Deleted :" + path);
                // The parent folder's path, not the deleted file's, is what gets handed to the
                // scanner.
                callBroadCastDeletion(context, file.getParent());
            } else {
                AppLog.i(TAG, "file not Deleted :" + path);
            }
        }
    }

    private void callBroadCastDeletion(Context context, String dirPath) {
        // The completion callback only logs the scanned path and URI; nothing waits on it.
        MediaScannerConnection.scanFile(context, new String[]{dirPath}, null, (path, uri) -> AppLog.i("ExternalStorage", "Scanned " + path + ": uri=" + uri));
    }

    @Override
    public void deleteDownload(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // The row is deleted first, then the file. If the file cannot be removed, the row is
            // still gone and the view is still told of success.
            resolver.delete(
                    MediaContract.TblStorage.CONTENT_URI,
                    "downloaded_path = ?",
                    new String[]{path}
            );
            deleteFile(context, path);

            if (iView != null) {
                iView.onDeleteDownloadSuccess(path);
            }

        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            if (iView != null) {
                iView.onDeleteDownloadError(e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void loadFullStorage(Context ctx) {

        //-------------- add new item (from download background) --------------
        List<String> listDownloadDoneFiles = DownloadDoneDataInteractor.getDownloadDoneFiles(ctx);
        // Each finished path is compared case-insensitively with the downloaded path of every
        // saved background entry. For example, a finished path equal to an entry's path adds that
        // entry's media as a new row and deletes the entry by its saved path.
        if (listDownloadDoneFiles != null && listDownloadDoneFiles.size() > 0) {
            List<SavingObject> listDownloadInBg = DownloadBackgroundDataInteractor.getHistoryDataOfDownloadInBackground(ctx);
            if (listDownloadInBg != null && listDownloadInBg.size() > 0) {
                for (String path : listDownloadDoneFiles) {
                    for (SavingObject item : listDownloadInBg) {
                        if (path.equalsIgnoreCase(item.getCurrentSavingMedia().getDownloadedPath())) {
                            AppLog.d(TAG, "addNewDownload " + path);
                            addNewDownload(ctx, item.getCurrentSavingMedia());
                            // Only this entry goes; downloads still running keep theirs.
                            DownloadBackgroundDataInteractor.delete(ctx, item.getSavedPath());
                        }
                    }
                }
            }
            // Runs even when no background entry matched, so finished paths without a match are
            // dropped, not retried.
            DownloadDoneDataInteractor.clear(ctx);//final step clear for next loop.
        }

        // The query runs after the import above, so rows added there are included.
        Cursor cursor = ctx.getContentResolver().query(MediaContract.TblStorage.CONTENT_URI, null, null, null, null);

        List<HistoryData> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(convertStorageCursorToData(cursor));
            } while (cursor.moveToNext());

            /*filter here*/
            Iterator<HistoryData> it = list.listIterator();
            while (it.hasNext()) {
                HistoryData item = it.next();
                // Each row whose file is missing is deleted from the table without a view
                // callback. For example, 5 rows with 2 missing files give the view a list of 3.
                File path = new File(item.getDownloadedPath());
                if (!path.exists()) {
                    deleteDownloadInternally(ctx, item.getDownloadedPath());
                    it.remove(); //remove through the iterator to avoid ConcurrentModificationException
                }
            }

            if (iView != null) {
                iView.onLoadListSuccess(list);
            }

        } else {
            // If pruning empties the list, it is still sent through onLoadListSuccess;
            // onListLoadedNoData fires only when the table itself had no rows.
            if (iView != null) {
                iView.onListLoadedNoData();
            }

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    //no iView notification
    private void deleteDownloadInternally(Context context, String path) {
        // This uses the same row-then-file order as deleteDownload. Its only caller passes paths
        // whose file was just found missing, so deleteFile finds nothing and no rescan runs.
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.delete(
                    MediaContract.TblStorage.CONTENT_URI,
                    "downloaded_path = ?",
                    new String[]{path}
            );
            deleteFile(context, path);

        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }
}
