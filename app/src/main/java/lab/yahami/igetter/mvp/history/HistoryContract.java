/*
 * Declares the callbacks a history screen receives and the operations its presenter offers for
 * loading, adding, deleting and clearing saved post records. Each presenter operation answers
 * through a matching success or error callback, and a load that finds no rows goes to
 * onNodataLoaded instead.
 */
package lab.yahami.igetter.mvp.history;

import android.content.Context;

import java.util.List;

import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.mvp.IBasePresenter;

public interface HistoryContract {

    interface View {
        void onLoadListSuccess(List<HistoryData> data);

        void onLoadListError(String errorMsg);

        void onNodataLoaded();

        void onAddPostSuccess(HistoryData postData);

        void onAddPostError(String errorMsg);

        /**
         * position is the index the caller passed to deleteHistory, returned unchanged so the view
         * can drop that row.
         */
        void onDeleteSuccess(int position);

        void onDeleteError(String errorMsg);

        void onClearHistorySuccess();

        void onClearHistoryError(String errorMsg);
    }

    interface Presenter extends IBasePresenter {

        void loadHistoryList(Context context);

        void addNewPost(Context context, HistoryData postData);

        void deleteHistory(Context context, int postPos, String postId);

        void clearHistory(Context context);
    }
}
