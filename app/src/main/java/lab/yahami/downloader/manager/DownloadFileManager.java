/*
 * Launches the download dialog activity with a URL and stored history parameters, and inserts
 * download records into the database. One instance is created lazily from the first context passed
 * to getInstance. The context is held weakly, so the launch methods do nothing once it has been
 * collected. History folder, file name and path start as empty strings and are copied into every
 * dialog intent until setDownloadHistoryParameters replaces them.
 */
package lab.yahami.downloader.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;

import lab.yahami.downloader.common.Keys;
import lab.yahami.downloader.database.sqlite.DatabaseExecutor;
import lab.yahami.downloader.model.DownloadFile;
import lab.yahami.downloader.ui.activity.download_dialog.DownloadDialogActivity;

public class DownloadFileManager {
    private static final String TAG = DownloadFileManager.class.getSimpleName();

    /**
     * Set by the first getInstance call and never cleared by this class.
     */
    private static DownloadFileManager singleton;
    /**
     * Weak, so the manager does not keep the context alive; get may return null.
     */
    private WeakReference<Context> mWrContext;

    private DatabaseExecutor mDatabaseExecutor;

    private String mHistoryFolderCache = "";
    private String mHistoryFileName = "";
    private String mHistoryFilePath = "";


    /**
     * Leaves the context and executor null; getInstance uses only the context constructor.
     */
    private DownloadFileManager(){

    }
    private DownloadFileManager(Context context){
        mWrContext = new WeakReference<>(context);
        mDatabaseExecutor = new DatabaseExecutor(context);
   }

   /**
    * Only the first call's context is used; a later call with another context returns the same
    * instance, still bound to the first one.
    */
   public static DownloadFileManager getInstance(Context context){
       if(singleton == null){
           singleton = new DownloadFileManager(context);
       }

       return singleton;
   }

    /**
     * Opens the download dialog and starts downloading the given url.
     */
    public void startDownloadService(String url){
       // Null only for an instance built by the no-argument constructor.
       if (mWrContext == null){
           return;
       }

       Context context = mWrContext.get();

       // The referenced context was collected, so nothing is launched.
       if(context == null){
           return;
       }

        Intent dialogIntent = new Intent(context, DownloadDialogActivity.class);
        dialogIntent.putExtra(Keys.DownloadKey.DOWNLOAD_URL,
                url);
       // These extras are empty strings unless setDownloadHistoryParameters ran earlier.
       dialogIntent.putExtra(Keys.DownloadKey.FOLDER_CACHE, mHistoryFolderCache);
       dialogIntent.putExtra(Keys.DownloadKey.HISTORY_FILE_NAME, mHistoryFileName);
       dialogIntent.putExtra(Keys.DownloadKey.HISTORY_FILE_PATH, mHistoryFilePath);


       context.startActivity(dialogIntent);
    }

    @Deprecated
    public void openDownloadDialog(boolean isUserFirstTime) {
        if (mWrContext == null){
            return;
        }

        Context context = mWrContext.get();

        if(context == null){
            return;
        }

        Intent dialogIntent = new Intent(context, DownloadDialogActivity.class);

        dialogIntent.putExtra(Keys.DownloadKey.FOLDER_CACHE, mHistoryFolderCache);
        dialogIntent.putExtra(Keys.DownloadKey.HISTORY_FILE_NAME, mHistoryFileName);
        dialogIntent.putExtra(Keys.DownloadKey.HISTORY_FILE_PATH, mHistoryFilePath);

        // DIALOG_SHOW_BACK is added only for returning users, and then always with the value
        // false; first-time users get no such extra.
        if (!isUserFirstTime) {
            dialogIntent.putExtra(Keys.DownloadKey.DIALOG_SHOW_BACK,
                    isUserFirstTime);
        }

        context.startActivity(dialogIntent);
    }

    @Deprecated
    public void setDownloadHistoryParameters(String folderCache, String fileName, String filePath) {
        mHistoryFolderCache = folderCache;

        mHistoryFileName = fileName;

        mHistoryFilePath = filePath;

        Log.i(TAG, String.format("1:%s 2:%s 3:%s", folderCache, fileName, filePath));
    }

    /**
     * @param downloadFileList
     * @return how many successfully added to download list
     */
    @Deprecated
    public int addMultiDownloadToList(DownloadFile[] downloadFileList) {
        // A null or empty array counts as zero added.
        if((downloadFileList == null) || (downloadFileList.length == 0)){
            return 0;
        }

        int result = 0;
        // Each element is tried on its own; a rejected one does not stop the rest.
        for(DownloadFile downloadFile : downloadFileList){
            if(addDownloadToList(downloadFile)){
                result++;
            }

        }

        return result;
    }

    /**
     * add a download file into database.
     *
     * @param downloadFile a download file to be added
     * @return if successfully insterted into database, return true, return false otherwise.
     */
    public boolean addDownloadToList(DownloadFile downloadFile) {
        if(downloadFile == null){
            return false;
        }

        // A record needs both a non-empty URL and a non-empty absolute path; if either is missing
        // it is rejected before the database is touched.
        if(
                (downloadFile.getUrl() == null) || (downloadFile.getUrl().isEmpty()) ||
                        (downloadFile.getAbsolutePath() == null) || (downloadFile.getAbsolutePath().isEmpty())
                ){
            return false;
        }

        // The result comes straight from the executor's insert.
        return mDatabaseExecutor.insertNewProcessingFile(downloadFile);
    }

}
