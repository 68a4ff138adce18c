/*
 * Declares the download operations the presenter delegates to. Images come back as a Single or
 * through an ICallback. Videos report through IVideoCallback, which adds progress updates.
 */
package lab.yahami.igetter.mvp.download;

import io.reactivex.Single;

import lab.yahami.igetter.database.model.data.SavingObject;
import lab.yahami.igetter.mvp.ICallback;

interface DownloadInteractor {

    Single<SavingObject> downloadImage(SavingObject item);

    void downloadImage(SavingObject item, ICallback callback);

    void downloadVideo(SavingObject item, IVideoCallback<SavingObject> callback);

    interface IVideoCallback<T> extends ICallback<T> {
        void onProgressChanged(T source, int current, int total);
    }

}
