/*
 * Connects the download view to DownloadInteractorImpl. Image and profile saves subscribe to the
 * interactor's Single on the io scheduler and deliver on the main thread. Video saves go through
 * an IVideoCallback that throttles progress. onDestroy drops the view and disposes pending image
 * subscriptions; video callbacks check the view for null instead.
 */
package lab.yahami.igetter.mvp.download;

import android.content.Context;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import lab.yahami.igetter.database.model.data.SavingObject;

public class DownloadPresenterImpl implements DownloadContract.Presenter {
    private DownloadContract.View iView;
    private DownloadInteractor iDownloadInteractor;
    /**
     * Last reported percent per video URL, used to throttle progress updates.
     */
    private Map<String, Integer> mDownloadVideoProgress = new HashMap<>();
    /**
     * Holds image subscriptions so onDestroy can cancel them before they reach the view.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    public DownloadPresenterImpl(DownloadContract.View view, Context context) {
        iView = view;
        iDownloadInteractor = new DownloadInteractorImpl(context);
    }

    @Override
    public void saveImage(SavingObject item) {
        iView.inProgressSavingImage();
        Disposable disposable = iDownloadInteractor.downloadImage(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (iView != null) iView.onSavingImageDone(result);
                }, error -> {
                    error.printStackTrace();
                    if (iView != null) iView.onSavingImageError(item, error.getLocalizedMessage());
                });

        mDisposables.add(disposable);
    }

    @Override
    public void saveImageProfile(SavingObject item) {
        // Same flow as saveImage, but results go to the profile callbacks.
        iView.inProgressSavingImage();
        Disposable disposable = iDownloadInteractor.downloadImage(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (iView != null) iView.onSavingProfileDone(result);
                }, error -> {
                    error.printStackTrace();
                    if (iView != null) iView.onSavingProfileError(item,
                            error.getLocalizedMessage());
                });

        mDisposables.add(disposable);
    }


    @Override
    public void saveVideo(SavingObject item) {
        iView.inProgressSavingVideo();
        // Seeding 0 lets the first update pass once progress exceeds 5 percent.
        mDownloadVideoProgress.put(item.getDownloadUrl(), 0);
        iDownloadInteractor.downloadVideo(item, new DownloadInteractor.IVideoCallback<SavingObject>() {
            @Override
            public void onProgressChanged(SavingObject source, final int current, final int total) {
                // A total of 0 means the size is unknown, so no percentage can be computed.
                if (total == 0) return;
                final String videoUrl = source.getDownloadUrl();
                if (iView != null) {
                    // These calls arrive on the interactor's download thread, so the view update
                    // below runs there as well.
                    int percent = current * 100 / total;
                    Integer lastUpdateProgress = mDownloadVideoProgress.get(videoUrl);
                    // With a last value of 0, 6 percent is reported and stored, and the next
                    // report needs more than 11; 100 or more is always reported.
                    if ((percent >= 100 || (lastUpdateProgress != null && percent > lastUpdateProgress + 5))) {
                        mDownloadVideoProgress.put(videoUrl, percent);
                        iView.onUpdatingSavingVideo(videoUrl, percent, total);
                    }
                }
            }

            @Override
            public void onSuccess(SavingObject result) {
                if (iView != null) iView.onSavingVideoDone(result);
            }

            @Override
            public void onError(SavingObject source, String msg) {
                if (iView != null) iView.onSavingVideoError(source, msg);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Callbacks still running check iView and stop reaching the view once it is null.
        iView = null;

        mDownloadVideoProgress.clear();
        mDownloadVideoProgress = null;

        // Disposing cancels image saves still in progress; video downloads are not tracked here.
        if (mDisposables != null && !mDisposables.isDisposed())
            mDisposables.dispose();
    }
}
