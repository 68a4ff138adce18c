/*
 * Shows the user's saved downloads in a two-column staggered grid and keeps that grid in step with
 * a storage presenter. Loading goes through refreshList. Until a shared-preference flag records
 * that old data was synced, refreshList asks the host activity to sync. After that, it asks the
 * storage presenter for the full list, and the presenter's callbacks move to the UI thread and
 * submit the result to the adapter. An empty load starts an old-data sync presenter until a sync
 * callback has been recorded, and a successful sync reloads the list. Adds and deletes edit the
 * in-memory list by downloaded path, and item clicks go to the host listener, viewer screens or a
 * popup menu.
 */
package lab.yahami.igetter.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import lab.yahami.igetter.R;
import lab.yahami.igetter.adapter.storage.StorageListAdapter;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.features.imageviewer.ZoomableImageActivity;
import lab.yahami.igetter.features.sync_old_data.DataSyncContract;
import lab.yahami.igetter.features.sync_old_data.DataSyncPresenterImpl;
import lab.yahami.igetter.mvp.storage.StorageContract;
import lab.yahami.igetter.mvp.storage.StoragePresenterImpl;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.utils.ActivityUtils;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.utils.SharedPref;

public class StorageFragment extends Fragment implements
        StorageContract.View, DataSyncContract.View,
        MenuItem.OnMenuItemClickListener {
    /**
     * Used both as the log tag and as the tag for crash reports.
     */
    private static final String TAG = StorageFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private StorageListAdapter mAdapter;
    /**
     * List last submitted to the adapter; null when nothing is shown. Add and delete callbacks
     * edit it in place and then resubmit it.
     */
    private List<HistoryData> mDownloadList;
    /**
     * Host activity set in onAttach and cleared in onDetach; the click lambdas and refreshList
     * call it without a null check.
     */
    private FragmentListener.StorageFragmentListener mListener;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created lazily by ensureStoragePresenter, destroyed and nulled in onDetach.
     */
    private StoragePresenterImpl mStoragePresenter;
    /**
     * Set by either old-data sync callback. Once true, an empty load only stops the spinner
     * instead of starting another sync.
     */
    private boolean mAlreadySyncOldIfLoadNodata = false;
    /**
     * Set when a new download is put at the top of the list, and cleared by
     * triggerStorageScrollTopWhenNewAdded after it scrolls.
     */
    private boolean mNewAdded = false;

    public static StorageFragment newInstance() {
        return new StorageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout params.
        View view = inflater.inflate(R.layout.fragment_storage, container, false);

        // Setup Swipe refresh layout
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_history);
        mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // The spinner turned on here is turned off by onLoadListSuccess, by onListLoadedNoData
        // once a sync was recorded, or by onDataSyncError.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true);
                refreshList();
            }
        });

        // Setup recycler view
        mRecyclerView = view.findViewById(R.id.recycler_view);
        // Two columns laid out vertically.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                2, StaggeredGridLayoutManager.VERTICAL));

        // Disable change animation in recyclerview
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator())
                .setSupportsChangeAnimations(false);

        // Setup list adapter
        mAdapter = new StorageListAdapter(this.mOnClickedOpenImage,
                                          this.mOnClickedOpenVideo,
                                          this.mOnClickOpenProfile,
                                          this.mOnClickedDropDown,
                                          this.onLongClickedCopyUsername);
        mRecyclerView.setAdapter(mAdapter);

        // Hide ad
        view.findViewById(R.id.adViewContainer).setVisibility(View.GONE);

        // Load full list
        refreshList();

        return view;
    }

    /**
     * Picks between a one-time sync of old data through the host and a normal full load. Results
     * arrive later through the contract callbacks, not as a return value.
     */
    public void refreshList() {
        if (!SharedPref.getInstance(getContext()).getAlreadySyncOldData()) {
            mListener.onTriggerSyncOldData();
            AppLog.i(TAG, "onTriggerSyncOldData");
        } else {
            ensureStoragePresenter();
            mStoragePresenter.loadFullStorage(getContext());
            AppLog.i(TAG, "loadFullStorage");
        }
    }

    /**
     * A presenter nulled by onDetach is rebuilt here on the next use.
     */
    private void ensureStoragePresenter() {
        if (null == mStoragePresenter) {
            mStoragePresenter = new StoragePresenterImpl(StorageFragment.this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof FragmentListener.StorageFragmentListener) {
            mListener = (FragmentListener.StorageFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentListener.StorageFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Both presenters are destroyed and nulled so that later calls build fresh ones bound to
        // this fragment.
        if (mStoragePresenter != null) {
            mStoragePresenter.onDestroy();
            mStoragePresenter = null;
        }
        if (mOlddataSyncPresenter != null) {
            mOlddataSyncPresenter.onDestroy();
            mOlddataSyncPresenter = null;
        }
    }

    @Override
    public void onLoadingList() {
        // When list is loading
    }

    @Override
    public void onLoadListError(String exception) {
        // The snackbar is shown only while the fragment is visible, but the error is always
        // reported.
        if (isVisible()) {
            Snackbar.make(mRecyclerView,
                    this.getString(R.string.load_list_error) + exception,
                    Snackbar.LENGTH_LONG)
                    .show();
        }
        CrashlyticsHelper.report(TAG, "onLoadListError()", exception);
    }

    @Override
    public void onListLoadedNoData() {
        // After detach there is no activity, so the callback is dropped. Otherwise the work is
        // posted to the UI thread, so the presenter may call from any thread.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            mDownloadList = null;
            mAdapter.submitList(null);
            // The first empty load triggers an old-data sync; after a sync has reported back, it
            // only stops the spinner.
            if (!mAlreadySyncOldIfLoadNodata) {
                executeSyncOldData();
            }else{
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onLoadListSuccess(List<HistoryData> downloadedList) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            // An empty result (every listed file gone) empties the list and shows a message. The
            // spinner is cleared either way.
            if (downloadedList == null || downloadedList.size() == 0) {
                mDownloadList = null;
                mAdapter.submitList(null);
                if (isVisible()) {
                    Snackbar.make(mRecyclerView,
                            "No media has been saved",
                            Snackbar.LENGTH_LONG)
                            .show();
                }
            } else {
                mDownloadList = downloadedList;
                mAdapter.submitList(mDownloadList);
            }
            mSwipeRefreshLayout.setRefreshing(false);
        });
    }

    /**
     * Both arguments must be non-null, or the call is logged, reported and ignored. The value
     * returned by setDownloadedPath is what gets handed to the presenter.
     */
    public void addNewDownload(HistoryData media, String savedPath) {
        if (media == null) {
            CrashlyticsHelper.report(TAG, "addNewDownload", "addNewDownload failed | media is null");
            AppLog.e(TAG, "addNewDownload failed | media is null");
            return;
        }
        if (savedPath == null) {
            CrashlyticsHelper.report(TAG, "addNewDownload", "addNewDownload failed | savedPath is null");
            AppLog.e(TAG, "addNewDownload failed | savedPath is null");
            return;
        }
        ensureStoragePresenter();
        mStoragePresenter.addNewDownload(getContext(),
                media.setDownloadedPath(savedPath));
    }

    @Override
    public void onAddDownloadSuccess(String savedPath, HistoryData media) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {

            // Drops every entry whose path matches case-insensitively, so a re-download replaces
            // the old entry. For example, an existing "/d/B.jpg" is removed when savedPath is
            // "/d/b.jpg".
            if (null != mDownloadList && mDownloadList.size() > 0) {
                Iterator<HistoryData> iterator = mDownloadList.iterator();

                while (iterator.hasNext()) {
                    HistoryData historyItem = iterator.next();

                    if (savedPath.equalsIgnoreCase(historyItem.getDownloadedPath())) {
                        iterator.remove();
                    }
                }
            } else {
                // A null or empty list is replaced by a new list, so the add below always has a
                // list to work on.
                mDownloadList = new ArrayList<>();
            }

            // Newest first; the flag then lets the next scroll trigger jump to the top.
            mDownloadList.add(0, media);
            mAdapter.submitList(mDownloadList);
            mNewAdded = true;
        });
    }

    @Override
    public void onAddDownloadError(String exception) {
        if (isVisible()) {
            Snackbar.make(mRecyclerView,
                    "Fail to add download " + exception,
                    Snackbar.LENGTH_LONG)
                    .show();
        }
        CrashlyticsHelper.report(TAG, "onAddDownloadError", "Fail to add downnload " + exception);
    }

    /**
     * @param url downloaded path to look for
     * @return position of the media, -1 if not found
     */
    private int findIfUrlAlreadyInList(String url) {
        // Returns the index of the first entry whose downloaded path matches case-insensitively.
        // Returns -1 for a null or empty url, an empty list, or views that are not set up.
        int pos = -1;

        if (null == url || "".equals(url)) return pos;
        if (null == mDownloadList || mDownloadList.size() == 0
                || null == mRecyclerView
                || null == mAdapter) return pos;

        for(int i = 0; i < mDownloadList.size(); i++) {
            if (url.equalsIgnoreCase(mDownloadList.get(i).getDownloadedPath())) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    @Override
    public void onDeleteDownloadSuccess(String savedPath) {
        // Only the first matching entry is removed; an unknown path just logs.
        int pos = findIfUrlAlreadyInList(savedPath);
        if (pos > -1) {
            mDownloadList.remove(pos);
            mAdapter.submitList(mDownloadList);
        }
        AppLog.i(TAG, "File deleted " + savedPath);
    }

    @Override
    public void onDeleteDownloadError(String exception) {
        Snackbar.make(mRecyclerView,
                "Failed to delete due to " + exception,
                Snackbar.LENGTH_LONG)
                .show();
        // Reports the failure after showing it in a snackbar.
        CrashlyticsHelper.report(TAG, "onDeleteDownloadError", "Failed to delete due to " + exception);
    }

    /**
     * The floating button simply scrolls the grid to the top.
     */
    public void triggerStorageFab() {
        triggerScrollTop();
    }

    /**
     * If new image has been added
     */
    public void triggerStorageScrollTopWhenNewAdded() {
        // Scrolls only once per addition, because the flag is cleared right after.
        if (mNewAdded) {
            triggerScrollTop();
            mNewAdded = false;
        }
    }

    public void triggerScrollTop() {
        // Null before the view exists, in which case nothing scrolls.
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    //<editor-fold desc="SYNC OLD DATA CONTRACT">
    private DataSyncPresenterImpl mOlddataSyncPresenter;

    /**
     * Implement contract method
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns false, so the click is not consumed here.
        return false;
    }

    @Override
    public void onDataSyncError(String exception) {
        // With no activity the callback returns before the sync is recorded. Otherwise the flag is
        // set so the next empty load does not retry the sync.
        if (getActivity() == null) return;

        AppLog.e(TAG, "Sync old data error " + exception);
        mAlreadySyncOldIfLoadNodata = true;
        getActivity().runOnUiThread(() -> {
            mSwipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void onDataSyncSuccess() {
        // refreshList checks the shared-preference flag again, so which branch it takes depends on
        // what that flag holds now.
        mAlreadySyncOldIfLoadNodata = true;
        refreshList();
    }

    private void executeSyncOldData() {
        if (mOlddataSyncPresenter == null) {
            mOlddataSyncPresenter = new DataSyncPresenterImpl(StorageFragment.this);
        }
        // Reuses one sync presenter, passing the activity and a fixed name string.
        mOlddataSyncPresenter.syncOldData(getActivity(), "InstaDownloader");
    }
    //</editor-fold>


    //<editor-fold desc="ON CLICK LISTENER IMPLEMENTATION">
    private Function1<HistoryData, Boolean> onLongClickedCopyUsername = item -> {
        // Long press forwards action code 4 to the host and returns true to mark the press as
        // handled.
        mListener.onTriggerActionFromStorage(4, item);
        return true;
    };

    private Function1<HistoryData, Unit> mOnClickOpenProfile = item -> {
        mListener.onTriggerActionFromStorage(2, item);
        return null;
    };

    private Function1<HistoryData, Unit> mOnClickedOpenImage = item -> {
        // Bumps the host's click counter and sets the in-app resume flag before opening the image
        // viewer with the file path.
        mListener.onIncreaseClickCounter(4, false);
        SharedPref.getInstance(getContext()).setOnResumeButStillInapp(true);
        Intent intent = new Intent(getActivity(), ZoomableImageActivity.class);
        intent.putExtra("image_uri", item.getDownloadedPath());

        // If the fragment has lost its activity, the click does nothing.
        if (getActivity() != null) {
            getActivity().startActivity(intent);
        }

        return null;
    };

    private Function1<HistoryData, Unit> mOnClickedOpenVideo = item -> {
        // Same flow as the image click, but it opens the video player on the downloaded path.
        mListener.onIncreaseClickCounter(3, false);
        SharedPref.getInstance(getContext()).setOnResumeButStillInapp(true);
        ActivityUtils.openExoPlayer(getActivity(), item.getDownloadedPath());
        return null;
    };

    /**
     * Handles the drop-down click on an item, building a fresh popup anchored to the tapped view
     * on each click.
     */
    private Function2<HistoryData, View, Unit> mOnClickedDropDown = new Function2<HistoryData, View, Unit>() {
        @Override
        public Unit invoke(HistoryData post, View view) {
            loadDropDownMenu(post, view);
            return null;
        }

        private void loadDropDownMenu(HistoryData post, View view) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.getMenuInflater().inflate(R.menu.storage_menu, popupMenu.getMenu());

            setForceShowIcon(popupMenu);
            // On Click
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AppLog.i(TAG, "You have clicked " + item.getOrder());

                    // Dispatches on the order value of the storage_menu entries, 100 through 104.
                    // Any other order does nothing but still returns true.
                    switch (item.getOrder()) {
                        case 100:
                            onClickedBackPost(post); // backup post
                            break;
                        case 101:
                            ActivityUtils.openFileSelectChooser(getContext(), post.getDownloadedPath());
                            break;
                        case 102:
                            repostToInstagram(post); // repost
                            break;
                        case 103:
                            onClickedShareImageOrVideo(post); // share
                            break;
                        case 104:
                            onClickedRemove(post);
                            break;
                    }
                    return true;
                }
            });
            popupMenu.show();
        }

        /**
         * Force the popup menu to show its icons via reflection
         */
        private void setForceShowIcon(PopupMenu popupMenu) {
            try {
                // Looks for a declared field named mPopup and calls setForceShowIcon(true) on the
                // object it holds. Any Throwable is printed, and the menu is shown anyway.
                for (Field field : popupMenu.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper
                                .getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Builds a caption from the post URL, the owner username and the account from SharedPref.
        // For example, "u", "x" and "y" give "u\n#repost from @x via @y" plus the tags. If
        // getInstaMedia or getOwner returns null, the resulting NullPointerException switches to a
        // shorter caption with only the account.
        private void repostToInstagram(HistoryData post) {
            mListener.onIncreaseClickCounter(6, false);

            try {
                ActivityUtils.repostToInstagram(
                        getContext(),
                        post.getDownloadedPath(),
                        String.format("%s\n#repost " +
                                        "from @%s " +
                                        "via @%s\n" +
                                        "#iGetter " +
                                        "#instaGetter " +
                                        "#instaDownloader",
                                post.getPostUrl(),
                                post.getInstaMedia()
                                        .getOwner()
                                        .getUsername(),
                                SharedPref.getInstance(getContext())
                                        .getIGetterAccount()
                        )
                );
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                CrashlyticsHelper.report(TAG, "repostToInstagram", npe.toString());
                // no post url, post data can be null
                ActivityUtils.repostToInstagram(
                        getContext(),
                        post.getDownloadedPath(),
                        String.format("#repost " +
                                        "via %s",
                                SharedPref.getInstance(getContext())
                                        .getIGetterAccount()
                        )
                );
            }
        }

        private void onClickedBackPost(HistoryData post) {
            // Forwards action code 1 with the post to the host.
            mListener.onTriggerActionFromStorage(1, post);
        }

        // Deletes by downloaded path through the presenter; the grid changes only when
        // onDeleteDownloadSuccess arrives.
        private void onClickedRemove(HistoryData post) {
            ensureStoragePresenter();
            mStoragePresenter.deleteDownload(
                    getContext(),
                    post.getDownloadedPath()
            );
        }

        // Without a post URL, the caption has no placeholder, so the username is dropped. The
        // owner chain is still read, though, so a null media or owner reaches the fallback either
        // way.
        private void onClickedShareImageOrVideo(HistoryData post) {
            mListener.onIncreaseClickCounter(6, false);

            try {
                String caption;
                if (post.getPostUrl() == null) {
                    caption = String.format("Share via https://instagram.com/example_app" +
                                    "\n#iGetter " +
                                    "#instaGetter " +
                                    "#instaDownloader",
                            post.getInstaMedia()
                                    .getOwner()
                                    .getUsername());
                    ActivityUtils.shareFileWithChooser(getContext(), post.getDownloadedPath(), caption);
                } else {
                    caption = String.format("%s by @%s\n\n" +
                                    "via https://instagram.com/example_app" +
                                    "\n#iGetter " +
                                    "#instaGetter " +
                                    "#instaDownloader",
                            post.getPostUrl(),
                            post.getInstaMedia()
                                    .getOwner()
                                    .getUsername()
                    );
                    ActivityUtils.shareFileWithChooser(getContext(), post.getDownloadedPath(), caption);
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                CrashlyticsHelper.report(TAG, "onClickedShareImageOrVideo", npe.toString());
                // no media, post data can be null
                ActivityUtils.shareFileWithChooser(
                        getContext(),
                        post.getDownloadedPath(),
                        String.format("#repost " +
                                        "via %s",
                                SharedPref.getInstance(getContext())
                                        .getIGetterAccount()
                        )
                );
            }
        }
    };
    //</editor-fold>
}
