/*
 * Keeps a record of viewed posts in a content-provider table and reports each result to a View.
 * Each row holds the post URL, its id, the media object as Gson JSON, a timestamp and a video
 * flag, and loading parses the JSON back into media. Every callback is guarded by a null check on
 * the view, so results that arrive after onDestroy are dropped.
 */
package lab.yahami.igetter.mvp.history;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.provider.MediaContract;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.utils.Utils;

public class HistoryPresenterImpl implements HistoryContract.Presenter {

    private static final String TAG = HistoryPresenterImpl.class.getSimpleName();
    private HistoryContract.View iView;

    public HistoryPresenterImpl(HistoryContract.View iView) {
        this.iView = iView;
    }

    @Override
    public void loadHistoryList(Context context) {
        // Null projection, selection and sort order ask for every column of every row, in the
        // provider's default order.
        Cursor cursor = context.getContentResolver().query(MediaContract.TblHistory.CONTENT_URI, null, null, null, null);

        List<HistoryData> list = new ArrayList<>();
        // When moveToFirst is false the table is empty, and the view gets onNodataLoaded rather
        // than onLoadListSuccess with an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(convertHistoryCursorToData(cursor));
            } while (cursor.moveToNext());

            if (iView != null) {
                iView.onLoadListSuccess(list);
            }

        } else {
            if (iView != null) {
                iView.onNodataLoaded();
            }

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads only the row the cursor is on; the caller moves the cursor. date comes back as the
     * seconds value that addNewPost wrote.
     */
    private HistoryData convertHistoryCursorToData(Cursor cursor) {
        HistoryData historyData = new HistoryData();
        historyData.setInstaMedia(new Gson().fromJson(cursor.getString(cursor.getColumnIndex("metadata")), IG_4_ShortcodeMedia.class));
        historyData.setPostUrl(cursor.getString(cursor.getColumnIndex("post_url")));
        historyData.setSavedDate(cursor.getLong(cursor.getColumnIndex("date")));
        return historyData;
    }

    @Override
    public void addNewPost(Context context, HistoryData postData) {
        // A missing post or id is reported and the insert is skipped, so the view gets neither the
        // success nor the error callback.
        if (postData == null || postData.getInstaMedia() == null || postData.getInstaMedia().getId() == null) {
            CrashlyticsHelper.report(TAG, "[Solved] addNewPost", "id = null, prevent SQLiteConstraintException");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("post_url", postData.getPostUrl());
        values.put("post_id", postData.getInstaMedia().getId());
        values.put("metadata", new Gson().toJson(postData.getInstaMedia()));
        // date is taken from the clock here, not from postData, so it records when the row was
        // inserted, in seconds.
        values.put("date", Utils.getCurrentTimeInSeconds());
        values.put("is_video", postData.getInstaMedia().isVideo() ? 1 : 0);

        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.insert(
                    MediaContract.TblHistory.CONTENT_URI,
                    values
            );

            if (iView != null) {
                iView.onAddPostSuccess(postData);
            }

        } catch (SQLiteConstraintException e) {
            // An insert that a table constraint rejects is passed to the view with the exception's
            // message.
            e.printStackTrace();
            if (iView != null) {
                iView.onAddPostError(e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void deleteHistory(Context context, int postPos, String postId) {
        // Removes every row whose post_id matches; postPos plays no part in the query and is only
        // passed back to the view.
        context.getContentResolver().delete(
                MediaContract.TblHistory.CONTENT_URI,
                "post_id = ?",
                new String[]{postId}
        );

        if (iView != null) {
            iView.onDeleteSuccess(postPos);
        }
    }

    @Override
    public void clearHistory(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // A null selection deletes all rows of the history table.
            resolver.delete(
                    MediaContract.TblHistory.CONTENT_URI,
                    null,
                    null
            );

            if (iView != null) {
                iView.onClearHistorySuccess();
            }

        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            if (iView != null) {
                iView.onClearHistoryError(e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        iView = null;
    }
}
