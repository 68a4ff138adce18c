/*
 * Callbacks the host activity implements for its fragments. The base interface covers click
 * counting and loading indicators, and the download, history and storage variants add their own
 * actions. HistoryFragment requires its context to implement the history variant and throws on
 * attach otherwise.
 */
package lab.yahami.igetter.fragments;

import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;

/**
 * + iGetter | Instagram Downloader +
 **/

public interface FragmentListener {
    interface BaseFragmentListener {
        void onIncreaseClickCounter(int actionType, boolean isLong);
        void onShowLoading();
        void onHideLoading();
    }

    interface DownloadFragmentListener extends BaseFragmentListener {
        void onTriggerActionFromDownload(int actionType, String value);
        void onWebViewVisibilityChanged(int visibility);
        void onTriggerAddingHistoryToList(String postUrl, IG_4_ShortcodeMedia instaMedia);
        void onTriggerAddingDownloadToList(HistoryData getter, String filePath);
        HistoryData checkToGetUrlFromHistory(String contentUrl);
        boolean triggerCheckForPromotionPost();
        void onDoneFetchingUrl();
    }

    interface  HistoryFragmentListener extends BaseFragmentListener {
        void onTriggerActionFromHistory(int actionType, HistoryData historyData);
    }

    interface  StorageFragmentListener extends BaseFragmentListener {
        void onTriggerActionFromStorage(int actionType, HistoryData historyData);
        void onTriggerSyncOldData();
    }
}
