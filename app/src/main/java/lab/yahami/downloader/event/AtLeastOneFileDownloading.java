/*
 * Holds one flag saying whether any download is running and pushes each change of it to a single
 * registered listener. The setter stores the value before calling the listener, so the listener
 * can read the new state through the getter.
 */
package lab.yahami.downloader.event;

public class AtLeastOneFileDownloading {
    private boolean mIsAtLeastOneDownloading = false;
    private OnDownloadStatusChanged mOnDownloadStatusChanged;

    public boolean isIsAtLeastOneDownloading() {
        return mIsAtLeastOneDownloading;
    }

    public void setAtLeastOneDownloading(boolean atLeastOneDownloading) {
        mIsAtLeastOneDownloading = atLeastOneDownloading;
        if (mOnDownloadStatusChanged != null)
            mOnDownloadStatusChanged.onDownloadStatusChanged(atLeastOneDownloading);
    }

    public interface OnDownloadStatusChanged {
        void onDownloadStatusChanged(boolean atLeastOneDownloading);
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnDownloadStatusChanged(OnDownloadStatusChanged onDownloadStatusChanged) {
        mOnDownloadStatusChanged = onDownloadStatusChanged;
    }
}
