/*
 * Callbacks that the row view holders send back to their owner. The URL row raises search and
 * queue events, and the post rows raise download, share, delete and profile events keyed by row
 * position.
 */
package lab.yahami.igetter.adapter.post_viewholder;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;

import lab.yahami.igetter.views.spinner.QueueSpinnerAdapter;

public interface OnItemClickListener {

    void onClickedSearchButton(final EditText editText);

    void onSelectClearQueueList();

    /**
     * data is the whole queue list shown by the spinner and item is its entry at pos;
     * UrlViewHolder never sends position 0 here.
     */
    void onSelectFromQueueList(List<HashMap<String, Object>> data, HashMap<String, Object> item, int pos);

    void onSelectMoreOptionFromQueueList(Spinner spinner, QueueSpinnerAdapter adapter, List<HashMap<String, Object>> data, HashMap<String, Object> item, int pos);

    void onClickedDownloadImage(int position);

    void onClickedDownloadVideo(int position);

    void onClickedOpenDownloadedFile(boolean isVideo, int position);

    void onClickedBackPost(int position);

    void onClickedShare(int position);

    void onClickedDelete(int position);

    void onClickedDownloadProfileIcon(int position);

    void onClickedOpenProfile(int position);

    void onClickedLoadProfile(int position);

}
