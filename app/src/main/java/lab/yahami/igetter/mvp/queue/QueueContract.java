/*
 * Links a queue screen to its presenter, which reads queued URLs from shared preferences and shows
 * them or reports none left.
 */
package lab.yahami.igetter.mvp.queue;

import java.util.HashMap;
import java.util.List;

import lab.yahami.igetter.mvp.IBasePresenter;
import lab.yahami.utils.SharedPref;

public interface QueueContract {

    interface View {

        void onQueueLoaded(List<HashMap<String, Object>> data);

        void onQueueNoData();
    }

    interface Presenter extends IBasePresenter {

        void loadQueueUrlList(SharedPref sharedPref);
    }
}
