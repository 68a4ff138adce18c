/*
 * Wraps the callback-based GetProfileApiImpl in an RxJava Single<User> and delivers each result to
 * the view by list position. loadProfile notifies the view, subscribes on the io scheduler,
 * observes on the Android main thread, and keeps every subscription in one CompositeDisposable.
 * onDestroy drops the view and disposes those subscriptions. After that, loadProfile does nothing,
 * and the null checks drop any result that arrives in between.
 */
package lab.yahami.igetter.features.profile_api;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import lab.yahami.igetter.database.model.profile_model.IGProfileJsonObj;
import lab.yahami.igetter.database.model.profile_model.User;
import lab.yahami.igetter.features.fetcher.FetcherError;
import lab.yahami.igetter.utils.AppLog;

public class ProfilePresenter implements ProfileContract.Presenter {
    static final String TAG = ProfilePresenter.class.getSimpleName();

    private ProfileContract.View iView;
    private CompositeDisposable mDisposables;

    public ProfilePresenter(ProfileContract.View view) {
        mDisposables = new CompositeDisposable();
        iView = view;
    }

    @Override
    public void onDestroy() {
        iView = null;

        if (mDisposables != null && !mDisposables.isDisposed())
            mDisposables.dispose();
    }

    /**
     * The Single emits the user at entryData.profilePage[0].graphql.user. A null anywhere along
     * that chain becomes ERR_106, and an error code from the listener becomes the Throwable's
     * message.
     */
    private Single<User> createProfileApi(final String instUrl) {
        return Single.create(emitter -> new GetProfileApiImpl().getProfile(instUrl,
                new GetProfileApi.OnIgProfileListener() {
            @Override
            public void onGetResult(IGProfileJsonObj igProfileJsonObj) {
                try {
                    User user = igProfileJsonObj.getEntryData().getProfilePage().get(0).getGraphql().getUser();
                    emitter.onSuccess(user);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    emitter.onError(new Throwable(FetcherError.ERR_106_PROFILE_NOT_FOUND.toString()));
                }
            }

            @Override
            public void onGetError(String errorCode) {
                AppLog.e(TAG, errorCode);
                emitter.onError(new Throwable(errorCode));
            }
        }));
    }


    @Override
    public void loadProfile(int position, String instUrl) {
        if (iView == null)
            return;
        iView.onGettingProfile(position, instUrl);

        // subscribeOn moves the enqueue onto an io thread. The callback still arrives on OkHttp's
        // thread, and observeOn brings both outcomes back to the main thread for the view.
        Disposable disposable = createProfileApi(instUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        user -> {
                            if (iView != null)
                                iView.onCheckUrlSuccess(position, user);
                        },
                        throwable -> {
                            if (iView != null)
                                iView.onGetProfileFailed(position, throwable);
                        });
        mDisposables.add(disposable);
    }
}
