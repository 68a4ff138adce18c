/*
 * Collects paths of previously downloaded files on a new background thread. It combines a saved
 * file list with a legacy download-history JSON stored beside it, and hands the result to the
 * listener on that same thread.
 */
package lab.yahami.igetter.features.sync_old_data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lab.yahami.igetter.features.sync_old_data.legacy_models.DownloadHistoryGson;
import lab.yahami.igetter.features.sync_old_data.legacy_models.DownloadHistoryObject;
import lab.yahami.igetter.utils.FileUtils;

/**
 * + iGetter | Instagram Downloader +
 **/

public class MediaSkimInteractorImpl implements MediaSkimInteractor {

    @Override
    public void getFileList(String fileListFileName, OnSkimMediaFilesListener onSkimMediaFilesListener) {
        new Thread(() -> {
            List<String> filePaths = FileUtils.loadFileList(fileListFileName);

            // Get old gson file
            String pathDownloadHistory = FileUtils.getAbsoluteFolderPath(fileListFileName) + "/.data/download.txt";
            DownloadHistoryGson downloadHistoryGson = new DownloadHistoryGson();
            List<DownloadHistoryObject> listDownloadHistory = downloadHistoryGson.readFromFile(pathDownloadHistory);
            // A null history means there was no readable or parsable history file; the saved list
            // alone then decides between result and error.
            if (listDownloadHistory == null) {
                if (filePaths == null) {
                    onSkimMediaFilesListener.onGetError("Not able to load file list");
                } else {
                    onSkimMediaFilesListener.onGetResult(filePaths);
                }
                return;
            }

            List<String> downloadHistoryPaths = new ArrayList<>();
            for (DownloadHistoryObject downloadHistoryObject : listDownloadHistory) {
                downloadHistoryPaths.add(downloadHistoryObject.getAbsolutePath());
            }

            // LinkedHashSet keeps first-seen order and drops duplicates: list [a, b] plus history
            // [b, c] gives [a, b, c]. With no saved list, only the history paths whose files exist
            // are returned.
            Set<String> setPaths = new LinkedHashSet<>();
            if (filePaths != null) {
                setPaths.addAll(filePaths);
            }
            setPaths.addAll(downloadHistoryPaths);

            onSkimMediaFilesListener.onGetResult(new ArrayList<>(setPaths));
        }).start();
    }
}
