/*
 * Declares the callbacks for a saved-downloads screen and the presenter operations that list, add
 * and delete downloaded media. Each operation answers through paired success and error callbacks,
 * and a list with no rows goes to onListLoadedNoData.
 */
package lab.yahami.igetter.mvp.storage;

import android.content.Context;

import java.util.List;

import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.mvp.IBasePresenter;

public interface StorageContract {

    interface View {
        void onLoadingList();

        void onLoadListSuccess(List<HistoryData> list);

        void onLoadListError(String error);

        void onListLoadedNoData();

        void onAddDownloadSuccess(String path, HistoryData historyData);

        void onAddDownloadError(String error);

        void onDeleteDownloadSuccess(String path);

        void onDeleteDownloadError(String error);


    }

    interface Presenter extends IBasePresenter {
        void loadVideoList();
        void loadImageList(Context context);

        void addNewDownload(Context context, HistoryData historyData);

        void deleteDownload(Context context, String path);

        void loadFullStorage(Context ctx);
    }
}
