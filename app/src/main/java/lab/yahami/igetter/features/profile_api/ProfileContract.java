/*
 * Pairs the profile view with its presenter. Each call carries a list position, so a result goes
 * back to the row that asked for it, and a failure carries a Throwable.
 */
package lab.yahami.igetter.features.profile_api;

import lab.yahami.igetter.database.model.profile_model.User;
import lab.yahami.igetter.mvp.IBasePresenter;

public class ProfileContract {

    public interface View {
        void onGettingProfile(int position, String url);
        void onCheckUrlSuccess(int position, User user);
        void onGetProfileFailed(int position, Throwable throwable);
    }

    public interface Presenter extends IBasePresenter {
        void loadProfile(int position, String url);
    }
}
