/*
 * Ties the download screen to its presenter. The presenter starts image, profile-image and video
 * saves from a SavingObject, and the view receives progress, done and error calls for each kind.
 * The view also exposes web view visibility and sign-out controls. Presenter extends
 * IBasePresenter, so onDestroy ends its work with the view.
 */
package lab.yahami.igetter.mvp.download;

import lab.yahami.igetter.database.model.data.SavingObject;
import lab.yahami.igetter.mvp.IBasePresenter;

public interface DownloadContract {

    interface View {
        void inProgressSavingImage();
        void onSavingImageDone(SavingObject result);
        void onSavingImageError(SavingObject source, String cause);

        void onSavingProfileDone(SavingObject result);
        void onSavingProfileError(SavingObject source, String cause);

        void inProgressSavingVideo();
        void onSavingVideoDone(SavingObject result);
        void onSavingVideoError(SavingObject source, String cause);
        void onUpdatingSavingVideo(String videoUrl, int current, int total);

        boolean isWebViewVisible();
        void hideWebView();
        void signOutWebView();
    }

    interface Presenter extends IBasePresenter {
        void saveImage(SavingObject item);
        void saveImageProfile(SavingObject item);
        void saveVideo(SavingObject item);
    }
}
