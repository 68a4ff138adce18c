/*
 * Holds the URL input row: an edit box with search, paste and clear buttons, plus a spinner of
 * queued URLs. A text watcher swaps those buttons according to whether the box is empty. Search,
 * paste and the keyboard's Done or Go action all hand the EditText itself to the listener, which
 * reads the URL. bindView fills the box from a HistoryData and builds a new queue adapter on each
 * call that has a non-empty queue.
 */
package lab.yahami.igetter.adapter.post_viewholder;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.List;

import lab.yahami.igetter.R;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.views.spinner.QueueSpinnerAdapter;

public class UrlViewHolder extends RecyclerView.ViewHolder {
    private final static String TAG = UrlViewHolder.class.getSimpleName();
    private EditText mInputUrl;
    private Spinner mSpinnerQueue;
    private CardView mLayoutQueue;
    private FloatingActionButton mBtnSearch;
    private FloatingActionButton mBtnClearInput;
    private TextView mTvUrlHint;
    private Button mBtnPasteUrl;
    private OnItemClickListener listener;

    /**
     * Most calls check this for null, but the keyboard action and queue position 0 call it
     * directly, so a non-null listener is expected.
     */
    public UrlViewHolder(View itemView, OnItemClickListener clickListener) {
        super(itemView);
        this.listener = clickListener;
        mInputUrl = itemView.findViewById(R.id.edit_text_url);
        mInputUrl.addTextChangedListener(mHideShowButtonTextWatcher);
        mInputUrl.setOnEditorActionListener(mOnEditorActionListener);
        mBtnSearch = itemView.findViewById(R.id.fab_fetch_url);
        mBtnSearch.setOnClickListener(v -> {
            if (null != listener) {
                listener.onClickedSearchButton(mInputUrl);
            }
        });
        mTvUrlHint = itemView.findViewById(R.id.tvHintUrl);
        mBtnPasteUrl = itemView.findViewById(R.id.button_paste_url);
        // Paste raises the same search callback as the search button; the text watcher shows it
        // only while the box is empty.
        mBtnPasteUrl.setOnClickListener(v -> {
            if (null != listener) {
                listener.onClickedSearchButton(mInputUrl);
            }
        });

        mBtnClearInput = itemView.findViewById(R.id.fab_clear_input);
        mBtnClearInput.setOnClickListener(v -> {
            if (null != mInputUrl) {
                // Emptying the box fires the text watcher, which hides search and clear and brings
                // back paste and the hint.
                mInputUrl.setText("");
            }
        });

        mLayoutQueue = itemView.findViewById(R.id.layoutUrlQueue);
        mSpinnerQueue = itemView.findViewById(R.id.spinnerUrlQueue);
        itemView.findViewById(R.id.buttonClearQueue).setOnClickListener(v -> {
            if (null != listener) {
                listener.onSelectClearQueueList();
            }
        });
    }

    public void bindView(HistoryData item) {
        if (null == item) {
            return;
        }
        String url = item.getPostUrl();
        // setText also fires the text watcher, so button visibility follows the bound URL; for
        // example, a null URL becomes "", which shows paste.
        mInputUrl.setText(url == null ? "" : url.trim());

        List<HashMap<String, Object>> urlQueueList = item.getUrlQueueList();
        // A null or empty queue hides the whole card, but the spinner keeps any adapter set by an
        // earlier bind.
        if (urlQueueList == null || urlQueueList.size() == 0) {
            mLayoutQueue.setVisibility(View.GONE);
        } else {
            mLayoutQueue.setVisibility(View.VISIBLE);
            QueueSpinnerAdapter spinnerAdapter = new QueueSpinnerAdapter(mLayoutQueue.getContext(),
                    urlQueueList,
                    R.layout.spinner_row,
                    new String[]{"Url", "Checked"},
                    new int[]{R.id.spinner_textview, R.id.spinner_icon});
            spinnerAdapter.setClickListener(new QueueSpinnerAdapter.ClickListener() {
                @Override
                public void onItemLongClicked(int position) {
                    AppLog.e(TAG, "onItemLongClicked " + position);
                    // Position 0 clears the whole queue on both click and long click. Other
                    // positions pass the adapter's data, the spinner item at that position, and
                    // the position itself.
                    if (position == 0) {
                        listener.onSelectClearQueueList();
                    } else {
                        if (null != listener) {
                            listener.onSelectMoreOptionFromQueueList(mSpinnerQueue, spinnerAdapter, (List) spinnerAdapter.getData(), (HashMap<String, Object>) mSpinnerQueue.getItemAtPosition(position), position);
                        }
                    }
                }

                @Override
                public void onItemClicked(int position) {
                    AppLog.e(TAG, "onItemClicked " + position);
                    if (position == 0) {
                        listener.onSelectClearQueueList();
                    } else {
                        if (null != listener) {
                            listener.onSelectFromQueueList((List) spinnerAdapter.getData(), (HashMap<String, Object>) mSpinnerQueue.getItemAtPosition(position), position);
                        }
                    }
                }
            });
            mSpinnerQueue.setAdapter(spinnerAdapter);
        }
    }

    private final TextWatcher mHideShowButtonTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // With any text, search and clear are shown and paste is hidden. The hint becomes
            // INVISIBLE rather than GONE, so it keeps its space.
            mBtnSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            mBtnClearInput.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            mBtnPasteUrl.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            mTvUrlHint.setVisibility((s.length() > 0) ? View.INVISIBLE : View.VISIBLE);
        }
    };

    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done and Go both start a search and consume the action. Any other action returns
            // false, so the editor's default handling proceeds.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                listener.onClickedSearchButton(mInputUrl);
                return true;
            }
            return false;
        }
    };
}
