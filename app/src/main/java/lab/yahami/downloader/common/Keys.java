/*
 * Groups string keys for broadcasts and download settings, plus integer file status codes, as
 * constants on nested interfaces so callers share one spelling of each.
 */
package lab.yahami.downloader.common;

public interface Keys {

    interface BroadcastKey{
        String BROADCAST_URL = "broadcast_url";
        String BROADCAST_CODE = "broadcast_code";
        String BROADCAST_PERCENT = "broadcast_percent";
    }

    interface DownloadKey {
        String DOWNLOAD_URL = "starting_download_input_url";
        String FOLDER_CACHE = "DOWNLOAD_FOLDER_CACHE";
        String HISTORY_FILE_PATH = "DOWNLOAD_HISTORY_FILE_PATH";
        String HISTORY_FILE_NAME = "DOWNLOAD_HISTORY_FILE_NAME";
        String DIALOG_SHOW_BACK = "DOWNLOAD_DIALOG_SHOW_BACK";
    }

    /**
     * Each value is distinct, and failed is the only negative code.
     */
    interface FileStatus {
        int IS_COMPLETED = 1;
        int IS_PAUSED = 0;
        int IS_FAILED = -1;
        int IS_DOWNLOADING = 2;
    }
}
