/*
 * Legacy history record filled by Gson from matching field names; only the absolute path has a
 * getter.
 */
package lab.yahami.igetter.features.sync_old_data.legacy_models;

public class DownloadHistoryObject {
    private String mAbsolutePath;
    private String mContainedFolder;
    private String mFileName;
    private String mShareInstagram;

    public DownloadHistoryObject() {

    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }
}
