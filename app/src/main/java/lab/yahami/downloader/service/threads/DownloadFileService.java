/*
 * Runs file downloads inside an Android service, one thread per URL. A start intent either gives
 * path, name and URL, or only a URL whose database row supplies the path; a null intent from a
 * sticky restart resumes the first queued row. Each DownloadRunnable is kept in a pool keyed by
 * URL, and the listener acts on a callback only while that runnable is still the pool's entry for
 * its URL. Download events go out on EventBus, plus notifications while the background flag is
 * set, and database rows move to downloading, paused, failed or downloaded. A finished download
 * starts the next queued row.
 */
package lab.yahami.downloader.service.threads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import lab.yahami.downloader.common.Keys;
import lab.yahami.downloader.database.sharepref.DownloadDoneDataInteractor;
import lab.yahami.downloader.database.sqlite.DatabaseExecutor;
import lab.yahami.downloader.model.DownloadFile;
import lab.yahami.downloader.model.OnDownloadProgressUpdateEvent;
import lab.yahami.downloader.service.download.DownloadRunnable;
import lab.yahami.downloader.typedef.BroadcastStatus;
import lab.yahami.downloader.ui.activity.download_dialog.DownloadDialogActivity;
import lab.yahami.downloader.utils.Notificator;
import lab.yahami.downloader.utils.Utils;
import lab.yahami.libfilemanager.utils.LibLog;

import org.greenrobot.eventbus.EventBus;

public class DownloadFileService extends Service {
    private static final String TAG = DownloadFileService.class.getSimpleName() + " hamitest";

    /**
     * Intent extra keys for a direct start; VIDEO_URL carries the download URL of any file, and a
     * URL without path and name makes the service look the file up in the database instead.
     */
    public static final String FILE_PATH = "file_path";
    public static final String FILE_NAME = "file_name";
    public static final String VIDEO_URL = "video_url";

    private Context mContext = this;
    /**
     * Notification id passed to Notificator for every notification; nothing in this class changes
     * it from 0.
     */
    private int mNotifId = 0;
    private DatabaseExecutor mDatabaseExecutor;
    private String mFilePath;
    private String mFileName;
    private String mFileUrl;

    /**
     * Defaults to true, so notifications are posted until a bound client calls
     * setServiceInBackground(false); EventBus events are posted either way.
     */
    private boolean mIsServiceInBackground = true;

    /**
     * Overwritten from each non-null start intent and only logged by addDownloadHistory;
     * getStringExtra leaves them null when the extra is absent.
     */
    private String mHistoryFolderCache = "";
    private String mHistoryFileName = "";
    private String mHistoryFilePath = "";

    public DownloadFileService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LibLog.i(TAG, "onStartCommand service");
        // A null intent comes from the system restarting the service after START_STICKY, and then
        // the first queued file is resumed instead of reading extras.
        if (intent != null) {
            mFilePath = intent.getStringExtra(FILE_PATH);
            mFileName = intent.getStringExtra(FILE_NAME);
            mFileUrl = intent.getStringExtra(VIDEO_URL);

            mHistoryFolderCache = intent.getStringExtra(Keys.DownloadKey.FOLDER_CACHE);
            mHistoryFileName = intent.getStringExtra(Keys.DownloadKey.HISTORY_FILE_NAME);
            mHistoryFilePath = intent.getStringExtra(Keys.DownloadKey.HISTORY_FILE_PATH);

            if (validString(mFilePath) && validString(mFileName) && validString(mFileUrl)) {
                // path, name and URL are all given: start this download directly
                startDownloadFile(mFilePath, mFileName, mFileUrl);

            } else if (validString(mFileUrl)) {
                // mFileUrl for start download a specific URL
                DownloadFile processingFile = getDatabaseExecutor().queryAProcessingFile(mFileUrl);

                // The row is marked downloading only when a runnable actually started; an offline
                // network or malformed URL leaves the row's status as it was.
                if (processingFile != null) {
                    mFileName = Utils.getFileName(processingFile.getAbsolutePath());
                    String folderPath = Utils.getFolderPath(processingFile.getAbsolutePath(), mFileName);

                    // An empty folder or name aborts this start: the service asks to stop and
                    // returns the weaker restart mode.
                    if (!folderPath.equals("") && !mFileName.equals("")) {
                        boolean isStarted = startDownloadFile(folderPath, mFileName, processingFile.getUrl());

                        if (isStarted) {
                            processingFile.setDownloadStatus(Keys.FileStatus.IS_DOWNLOADING);
                            getDatabaseExecutor().updateProcessingFile(processingFile);
                        }
                    } else {
                        LibLog.i(TAG, "folderPath: " + folderPath + ", fileName: " + mFileName);
                        stopSelf();
                        return Service.START_STICKY_COMPATIBILITY;
                    }
                } else {
                    // The error event carries the URL so listeners can match it, but the service
                    // is not stopped here and any running downloads go on.
                    LibLog.i(TAG, "no found in DB for start " + mFileUrl);
                    sendBroadcastReceiver("URL not found internally", BroadcastStatus.ERR_DOWNLOAD_FAILED,
                            mFileUrl);
                    return Service.START_STICKY_COMPATIBILITY;
                }
            }
        } else {
            // When nothing could be started, START_STICKY_COMPATIBILITY is returned instead of
            // START_STICKY.
            if (!findAndStartDownloadFirstFileInQueue()) {
                return Service.START_STICKY_COMPATIBILITY;
            }
        }

        // Also reached when a non-null intent has no usable URL, in which case nothing was
        // started.
        return Service.START_STICKY;
    }

    /**
     * Created lazily on first use and then reused; pauseDownload and stopDownloadThreadService
     * still build their own executor for their lookup.
     */
    private DatabaseExecutor getDatabaseExecutor() {
        if (mDatabaseExecutor == null) {
            mDatabaseExecutor = new DatabaseExecutor(mContext);
        }
        return mDatabaseExecutor;
    }

    /**
     * Rejects only null and the empty string; a string of spaces passes.
     */
    private boolean validString(String text) {
        return text != null && !text.equals("");

    }

    /**
     * Starts only the first row of the processing list, so queued files run one after another.
     * Returns true only if its runnable started and the row was marked downloading; it calls
     * stopSelf only when the list is null or empty, while a bad path or failed start just returns
     * false.
     */
    private boolean findAndStartDownloadFirstFileInQueue() {

        List<DownloadFile> processingFileList = getDatabaseExecutor().queryProcessingList();

        if (processingFileList != null && processingFileList.size() > 0) {
            //process only one thread download file
            LibLog.i(TAG, "files list: " + processingFileList.size());
            mFileName = Utils.getFileName(processingFileList.get(0).getAbsolutePath());
            String folderPath = Utils.getFolderPath(processingFileList.get(0).getAbsolutePath(),
                                                    mFileName);

            if (!folderPath.equals("") && !mFileName.equals("")) {
                boolean isStarted = startDownloadFile(folderPath, mFileName,
                                                      processingFileList.get(0).getUrl());

                if (isStarted) {
                    processingFileList.get(0).setDownloadStatus(Keys.FileStatus.IS_DOWNLOADING);
                    getDatabaseExecutor().updateProcessingFile(processingFileList.get(0));
                    return true;
                }
                return false;
            } else {
                LibLog.i(TAG, "folderPath: " + folderPath + ", fileName: " + mFileName);
                return false;
            }
        } else {
            LibLog.i(TAG, "no file in queue found to start download");
            stopSelf();
            return false;
        }
    }


    /**
     * Returns true once a thread is running for the URL; returns false when offline, after an
     * ERR_OFFLINE event and a stop request, or when the URL is malformed, after an
     * ERR_DOWNLOAD_FAILED event.
     */
    private boolean startDownloadFile(String filePath, String fileName, String videoUrl) {

        if (!Utils.isNetworkAvailabel(mContext)) {
            //no network error
            sendBroadcastReceiver(null, BroadcastStatus.ERR_OFFLINE, videoUrl);
            stopSelf();
            return false;
        }

        LibLog.i(TAG, "startDownloadFile: " + videoUrl);
        try {
            // Any older runnable for this URL is removed and cancelled first, so it stops writing
            // the file and callbacks from it fail the identity check and are ignored.
            DownloadRunnable oldRunnable = mDownloadPoolTasks.remove(videoUrl);
            if (oldRunnable != null) {
                oldRunnable.cancelDownload();
            }

            // The constructor is what throws MalformedURLException; if it does, the older runnable
            // has already been cancelled and removed, and the pool holds nothing for this URL.
            DownloadRunnable downloadRunnable = new DownloadRunnable(mContext,
                                                                     videoUrl,
                                                                     filePath,
                                                                     fileName,
                                                                     mDownloadThreadListener);
            // Registered before the thread starts, so the runnable's first callbacks already find
            // it in the pool.
            mDownloadPoolTasks.put(videoUrl, downloadRunnable);
            Thread downloadingThread = new Thread(downloadRunnable);
            downloadingThread.start();

            // Code 3 is sent only after the thread has started, with the runnable the listeners
            // read it from.
            sendBroadcastReceiver(null, BroadcastStatus.DOWNLOAD_START, downloadRunnable);
            return true;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            sendBroadcastReceiver("Invalid URL", BroadcastStatus.ERR_DOWNLOAD_FAILED, videoUrl);
            return false;
        }
    }

    /**
     * Logs the history values taken from the most recent start intent.
     */
    protected void addDownloadHistory(String filePath) {

        LibLog.i(TAG,
                 "addDownloadHistory " + String.format("1:%s 2:%s 3:%s", mHistoryFolderCache,
                                                       mHistoryFileName, mHistoryFilePath));
    }

    /**
     * Sends no Android broadcast: it posts an OnDownloadProgressUpdateEvent on the default
     * EventBus. A DownloadRunnable payload is attached as the runnable, a String payload as the
     * URL, and any other type adds neither.
     */
    public <T> void sendBroadcastReceiver(String errorMess, int code, T data) {

        if (isServiceInBackground()) {
            if (data instanceof DownloadRunnable) {
                updateNotification(code, data);
            } else if (data instanceof String) {
                LibLog.i(TAG, "mFileName: " + mFileName);
                updateNotification(code, mFileName);
            }
        }

        OnDownloadProgressUpdateEvent.Builder eventBuilder = new OnDownloadProgressUpdateEvent.Builder()
                .withDownloadStatus(code).withMessage(errorMess);

        if (data instanceof DownloadRunnable) {
            eventBuilder.withDownloadRunnable((DownloadRunnable) data);
        } else if (data instanceof String) {
            eventBuilder.withDownloadUrl((String) data);
        }

        EventBus.getDefault().post(eventBuilder.build());
    }

    /**
     * Posts Notificator's done (1) or failed (negative codes) notification for the file; tapping it
     * opens the download list. Other codes, and events with no file, only log.
     */
    public <T> void updateNotification(int code, T data) {
        if ((code == BroadcastStatus.DOWNLOAD_COMPLETED || code < 0) && data != null) {
            Notificator.notify(mContext, DownloadDialogActivity.class, code, data, mNotifId);
        } else {
            LibLog.d(TAG, "no notification for code : " + code);
        }
    }


    /**
     * Receives the callbacks of every DownloadRunnable this service creates; each handler checks
     * pool membership before changing state.
     */
    private DownloadRunnableListener mDownloadThreadListener = new DownloadRunnableListener() {

        // Compares by identity, so a runnable replaced by a newer one for the same URL, or already
        // removed by a pause, stop, error or finish, fails the check even though its URL still
        // matches a key.
        private boolean checkExistingDownloadRunanbleTask(DownloadRunnable downloadRunnable) {

            return (mDownloadPoolTasks != null && downloadRunnable != null &&
                    downloadRunnable == mDownloadPoolTasks.get(downloadRunnable.getUrl()));
        }

        @Override
        public <T> void updateProcess(final T downloadRunnable) {
            // Casts without a type check, unlike pauseDownload and finishDownloadFile.
            DownloadRunnable runnable = (DownloadRunnable) downloadRunnable;
            if (checkExistingDownloadRunanbleTask(runnable)) {
                sendBroadcastReceiver(null, BroadcastStatus.DOWNLOAD_UPDATED, downloadRunnable);
            } else {
                LibLog.d(TAG, "update task is not found from pool " + runnable.getUrl());
            }
        }

        @Override
        public <T> void pauseDownload(T downloadable) {

            if (downloadable instanceof DownloadRunnable) {
                DownloadRunnable downloadRunnable = (DownloadRunnable) downloadable;

                if (checkExistingDownloadRunanbleTask(downloadRunnable)) {
                    // Removed before the event is posted, so anything reacting to the pause
                    // already finds no pool entry for the URL.
                    mDownloadPoolTasks.remove(downloadRunnable.getUrl());
                    sendBroadcastReceiver(null, BroadcastStatus.DOWNLOAD_PAUSE, downloadRunnable);
                    LibLog.i(TAG, "just remove a pausing downloadThread");
                } else {
                    LibLog.i(TAG, "A pausing url comes, but searching not found in pool");
                    // A replaced runnable leaves the row to the newer one; a stopped one was saved
                    // by stopDownloadThreadService.
                    return;
                }

                // update process done percent to DB
                DatabaseExecutor localDatabaseExecutor = new DatabaseExecutor(mContext);

                DownloadFile file = localDatabaseExecutor.queryAFile(downloadRunnable.getUrl());
                if (file != null) {
                    file.setDownloadStatus(Keys.FileStatus.IS_PAUSED);

                    LibLog.i(TAG, "percent =" + downloadRunnable.getDownloadPercent());
                    // The percent is narrowed to int before storing; the row is read through the
                    // fresh local executor but written through the shared one.
                    file.setPercent((int)downloadRunnable.getDownloadPercent());

                    getDatabaseExecutor().updateProcessingFile(file);
                }
            }
        }

        @Override
        public <T> void errorDownload(String message, int code, T downloadable) {
            DownloadRunnable downloadRunnable = (DownloadRunnable) downloadable;
            String url = downloadRunnable.getUrl();

            if (checkExistingDownloadRunanbleTask(downloadRunnable)) {
                // Maps runnable error codes to event codes: blocked internet becomes ERR_OFFLINE,
                // no SD memory ERR_INVALID_STORAGE, a bad file path ERR_FILE_PATH, and any other
                // code ERR_DOWNLOAD_FAILED.
                int err = BroadcastStatus.ERR_DOWNLOAD_FAILED;

                if (code == DownloadRunnable.ERROR_BLOCK_INTERNET) {
                    err = BroadcastStatus.ERR_OFFLINE;

                } else if (code == DownloadRunnable.ERROR_SD_NO_MEMORY) {
                    err = BroadcastStatus.ERR_INVALID_STORAGE;

                } else if (code == DownloadRunnable.ERROR_FILE_PATH) {
                    err = BroadcastStatus.ERR_FILE_PATH;

                }

                if (mDownloadPoolTasks != null) {
                    mDownloadPoolTasks.remove(url);
                }

                // The payload is the URL string, so a background notification shows mFileName
                // rather than a name taken from this runnable.
                sendBroadcastReceiver(message, err, url);

                // mark the file as failed in DB
                DownloadFile processingFile = getDatabaseExecutor().queryAFile(url);

                // Unlike a finish, a failure does not start the next queued file.
                if (processingFile != null) {
                    processingFile.setDownloadStatus(Keys.FileStatus.IS_FAILED);
                    getDatabaseExecutor().updateProcessingFile(processingFile);
                }
            } else {
                LibLog.d(TAG, "error task is not found from pool " + url);
            }

            // Runs whether or not the runnable was in the pool, once no other download runs.
            if (mDownloadPoolTasks.isEmpty()) {
                stopSelf();
            }
        }

        @Override
        public <T> void alreadyExisted(T downloadRunnable) {
            // A file that already exists is handled exactly like a completed download.
            finishDownloadFile(downloadRunnable);
        }

        @Override
        public <T> void finishDownload(T downloadRunnable) {
            finishDownloadFile(downloadRunnable);
        }

        // The runnable leaves the pool, completion is posted, and the done list and database are
        // updated before the queue is read, so the next start sees this file already recorded as
        // downloaded. There is no stopSelf on this path: findAndStartDownloadFirstFileInQueue
        // stops the service when the queue is empty.
        private <T> void finishDownloadFile(T downloadRunnable) {

            if (downloadRunnable instanceof DownloadRunnable) {
                DownloadRunnable runnable = (DownloadRunnable) downloadRunnable;
                if (checkExistingDownloadRunanbleTask(runnable)) {
                    mDownloadPoolTasks.remove(runnable.getUrl());
                    sendBroadcastReceiver(null, BroadcastStatus.DOWNLOAD_COMPLETED, runnable);
                    DownloadDoneDataInteractor
                        .insertDownloadDoneFiles(mContext, runnable.getFilePath());
                    LibLog.d(TAG, "insertAFileToList OK " + runnable.getFilePath());

                    getDatabaseExecutor()
                        .updateProcessingToDownloaded(runnable.getUrl(), runnable.getFilePath());

                    // add files to download history
                    addDownloadHistory(runnable.getFilePath());

                    //trigger first file in download queue
                    findAndStartDownloadFirstFileInQueue();
                    return;

                } else {
                    LibLog.d(TAG, "update task is not found from pool " + runnable);
                }
            }
            // A replaced runnable leaves the service running while a newer download goes on.
            if (mDownloadPoolTasks.isEmpty()) {
                stopSelf();
            }
        }
    };

    /**
     * Maps each URL to the runnable that currently owns it, at most one per URL; the map holds its
     * keys weakly and synchronizes each single call. The listener declared above reads it only
     * when a callback runs, after construction.
     */
    private Map<String, DownloadRunnable> mDownloadPoolTasks =
        Collections.synchronizedMap(new WeakHashMap<String, DownloadRunnable>());


    /**
     * Handed to bound clients so they can call the service's public methods, such as
     * stopDownloadThreadService and setServiceInBackground, on this instance.
     */
    private final IBinder mBinder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return mBinder;
    }

    public void stopDownloadService() {

    }

    /**
     * Cancels the URL's runnable, saves its row as paused with the current percent, then removes
     * it from the pool, so a later pause callback from it fails the pool check and leaves the row
     * alone. The service keeps running even when the pool becomes empty.
     */
    public void stopDownloadThreadService(String sourceLink) {
        if (mDownloadPoolTasks != null) {
            DownloadRunnable downloadRunnable = mDownloadPoolTasks.get(sourceLink);

            if (downloadRunnable != null) {
                downloadRunnable.cancelDownload();

                // update process done percent to DB
                DatabaseExecutor localDatabaseExecutor = new DatabaseExecutor(mContext);
                DownloadFile file = localDatabaseExecutor.queryAFile(sourceLink);
                if (file != null) {
                    file.setDownloadStatus(Keys.FileStatus.IS_PAUSED);

                    LibLog.i(TAG, "percent =" + downloadRunnable.getDownloadPercent());
                    file.setPercent((int) downloadRunnable.getDownloadPercent());

                    getDatabaseExecutor().updateProcessingFile(file);
                }

                mDownloadPoolTasks.remove(downloadRunnable.getUrl());

                LibLog.i(TAG, "just try to cancel and remove a pausing downloadThread: " + downloadRunnable);
            } else {
                LibLog.e(TAG, "not found in MAP " + sourceLink);
            }

        }
    }

    public class ServiceBinder extends Binder {

        public DownloadFileService getService() {
            return DownloadFileService.this;
        }
    }

    /**
     * Set by bound clients; while true, sendBroadcastReceiver also posts notifications for
     * completed and failed downloads.
     */
    public void setServiceInBackground(boolean isServiceInBackground) {
        mIsServiceInBackground = isServiceInBackground;
    }

    public boolean isServiceInBackground() {
        return mIsServiceInBackground;
    }
}
