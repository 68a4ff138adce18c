/*
 * Pairs a view told whether an old-data sync succeeded or failed with a presenter that starts the
 * sync from a file-list name.
 */
package lab.yahami.igetter.features.sync_old_data;

import android.content.Context;

import lab.yahami.igetter.mvp.IBasePresenter;

/**
 * + iGetter | Instagram Downloader +
 **/

public interface DataSyncContract {

    interface View {

        void onDataSyncSuccess();
        void onDataSyncError(String error);
    }

    interface Presenter extends IBasePresenter {
        void syncOldData(Context context, String fileListFileName);
    }
}
