/*
 * Contract for gathering file paths asynchronously and reporting either the list or an error
 * message to a listener.
 */
package lab.yahami.igetter.features.sync_old_data;

import java.util.List;

/**
 * + iGetter | Instagram Downloader +
 **/

public interface MediaSkimInteractor {

    void getFileList(String fileListFileName, OnSkimMediaFilesListener onSkimMediaFilesListener);

    interface OnSkimMediaFilesListener {
        void onGetResult(List<String> filePaths);
        void onGetError(String error);
    }
}
