/*
 * Imports previously downloaded files into the storage table. syncOldData asks the skim interactor
 * for a list of file paths. For each path it writes one row holding Gson-serialised media
 * metadata, a video flag taken from the file's MIME type, a backdated date and the path itself,
 * then tells the view it succeeded. The interactor calls back on its own worker thread, so these
 * inserts and the view callbacks run off the main thread. onDestroy drops the view so late results
 * are not delivered to it.
 */
package lab.yahami.igetter.features.sync_old_data;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;

import java.util.List;

import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.provider.MediaContract;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.utils.FileUtils;
import lab.yahami.igetter.utils.Utils;

/**
 * + iGetter | Instagram Downloader +
 **/

public class DataSyncPresenterImpl implements DataSyncContract.Presenter {

    private static final String TAG = DataSyncPresenterImpl.class.getSimpleName();

    /**
     * Null after onDestroy; both callbacks check it before use.
     */
    private DataSyncContract.View iView;
    private MediaSkimInteractor iMediaSkimInteractor;

    public DataSyncPresenterImpl(DataSyncContract.View view) {
        this.iView = view;
        iMediaSkimInteractor = new MediaSkimInteractorImpl();
    }

    @Override
    public void syncOldData(Context context, String fileListFileName) {
        iMediaSkimInteractor.getFileList(fileListFileName, new MediaSkimInteractor.OnSkimMediaFilesListener() {
            @Override
            public void onGetResult(List<String> filePaths) {
                for (String filePath : filePaths) {
                    AppLog.i(TAG, filePath);
                }

                for (String filePath : filePaths) {
                    // A fresh, otherwise empty media object per file; only its video flag is set
                    // before it is serialised into the metadata column.
                    IG_4_ShortcodeMedia instaMedia = new IG_4_ShortcodeMedia();

                    // Any exception here, including contains being called on a null MIME type,
                    // leaves the item marked as not a video.
                    try {
                        String mimeType = FileUtils.getMimeType(filePath);
                        boolean isVideo = false;
                        if (mimeType.contains("video")) {
                            isVideo = true;
                        }
                        instaMedia.setIsVideoManually(isVideo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        instaMedia.setIsVideoManually(false);
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("metadata", new Gson().toJson(instaMedia));
                    // set date in the past
                    cv.put("date", Utils.getCurrentTimeInSeconds() - 60 * 1000);
                    // is_video mirrors the flag just stored inside the metadata JSON: 1 for video,
                    // 0 otherwise.
                    cv.put("is_video", (instaMedia.isVideo() ? 1 : 0));
                    cv.put("downloaded_path", filePath);

                    // Insert item into storage table
                    context.getContentResolver().insert(MediaContract.TblStorage.CONTENT_URI, cv);
                }

                if (iView != null) {
                    iView.onDataSyncSuccess();
                }
            }

            @Override
            public void onGetError(String error) {
                AppLog.e(TAG, error);
                if (iView != null) {
                    iView.onDataSyncError(error);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        iView = null;
        iMediaSkimInteractor = null;
    }
}
