/*
 * Shows saved post history in a two-column staggered grid with pull-to-refresh and per-item
 * actions. Loading, adding, deleting and clearing go through a lazily created presenter. Its
 * callbacks edit mHistoryList and resubmit it to the adapter. Most item actions are forwarded as
 * numeric codes to the host activity, which must implement HistoryFragmentListener. The host also
 * drives the fragment through public methods for adding, clearing, URL lookup and scrolling. Those
 * that reach the adapter or RecyclerView assume onCreateView has run.
 */
package lab.yahami.igetter.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import lab.yahami.igetter.R;
import lab.yahami.igetter.adapter.history.HistoryListAdapter;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.mvp.history.HistoryContract;
import lab.yahami.igetter.mvp.history.HistoryPresenterImpl;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.utils.ActivityUtils;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.utils.extention.ActivityExtensionsKt;

public class HistoryFragment extends Fragment implements HistoryContract.View {

    private static final String TAG = HistoryFragment.class.getSimpleName();

    private FragmentListener.HistoryFragmentListener mListener;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private HistoryListAdapter mAdapter;
    /**
     * Items currently shown. Null until the first non-empty load or add, then replaced by the
     * presenter's list on each non-empty load, so later edits change that list in place.
     */
    private List<HistoryData> mHistoryList;

    /**
     * Created lazily by ensureHistoryPresenter and dropped on detach, so callers go through
     * ensureHistoryPresenter first.
     */
    private HistoryPresenterImpl mHistoryPresenter;

    /**
     * Set after an add so triggerStorageReloadWhenNewAdded reloads once and then clears it.
     */
    private boolean mFlagNewAdded = false;

    public HistoryFragment() {
        // Required empty public constructor
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * ===============================
     * For RecyclerView
     * ===============================
     */
    private Function2<Integer, HistoryData, Unit> mOnClickedDelete = new Function2<Integer, HistoryData, Unit>() {
        @Override
        public Unit invoke(Integer position, HistoryData getter) {
            // Skips positions at or beyond the current list size; the presenter answers through
            // onDeleteSuccess or onDeleteError with the same position.
            if (mHistoryList != null && position < mHistoryList.size()) {

                // Delete by id of media
                String idMedia = getter.getInstaMedia().getId();
                mHistoryPresenter.deleteHistory(getContext(), position, idMedia);
            }
            return null;
        }
    };

    private Function1<HistoryData, Unit> mOnClickedFetchUrl = new Function1<HistoryData, Unit>() {
        @Override
        public Unit invoke(HistoryData historyData) {
            // Forwards action code 0 with the item and leaves its meaning to the host; the other
            // handlers pass 1, 2 and 4 the same way.
            mListener.onTriggerActionFromHistory(0, historyData);
            return null;
        }
    };

    private Function1<HistoryData, Unit> mOnClickedBackPost = new Function1<HistoryData, Unit>() {
        @Override
        public Unit invoke(HistoryData historyData) {
            mListener.onTriggerActionFromHistory(1, historyData);
            return null;
        }
    };

    private Function1<HistoryData, Unit> mOnClickedOpenProfile = new Function1<HistoryData, Unit>() {
        @Override
        public Unit invoke(HistoryData historyData) {
            mListener.onTriggerActionFromHistory(2, historyData);
            return null;
        }
    };

    private Function1<HistoryData, Boolean> onLongClickedCopyUsername = new Function1<HistoryData, Boolean>() {
        @Override
        public Boolean invoke(HistoryData historyData) {
            mListener.onTriggerActionFromHistory(4, historyData);
            return true;
        }
    };

    private Function1<HistoryData, Unit> mOnClickedShareUrl = historyData -> {
        // A context is needed for the chooser; the two %s slots take the owner's username and then
        // the post URL.
        if (getContext() != null) {
            String msg = String.format("Awesome by @%s\n" +
                            "%s\n\nvia https://social.example/sample-app\n" +
                            "#iGetter #instaGetter #instaDownloader",
                    historyData.getInstaMedia().getOwner().getUsername(),
                    historyData.getPostUrl());

            ActivityUtils.shareTextWithChooser(getContext(), msg);
        }

        return null;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_history, container, false);

        /**
         * Configuration of SwipeRefreshLayout
         */
        mSwipeRefreshLayout = root.findViewById(R.id.swipe_refresh_history);
        mSwipeRefreshLayout.setColorSchemeColors(
                Color.RED,
                Color.GREEN,
                Color.BLUE,
                Color.YELLOW);

        // set swipe refresh layout listener
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing is switched off again by onLoadListSuccess, onNodataLoaded or
                // onLoadListError.
                mSwipeRefreshLayout.setRefreshing(true);
                // reload list
                refreshList();

            }
        });

        // Two columns of varying item heights, scrolling vertically.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView = root.findViewById(R.id.recycler_view);
        // Change animations are disabled right after this, so items rebound as changed appear
        // without the default cross-fade; the cast assumes the default animator, a
        // SimpleItemAnimator.
        mRecyclerView.setLayoutManager(layoutManager);

        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // set adapter
        mAdapter =
                new HistoryListAdapter(mOnClickedDelete,
                        mOnClickedFetchUrl,
                        mOnClickedBackPost,
                        mOnClickedShareUrl,
                        mOnClickedOpenProfile,
                        onLongClickedCopyUsername);
        mRecyclerView.setAdapter(mAdapter);

        root.findViewById(R.id.adViewContainer).setVisibility(View.GONE);

        // Runs after the adapter is set because onLoadListSuccess submits data to mAdapter.
        refreshList();

        return root;
    }

    /**
     * Builds the presenter at most once per attach; onDetach destroys it, so the next call builds
     * a new one.
     */
    private void ensureHistoryPresenter() {
        if (mHistoryPresenter == null) {
            mHistoryPresenter = new HistoryPresenterImpl(this);
        }
    }

    private void refreshList() {
        ensureHistoryPresenter();
        mHistoryPresenter.loadHistoryList(getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check if value attached is legal
        if (context instanceof FragmentListener.HistoryFragmentListener) {
            // The host activity receives all item actions; any other host fails fast here.
            mListener = (FragmentListener.HistoryFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentListener.HistoryFragmentListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, a later add or clear builds a fresh presenter through
        // ensureHistoryPresenter.
        mListener = null;

        if (mHistoryPresenter != null) {
            // The presenter is told to finish before the reference is dropped.
            mHistoryPresenter.onDestroy();
            mHistoryPresenter = null;
        }
    }


    @Override
    public void onDeleteError(String error) {
        // The Snackbar is shown only while the fragment is visible, but the error is reported
        // either way.
        if (isVisible()) {
            Snackbar.make(mRecyclerView, "Fail to delete " + error, Snackbar.LENGTH_LONG).show();
        }
        CrashlyticsHelper.report(TAG, "onDeleteError", "Fail to delete " + error);
    }

    @Override
    public void onDeleteSuccess(int position) {
        // Ignores out-of-range positions and calls that arrive before the view or list exists.
        if (mAdapter == null || mHistoryList == null || position < 0 || position >= mHistoryList.size()) {
            return;
        }

        mHistoryList.remove(position);
        mAdapter.submitList(mHistoryList);
    }

    @Override
    public void onAddPostError(String error) {
        if (isVisible()) {
            Snackbar.make(mRecyclerView, "Fail to add post " + error, Snackbar.LENGTH_LONG).show();
        }
        CrashlyticsHelper.report(TAG, "onAddPostError", "Fail to add post " + error);
    }

    @Override
    public void onAddPostSuccess(HistoryData getter) {
        // Search any existed sameUrl
        if (mHistoryList != null) {
            // remove item if exist
            for (Iterator<HistoryData> itr = mHistoryList.iterator(); itr.hasNext(); ) {
                HistoryData current = itr.next();
                if (getter.getPostUrl().equalsIgnoreCase(current.getPostUrl())) {
                    itr.remove();
                }
            }
        } else {
            // If not exist, create new
            mHistoryList = new ArrayList<>();
        }

        // Add new item to list
        mHistoryList.add(0, getter);
        mAdapter.submitList(mHistoryList);

        // Records that the list changed outside a load, for triggerStorageReloadWhenNewAdded.
        mFlagNewAdded = true;
    }

    @Override
    public void onLoadListSuccess(List<HistoryData> data) {
        if (getActivity() == null) {
            return;
        }
        // Runs on the main thread because views are touched here, whatever thread the presenter
        // calls from.
        getActivity().runOnUiThread(() -> {
            AppLog.i(TAG, "onLoadListSuccess " + data.size());

            // An empty result keeps whatever was shown before and only shows a notice while
            // visible.
            if (data.size() == 0) {
                if (isVisible()) {
                    Snackbar.make(mSwipeRefreshLayout, "No data of history to show", Snackbar.LENGTH_LONG).show();
                }
            } else {
                mAdapter.submitList(data);
                // The fragment now holds the presenter's list itself, not a copy.
                mHistoryList = data;
            }

            // Stopped in both branches so the spinner does not stay on after a load.
            mSwipeRefreshLayout.setRefreshing(false);
        });

    }

    @Override
    public void onNodataLoaded() {
        // Only stops the spinner; the list and adapter stay as they were.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoadListError(String error) {
        mSwipeRefreshLayout.setRefreshing(false);
        if (isVisible()) {
            Snackbar.make(mRecyclerView, getString(R.string.load_list_error)+ error, Snackbar.LENGTH_LONG).show();
        }
        // Reported even when no Snackbar is shown because the fragment is hidden.
        CrashlyticsHelper.report(TAG, "onLoadListError()", error);
    }


    @Override
    public void onClearHistoryError(String error) {
        if (isVisible()) {
            Snackbar.make(mRecyclerView, "onClearHistoryError " + error, Snackbar.LENGTH_LONG).show();
        }
        CrashlyticsHelper.report(TAG, "onClearHistoryError()", error);
    }

    @Override
    public void onClearHistorySuccess() {
        // Cleared in place; with no list yet there is nothing shown to clear.
        if (mHistoryList != null) {
            mHistoryList.clear();
            mAdapter.submitList(mHistoryList);
        }
    }

    public void clearHistory() {
        // The dialog is built inside the callback given to isActivityNotFinished, using the
        // context that callback receives.
        ActivityExtensionsKt.isActivityNotFinished(getContext(), context -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.dialog_history_clear_title));
            builder.setMessage(getString(R.string.dialog_history_clear_content));

            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                // Confirming creates the presenter if needed, since detach may have dropped it;
                // the result comes back through onClearHistorySuccess or onClearHistoryError.
                ensureHistoryPresenter();
                mHistoryPresenter.clearHistory(context);
            });
            // A null listener leaves the Cancel button to just dismiss the dialog.
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();

            return null;
        });
    }

    public void triggerHistoryFab() {
        mRecyclerView.smoothScrollToPosition(0);
    }


    /**
     * The outcome comes back through onAddPostSuccess or onAddPostError.
     */
    public void addNewHistory(HistoryData historyData) {
        ensureHistoryPresenter();
        mHistoryPresenter.addNewPost(getContext(), historyData);
    }

    /**
     * Returns the first item whose post URL matches ignoring case, or null when the list is
     * missing or empty, the URL is null or blank, or nothing matches.
     */
    public HistoryData onTriggerFindUrlInHistoryList(String url) {
        if (mHistoryList != null && mHistoryList.size() != 0) {
            int position = findIfUrlAlreadyInList(url, mHistoryList);
            if (position < 0) {
                return null;
            }
            // found
            return mHistoryList.get(position);
        }
        return null;
    }

    /**
     * ====================================
     * Utilities methods
     * ====================================
     */

    private int findIfUrlAlreadyInList(String url, List<HistoryData> list) {
        // -1 is also the not-found answer for bad input; with post URLs [a, x] and url X, the
        // case-insensitive loop returns 1.
        if (url == null || "".equals(url) || list == null || list.size() == 0) {
            return -1;
        }

        for (int i = 0; i < list.size(); i++) {
            if (url.equalsIgnoreCase(list.get(i).getPostUrl())) {
                return i;
            }
        }

        return -1;
    }

    public void triggerScrollTop() {
        // Does nothing before the view is created.
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    public void triggerStorageReloadWhenNewAdded() {
        // Reloads at most once per batch of adds: the flag is cleared right after the reload is
        // requested.
        if (mFlagNewAdded) {
            refreshList();
            mFlagNewAdded = false;
        }
    }
}
