/*
 * Holds one media save job: its place in a list, whether it is an image, the URL to fetch, and
 * where the file is written. The full constructor takes the download URL from the attached
 * HistoryData, choosing the image or video URL by the image flag. The empty constructor fills in
 * placeholder values that callers replace through the setters. Each setter returns this, so calls
 * can be chained, as in new SavingObject().setIndexInList(2).setIsImage(false).
 */
package lab.yahami.igetter.database.model.data;

import lab.yahami.igetter.database.model.history.HistoryData;

public class SavingObject {

    /**
     * Position of this item in its list; the empty constructor sets it to -1.
     */
    private int                                 mIndexInList;

    private boolean                             mIsImage;

    private String                              mDownloadUrl;

    private String                              mSavedPath;

    private String                              mFolderPath;

    private String                              mFileNameWithExt;

    private HistoryData                         mCurrentSavingMedia;

    public SavingObject(int indexInList, boolean isImg, String savePath, String mediaFolderPath, String fileNameWithExt, HistoryData currentDownloadedMedia) {
        mIndexInList = indexInList;
        mIsImage = isImg;
        // Both currentDownloadedMedia and its getInstaMedia() are dereferenced here, so neither
        // may be null; isImg true takes getImageUrl(), false takes getVideoUrl().
        mDownloadUrl = mIsImage ? currentDownloadedMedia.getInstaMedia().getImageUrl() : currentDownloadedMedia.getInstaMedia().getVideoUrl();
        mSavedPath = savePath;
        mFolderPath = mediaFolderPath;
        mFileNameWithExt = fileNameWithExt;
        mCurrentSavingMedia = currentDownloadedMedia;
    }

    public SavingObject() {
        // -1 means no list position; the empty strings and the null media mean nothing is set yet.
        mIndexInList = -1;
        mIsImage = true;
        mDownloadUrl = "";
        mSavedPath = "";
        mFolderPath = "";
        mFileNameWithExt = "";
        mCurrentSavingMedia = null;
    }

    public int getIndexInList() {
        return mIndexInList;
    }

    public SavingObject setIndexInList(int indexInList) {
        mIndexInList = indexInList;
        return this;
    }

    public boolean isImage() {
        return mIsImage;
    }

    public SavingObject setIsImage(boolean mIsImage) {
        this.mIsImage = mIsImage;
        return this;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public SavingObject setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
        return this;
    }

    public String getSavedPath() {
        return mSavedPath;
    }

    public SavingObject setSavedPath(String savedPath) {
        mSavedPath = savedPath;
        return this;
    }

    public HistoryData getCurrentSavingMedia() {
        return mCurrentSavingMedia;
    }

    public SavingObject setCurrentSavingMedia(HistoryData currentSavingMedia) {
        mCurrentSavingMedia = currentSavingMedia;
        return this;
    }

    public String getFileNameWithExt() {
        return mFileNameWithExt;
    }

    public SavingObject setFileNameWithExt(String fileName) {
        mFileNameWithExt = fileName;
        return this;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public SavingObject setFolderPath(String folderPath) {
        mFolderPath = folderPath;
        return this;
    }
}
