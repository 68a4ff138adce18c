/*
 * Loads the queued URL list from shared preferences and decides whether any of it still needs
 * showing.
 */
package lab.yahami.igetter.mvp.queue;

import java.util.HashMap;
import java.util.List;

import lab.yahami.utils.SharedPref;

public class QueuePresenterImpl implements QueueContract.Presenter {

    private QueueContract.View iView;

    public QueuePresenterImpl(QueueContract.View iView) {
        this.iView = iView;
    }

    @Override
    public void loadQueueUrlList(SharedPref sharedPref) {
        List<HashMap<String, Object>> list = sharedPref.getListQueueUrl();
        if (list == null || list.size() == 0) {
            iView.onQueueNoData();
            return;
        }

        // Each entry holds a Boolean under "Checked"; the count shows whether every queued URL has
        // been handled.
        int countCheckedUrl = 0;
        for (HashMap<String, Object> item : list) {
            boolean isChecked = (Boolean) item.get("Checked");
            if (isChecked) countCheckedUrl++;
        }

        // When all entries are checked, the stored list is cleared and the view sees no data. For
        // example, 3 of 3 checked clears it, while 2 of 3 shows all three, checked ones included.
        if (countCheckedUrl >= list.size()) {
            sharedPref.clearListOfUrl();
            iView.onQueueNoData();
        } else {
            iView.onQueueLoaded(list);
        }
    }

    @Override
    public void onDestroy() {
        iView = null;
    }
}
