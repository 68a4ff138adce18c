/*
 * Shows the download list stored in the database as rows in a DownloadHolderView and turns row
 * button clicks into service commands. onCreate reads history extras from the launching intent,
 * binds DownloadFileService, loads the file list and builds one DownloadRowView per file, then may
 * start the file named by the intent's URL. Starting or continuing a file sends a startService
 * intent. Pausing or removing a file stops its thread through the bound service. Progress events
 * arrive through EventBus while the activity is between onStart and onStop. They are mapped from
 * URL to row position through mFileListOrder, which only the holder view's order callback fills.
 * The AtLeastOneFileDownloading flag relabels the close button.
 */
package lab.yahami.downloader.ui.activity.download_dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lab.yahami.downloader.R;
import lab.yahami.downloader.common.Keys;
import lab.yahami.downloader.database.sqlite.DatabaseExecutor;
import lab.yahami.downloader.event.AtLeastOneFileDownloading;
import lab.yahami.downloader.model.DownloadFile;
import lab.yahami.downloader.model.OnDownloadProgressUpdateEvent;
import lab.yahami.downloader.service.download.DownloadRunnable;
import lab.yahami.downloader.service.threads.DownloadFileService;
import lab.yahami.downloader.typedef.BroadcastStatus;
import lab.yahami.downloader.ui.view.DownloadHolderView;
import lab.yahami.downloader.ui.view.DownloadRowView;
import lab.yahami.downloader.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings({"StringBufferReplaceableByString", "StringConcatenationMissingWhitespace",
    "SpellCheckingInspection", "HardCodedStringLiteral",
    "SetTextI18n", "CallToThreadDumpStack", "StaticFieldReferencedViaSubclass",
    "FieldCanBeLocal", "CanBeFinal", "unused", "ResultOfMethodCallIgnored",
    "TypeMayBeWeakened", "AnonymousInnerClass", "AccessStaticViaInstance"})
public class DownloadDialogActivity extends Activity {

  private static final String TAG = DownloadDialogActivity.class.getSimpleName();

  // Fully qualified class name of this activity, exposed as a public key string.
  public static final String BROADCAST_KEY = DownloadDialogActivity.class.getName();

  // Files loaded from the database in onCreate. Positions passed by the holder view index into
  // this list, so row i and entry i must stay in step.
  private List<DownloadFile>     mDownloadFileList;
  // Bound service, set in onServiceConnected and cleared in onServiceDisconnected. Callers check
  // it for null before stopping threads.
  private DownloadFileService    mDownloadService;
  private DownloadHolderView     mDownloadHolderView;
  private Context                mContext                = this;
  // Map from download URL to row position, assigned only by onListOrderChanged. Every event
  // handler looks up its row here.
  private HashMap<String, Integer>
                                 mFileListOrder;
  // Flag whose changes relabel the close button through the listener registered in onCreate.
  private AtLeastOneFileDownloading
                                 mIsAtLeastOneDownloading = new AtLeastOneFileDownloading();
  // History extras from the launching intent. They stay empty when absent, and empty values are
  // left out of service intents.
  private String                 mHistoryFolderCache     = "";
  private String                 mHistoryFileName        = "";
  private String                 mHistoryFilePath        = "";
  private boolean                mDialogShowBackIcon     = true;
  private DatabaseExecutor mDatabaseExecutor;

  // Row action codes passed to and from DownloadHolderView.setAction, getAction and the listener
  // callbacks. They drive the state machine in changeActionForDownloading.
  private static final int ACTION_INIT        = 0;
  private static final int ACTION_DOWNLOADING = 1;
  private static final int ACTION_PAUSE       = 2;
  private static final int ACTION_RESUME      = 3;
  private static final int ACTION_DOWNLOAD_DONE = 4;
  private static final int ACTION_ERROR       = 5;

  // Receives list order changes and button clicks from the holder view. Positions it reports are
  // indices into mDownloadFileList.
  private DownloadHolderView.DownloadListViewListener mDownloadLisViewListener = new DownloadHolderView.DownloadListViewListener() {
    @Override
    public void onListOrderChanged(Map<String, Integer> listOrder) {
      Log.i(TAG, "onListOrderChanged " + listOrder.size());
      // The cast requires the holder view to pass a HashMap. Any other Map implementation throws
      // ClassCastException here.
      mFileListOrder = (HashMap<String, Integer>) listOrder;
    }

    @Override
    public void onRemoveButtonClicked(final int position, int oldAction) {
      Log.i(TAG, "onRemoveButtonClicked " + position);

      // A missing list or an out-of-range position makes the click a no-op.
      if (mDownloadFileList != null && mDownloadFileList.size() > position && position >= 0) {

        if (mDatabaseExecutor == null) {
          mDatabaseExecutor = new DatabaseExecutor(mContext);
        }

        // Database rows for this URL are deleted before the thread is stopped and before the file
        // is deleted.
        mDatabaseExecutor.deleteFiles(mDownloadFileList.get(position).getUrl());

        // Only a row shown as downloading or resumed has a thread to stop. Paused, errored and done
        // rows skip this.
        if ((oldAction == ACTION_DOWNLOADING || oldAction == ACTION_RESUME) && mDownloadService != null) {
          mDownloadService.stopDownloadThreadService(mDownloadFileList.get(position).getUrl());
        }

        // only delete the file in storage if its download isn't finished
        if (oldAction != ACTION_DOWNLOAD_DONE) {
          // The partial file is found by the entry's absolute path, so a row removed mid-download
          // leaves no file behind.
          File tempFile = new File(mDownloadFileList.get(position).getAbsolutePath());
          if (tempFile.exists()) {
            tempFile.delete();
          }
        }

        // Removing the entry shifts every later entry down by one index.
        mDownloadFileList.remove(position);
        // An empty list clears the flag, so the close button reads "Close" again.
        if (mDownloadFileList.size() == 0) {
          mIsAtLeastOneDownloading.setAtLeastOneDownloading(false);
        }
      }
    }

    @Override
    public void onActionButtonClicked(int position, int actionFromView) {
      Log.i(TAG, "onRemoveButtonClicked id = , " + position + ", action=" + actionFromView);
      changeActionForDownloading(position, actionFromView);
    }

    // Action state machine. INIT marks the row DOWNLOADING and starts the download. DOWNLOADING or
    // RESUME pauses the download, then shows PAUSE. PAUSE or ERROR shows RESUME and continues the
    // download. DOWNLOAD_DONE plays the saved file. For example, clicking a paused row sends the
    // same URL to the service again, and the next progress event turns the row back to
    // DOWNLOADING.
    private void changeActionForDownloading(int position, int actionFromView) {
      if (actionFromView == ACTION_INIT) {
        mDownloadHolderView.setAction(position, ACTION_DOWNLOADING);
        mDownloadHolderView.setProgress(position, "download started ...");
        startDownload(position);
      }
      else if (actionFromView == ACTION_DOWNLOADING || actionFromView == ACTION_RESUME) {
        pauseDownload(position);
        mDownloadHolderView.setAction(position, ACTION_PAUSE);
      }
      else if (actionFromView == ACTION_PAUSE || actionFromView == ACTION_ERROR) {
        mDownloadHolderView.setAction(position, ACTION_RESUME);
        continueDownload(position);
      }
      else if (actionFromView == ACTION_DOWNLOAD_DONE) {
        // play video
        if (mDownloadFileList != null) {
          // Plays the finished file from the absolute path stored for this entry.
          Utils.playVideo(mContext, mDownloadFileList.get(position).getAbsolutePath());
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.actiity_download_dialog);

    mDownloadHolderView = (DownloadHolderView) findViewById(R.id.downloadHolderView1);
    // The listener is attached before any rows are added, so order changes from addItem below can
    // reach mFileListOrder.
    mDownloadHolderView.setListOrderListener(mDownloadLisViewListener);

    final TextView btnClose = (TextView)findViewById(R.id.textViewClose);
    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    Intent intent = getIntent();
    if (intent == null) {
      Log.e(TAG, "no intent data");
    }
    String startedUrl = "";
    // A null intent or missing extras throw inside this block and are caught, so the fields keep
    // their defaults of "" and true. getString without a default can leave startedUrl null, which
    // the match below checks for.
    try {
      startedUrl = intent.getExtras().getString(Keys.DownloadKey.DOWNLOAD_URL);
      mHistoryFolderCache = intent.getExtras().getString(Keys.DownloadKey.FOLDER_CACHE, "");
      mHistoryFileName = intent.getExtras().getString(Keys.DownloadKey.HISTORY_FILE_NAME, "");
      mHistoryFilePath = intent.getExtras().getString(Keys.DownloadKey.HISTORY_FILE_PATH, "");
      mDialogShowBackIcon = intent.getExtras().getBoolean(Keys.DownloadKey.DIALOG_SHOW_BACK, true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // first method for first entry to start running service
    doBindDownloadService();
    Log.i(TAG, String.format("1:%s 2:%s 3:%s", mHistoryFolderCache, mHistoryFileName, mHistoryFilePath));

    final ImageView barBtnLeft = (ImageView)findViewById(R.id.actionBarButtonLeft);
    // INVISIBLE hides the icon but keeps its space in the layout.
    barBtnLeft.setVisibility(mDialogShowBackIcon ? View.VISIBLE : View.INVISIBLE);
    barBtnLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent backToMainIntent = null;
        try {
          // The main activity is looked up by name at runtime. If the class is absent, the
          // exception is caught and the click does nothing.
          backToMainIntent = new Intent(mContext, Class.forName("com.socialvideo.vdownloadr.MainActivity"));
        }
        catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
        if (backToMainIntent != null) {
          startActivity(backToMainIntent);
          finish();
        }
      }
    });

    mIsAtLeastOneDownloading.setOnDownloadStatusChanged(new AtLeastOneFileDownloading.OnDownloadStatusChanged() {
      @Override
      public void onDownloadStatusChanged(boolean isAtLeastOnFileDownloading) {
        // True means a download may continue after closing, so the button offers "Run in
        // Background". False shows "Close".
        if (isAtLeastOnFileDownloading) {
          btnClose.setText("Run in Background");
        }
        else {
          btnClose.setText("Close");
        }
      }
    });

    // get pending or init ready files ... to add to uithread to wait loading
    if (mDatabaseExecutor == null) {
      mDatabaseExecutor = new DatabaseExecutor(this);
    }
    // The query may return null or an empty list. Both cases fall to the else branch below with a
    // toast.
    mDownloadFileList = mDatabaseExecutor.queryFileList();

    Log.i(TAG, "activityAction: " + startedUrl);

    // if there's a start up url, we start to download it
    if (mDownloadFileList != null && mDownloadFileList.size() > 0) {
      Log.i(TAG, "files list: " + mDownloadFileList.size());

      // add view
      int downloadEventId = -1;
      for (int i = 0; i < mDownloadFileList.size(); i++) {
        DownloadRowView downloadRowView = new DownloadRowView(this);
        // The row tag holds the download URL, which is the same key used in mFileListOrder.
        downloadRowView.setTag(mDownloadFileList.get(i).getUrl());
        downloadRowView.getTextFilename().setText(mDownloadFileList.get(i).getAbsolutePath());
        downloadRowView.getTextDescription().setText(mDownloadFileList.get(i).getOri_name());
        downloadRowView.getTextProgress().setText(mDownloadFileList.get(i).getPercent() + "%");
        // Stored status decides the starting action. Completed files can be played, failed ones
        // can be retried, and downloading ones are shown as resuming. Any other status keeps the
        // row's default action.
        if (mDownloadFileList.get(i).getDownloadStatus() == Keys.FileStatus.IS_COMPLETED) { // downloaded, just play it
          downloadRowView.updateAction(ACTION_DOWNLOAD_DONE);
        }
        else if (mDownloadFileList.get(i).getDownloadStatus() == Keys.FileStatus.IS_FAILED) { // error, download again
          downloadRowView.updateAction(ACTION_ERROR);
        }
        else if (mDownloadFileList.get(i).getDownloadStatus() == Keys.FileStatus.IS_DOWNLOADING) { // pending, resume download
          downloadRowView.updateAction(ACTION_DOWNLOADING);
          downloadRowView.getTextProgress().setText(mDownloadFileList.get(i).getPercent() + "% resuming ...");
        }
        mDownloadHolderView.addItem(downloadRowView);

        // find right id according to intent data to start now
        if (startedUrl != null && !startedUrl.isEmpty() && mDownloadFileList.get(i).getUrl().equalsIgnoreCase(startedUrl)) {
          downloadEventId = i;
        }
      }

      // start download an url from event
      if (downloadEventId >= 0) {
        // startDownload ends by calling finish(), so a launch with a matching URL closes this
        // dialog once the service is started.
        startDownload(downloadEventId);
      }
    }
    else { Log.i(TAG, "no file found to start download");
      Toast.makeText(this, "no file in download list", Toast.LENGTH_SHORT).show();
    }
  }

  private void testAddFilesToDB() {
    DownloadFile[] downloadFiles = new DownloadFile[2];

    if (mDatabaseExecutor == null) {
      mDatabaseExecutor = new DatabaseExecutor(this);
    }

    mDatabaseExecutor.insertProcessingFiles(downloadFiles);
  }

  private void testDownloadList(DownloadHolderView downloadHolderView_) {
    downloadHolderView_.addItem(new DownloadRowView(this));
    downloadHolderView_.addItem(new DownloadRowView(this));
    downloadHolderView_.addItem(new DownloadRowView(this));
    downloadHolderView_.addItem(new DownloadRowView(this));
    downloadHolderView_.addItem(new DownloadRowView(this));
    downloadHolderView_.addItem(new DownloadRowView(this));
    downloadHolderView_.insertItem(new DownloadRowView(this), 3);
    downloadHolderView_.removeItem(0);
    downloadHolderView_.removeItem(5);
    downloadHolderView_.updateProgressBar(1, 95);
    downloadHolderView_.updateProgressBar(2, 75);
    downloadHolderView_.setProgress(2, "is downloading ...");
    downloadHolderView_.setAction(2, ACTION_RESUME);
    downloadHolderView_.setAction(1, ACTION_DOWNLOADING);
    downloadHolderView_.setAction(3, ACTION_DOWNLOAD_DONE); // play
    downloadHolderView_.setAction(4, ACTION_INIT);
  }

  // Builds the service intent. An argument or history field is added only when it is non-empty, so
  // passing "" omits that extra. For example, ("", "", url) sets only VIDEO_URL plus any non-empty
  // history extras. Arguments must not be null because equals is called on them.
  private Intent createNewIntentWithCallback(String inputUrl_, String fileName_, String originUrl_) {
    Intent downloadVideoServiceIntent = new Intent(this, DownloadFileService.class);
    if (!inputUrl_.equals("")) {
      downloadVideoServiceIntent.putExtra(DownloadFileService.FILE_PATH, inputUrl_);
    }
    if (!fileName_.equals("")) {
      downloadVideoServiceIntent.putExtra(DownloadFileService.FILE_NAME, fileName_);
    }
    if (!originUrl_.equals("")) {
      downloadVideoServiceIntent.putExtra(DownloadFileService.VIDEO_URL, originUrl_);
    }
    // caching history folders
    if (!mHistoryFolderCache.equals("")) {
      downloadVideoServiceIntent.putExtra(Keys.DownloadKey.FOLDER_CACHE, mHistoryFolderCache);
    }
    // caching history files
    if (!mHistoryFileName.equals("")) {
      downloadVideoServiceIntent.putExtra(Keys.DownloadKey.HISTORY_FILE_NAME, mHistoryFileName);
    }
    // caching history file paths
    if (!mHistoryFilePath.equals("")) {
      downloadVideoServiceIntent.putExtra(Keys.DownloadKey.HISTORY_FILE_PATH, mHistoryFilePath);
    }

    return downloadVideoServiceIntent;
  }

  private boolean mIsBound = false;

  // BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set right after the
  // call so that doUnbindService knows to unbind.
  private void doBindDownloadService() {
    bindService(createNewIntentWithCallback("", "", ""),
        mServiceConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
  }

  private void doUnbindService() {
    // The guard keeps unbindService from running twice when onPause is followed by onDestroy.
    if (mIsBound) {
      unbindService(mServiceConnection);
      mIsBound = false;
    }
  }

  private ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      // Assumes the service's onBind returns its ServiceBinder. Any other binder type throws
      // ClassCastException.
      mDownloadService = ((DownloadFileService.ServiceBinder)service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The binding stays registered until unbound, so mIsBound is kept for onPause or onDestroy.
      mDownloadService = null;
    }
  };

  // MAIN thread mode lets the handlers below touch views directly. Events are only delivered
  // between register in onStart and unregister in onStop.
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OnDownloadProgressUpdateEvent onDownloadProgressUpdateEvent) {
    Log.i(TAG, "returnBroadcastCode: " + onDownloadProgressUpdateEvent);

    // Error codes get a message attached and go to updateUiError. setMessage returns the event
    // itself, so it can be passed straight on. STOP and PAUSE share the pause path, while START
    // and CONTINUE only show a toast.
    switch (onDownloadProgressUpdateEvent.getDownloadStatus()) {
      case BroadcastStatus.ERR_DOWNLOAD_FAILED: {
        updateUiError(onDownloadProgressUpdateEvent.setMessage("Download failed"));
        break;
      }
      case BroadcastStatus.ERR_FILE_PATH: {
        updateUiError(onDownloadProgressUpdateEvent.setMessage("File or folder path error"));
        break;
      }
      case BroadcastStatus.ERR_INVALID_STORAGE: {
        updateUiError(onDownloadProgressUpdateEvent.setMessage("Storage Invalid"));
        break;
      }
      case BroadcastStatus.DOWNLOAD_COMPLETED: {
        updateUiDownloadDone(onDownloadProgressUpdateEvent);
        break;
      }
      // network error
      case BroadcastStatus.ERR_OFFLINE: {
        updateUiError(onDownloadProgressUpdateEvent.setMessage("Network error"));
        break;
      }
      case BroadcastStatus.DOWNLOAD_START: {
        Toast.makeText(getApplicationContext(), "Starting download ...", Toast.LENGTH_SHORT).show();
        break;
      }
      case BroadcastStatus.DOWNLOAD_UPDATED: {
        updateUiNewProgress(onDownloadProgressUpdateEvent);
        break;
      }
      case BroadcastStatus.DOWNLOAD_STOP:
      case BroadcastStatus.DOWNLOAD_PAUSE: {
        updateUiPauseDownload(onDownloadProgressUpdateEvent);
        break;
      }
      case BroadcastStatus.DOWNLOAD_CONTINUE: {
        Toast.makeText(getApplicationContext(), "Continuing download ...", Toast.LENGTH_SHORT).show();
        break;
      }
      // Unknown codes are logged and change nothing.
      default: {
        Log.e(TAG, "Undefined @DownloadStatus");
      }
    }
  }

  // Finds the row through the runnable's URL. A null runnable or an unknown URL logs and returns
  // without touching the UI.
  private void updateUiPauseDownload(OnDownloadProgressUpdateEvent event) {
    DownloadRunnable downloadRunnable = event.getDownloadRunnable();
    if (downloadRunnable == null) {
      Log.e(TAG, "updateUiPauseDownload thread null");
      return;
    }

    // update ui button
    Integer position = mFileListOrder.get(downloadRunnable.getUrl());
    if (position == null) {
      Log.e(TAG, "updateUiPauseDownload id not found of " + downloadRunnable.getUrl());
      return;
    }
    // update pause state
    if (mDownloadHolderView.getAction(position) != ACTION_PAUSE) {
      mDownloadHolderView.setAction(position, ACTION_PAUSE);
    }

    // The flag is cleared only when the list holds at most one file. With three files, pausing one
    // leaves the close button saying "Run in Background".
    if (mDownloadFileList.size() <= 1) {
      mIsAtLeastOneDownloading.setAtLeastOneDownloading(false);
    }
  }

  // Marks the row finished so its button plays the file, then shows the success text. It uses the
  // same URL-to-position lookup and single-file flag rule as the pause handler.
  public void updateUiDownloadDone(OnDownloadProgressUpdateEvent event) {
    DownloadRunnable downloadRunnable = event.getDownloadRunnable();
    if (downloadRunnable == null) {
      Log.e(TAG, "updateUiDownloadDone thread null");
      return;
    }

    // update ui button
    Integer position = mFileListOrder.get(downloadRunnable.getUrl());
    if (position == null) {
      Log.e(TAG, "updateUiDownloadDone id not found of " + downloadRunnable.getUrl());
      return;
    }

    mDownloadHolderView.setAction(position, ACTION_DOWNLOAD_DONE);

    // update status finally
    mDownloadHolderView.setProgress(position, "Download successfully!");

    if (mDownloadFileList.size() <= 1) {
      mIsAtLeastOneDownloading.setAtLeastOneDownloading(false);
    }
  }

  // Each progress event sets the row back to DOWNLOADING, so a row showing RESUME switches to
  // DOWNLOADING once data flows.
  public void updateUiNewProgress(OnDownloadProgressUpdateEvent event) {
    DownloadRunnable downloadRunnable = event.getDownloadRunnable();
    if (downloadRunnable == null) {
      Log.e(TAG, "updateUiNewProgress thread null");
      return;
    }

    // update ui button
    Integer position = mFileListOrder.get(downloadRunnable.getUrl());
    if (position == null) {
      Log.e(TAG, "updateUiNewProgress id not found of " + downloadRunnable.getUrl());
      return;
    }

    mDownloadHolderView.setAction(position, ACTION_DOWNLOADING);

    // update progress
    mDownloadHolderView.updateProgressBar(position, (int) downloadRunnable.getDownloadPercent());
    // update status
    String progressTextProcess = "Size: " + Utils.size(downloadRunnable.getTotalSize()) + "\n" +
        "(" + (int)downloadRunnable.getDownloadPercent() + "%) " +
        downloadRunnable.getDownloadSpeed() + "kbps" + " - " +
        Utils.size(downloadRunnable.getDownloadSize());
    mDownloadHolderView.setProgress(position, progressTextProcess);
  }

  // Error events identify the row by getDownloadUrl instead of a runnable, so an empty URL is the
  // only reason to stop early.
  private void updateUiError(OnDownloadProgressUpdateEvent event) {
    String downloadUrl = event.getDownloadUrl();
    if (TextUtils.isEmpty(downloadUrl)) {
      Log.e(TAG, "updateUiError id not found of url:" + downloadUrl);
      return;
    }

    // update ui button
    Integer position = mFileListOrder.get(downloadUrl);
    if (position == null) {
      Log.e(TAG, "updateDownload id not found of " + downloadUrl);
      return;
    }
    // update error state
    mDownloadHolderView.setAction(position, ACTION_ERROR);

    // update status finally
    mDownloadHolderView.setProgress(position, !TextUtils.isEmpty(event.getMessage()) ? event.getMessage() : "Error");

    if (mDownloadFileList.size() <= 1) {
      mIsAtLeastOneDownloading.setAtLeastOneDownloading(false);
    }
  }

  // Full form sends the file path, name and video URL. The single-argument overload below sends
  // only the URL as VIDEO_URL.
  private void startNewDownloadService(String inputUrl_, String fileName_, String originUrl_) {
    startService(createNewIntentWithCallback(inputUrl_, fileName_, originUrl_));
  }

  private void startNewDownloadService(String inputUrl_) {
    startService(createNewIntentWithCallback("", "", inputUrl_));
  }

  // EventBus register and unregister
  @Override
  protected void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Releases the binding made in onCreate whenever the activity pauses.
    doUnbindService();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    doUnbindService(); // in case, just call onDestroy
    super.onDestroy();
  }

  /// for entry from a new start up //////////////////
  public synchronized void startDownload(int position) {
    if (!Utils.isSDCardPresent()) {
      Toast.makeText(this, "!isSDCardPresent", Toast.LENGTH_LONG).show();
      return;
    }

    if (!Utils.isSdCardWrittenable()) {
      Toast.makeText(this, "!isSdCardWrittenable", Toast.LENGTH_LONG).show();
      return;
    }

    startNewDownloadService(mDownloadFileList.get(position).getUrl());
    mDownloadHolderView.setAction(position, ACTION_DOWNLOADING);
    mDownloadHolderView.setProgress(position, "download starting ...");
    mIsAtLeastOneDownloading.setAtLeastOneDownloading(true);

    // finish activity and download in background
    finish();
  }

  // Uses the same storage checks and the same service intent as startDownload. The activity stays
  // open and the row text is left for the next progress event to update.
  public synchronized void continueDownload(int position) {
    if (!Utils.isSDCardPresent()) {
      Toast.makeText(this, "!isSDCardPresent", Toast.LENGTH_LONG).show();
      return;
    }

    if (!Utils.isSdCardWrittenable()) {
      Toast.makeText(this, "!isSdCardWrittenable", Toast.LENGTH_LONG).show();
      return;
    }

    startNewDownloadService(mDownloadFileList.get(position).getUrl());
    mIsAtLeastOneDownloading.setAtLeastOneDownloading(true);
  }

  // Stopping needs a connected service. Without one, only the flag rule below runs, and the row
  // still shows PAUSE from the caller.
  public synchronized void pauseDownload(int position) {
    // pause current download
    if (mDownloadService != null) {
      mDownloadService.stopDownloadThreadService(mDownloadFileList.get(position).getUrl());
    }

    if (mDownloadFileList.size() <= 1) {
      mIsAtLeastOneDownloading.setAtLeastOneDownloading(false);
    }
  }

  /// end for entry from a new start up //////////////////
}
