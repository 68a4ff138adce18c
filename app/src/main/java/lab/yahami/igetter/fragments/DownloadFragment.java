/*
 * Drives the screen that turns a pasted or typed post link into a list of downloadable media rows.
 * A link is looked up in the visible list first, then in history through the host listener, and
 * only then loaded into a hidden WebView. Injected script hands the page HTML back to the
 * JavaScript bridge, which parses it with the configured filter patterns. The parsed media are
 * inserted under a fixed header row. Images are saved through the download presenter; videos go to
 * the download manager, whose EventBus progress events are matched back to rows through a map
 * keyed by download URL.
 */
package lab.yahami.igetter.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import lab.yahami.downloader.manager.DownloadFileManager;
import lab.yahami.downloader.model.DownloadFile;
import lab.yahami.downloader.model.OnDownloadProgressUpdateEvent;
import lab.yahami.downloader.service.download.DownloadRunnable;
import lab.yahami.downloader.typedef.BroadcastStatus;
import lab.yahami.igetter.BuildConfig;
import lab.yahami.igetter.R;
import lab.yahami.igetter.adapter.PostAdapter;
import lab.yahami.igetter.adapter.post_viewholder.OnItemClickListener;
import lab.yahami.igetter.database.model.data.SavingObject;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_3_Graphql;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;
import lab.yahami.igetter.database.model.igmodel.sidecar_multiple.IG_5_EdgeSidecarToChildren;
import lab.yahami.igetter.database.model.igmodel.sidecar_multiple.IG_7_Node;
import lab.yahami.igetter.database.model.profile_model.User;
import lab.yahami.igetter.database.sharepref.DownloadBackgroundDataInteractor;
import lab.yahami.igetter.features.fetcher.CheckUrlContract;
import lab.yahami.igetter.features.fetcher.FetcherError;
import lab.yahami.igetter.features.imageviewer.ZoomableImageActivity;
import lab.yahami.igetter.features.javascriptfetching.MediaFetchers;
import lab.yahami.igetter.features.profile_api.ProfileContract;
import lab.yahami.igetter.features.profile_api.ProfilePresenter;
import lab.yahami.igetter.features.scan_gallery.SingleMediaScanner;
import lab.yahami.igetter.mvp.download.DownloadContract;
import lab.yahami.igetter.mvp.download.DownloadPresenterImpl;
import lab.yahami.igetter.mvp.queue.QueueContract;
import lab.yahami.igetter.mvp.queue.QueuePresenterImpl;
import lab.yahami.igetter.support.firebase.cloudmessage.FcmInteractor;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.support.firebase.remoteconfig.FirebaseConfigService;
import lab.yahami.igetter.support.firebase.remoteconfig.model.FilterPattern;
import lab.yahami.igetter.support.firebase.remoteconfig.model.ParsedPattern;
import lab.yahami.igetter.utils.ActivityUtils;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.utils.FileUtils;
import lab.yahami.igetter.utils.PermissionsUtils;
import lab.yahami.igetter.utils.Utils;
import lab.yahami.igetter.utils.ViewUtils;
import lab.yahami.igetter.utils.extention.ActivityExtensionsKt;
import lab.yahami.igetter.views.spinner.QueueSpinnerAdapter;
import lab.yahami.libfilemanager.ui.SaveFileDialogActivity;
import lab.yahami.libfilemanager.utils.Constants;
import lab.yahami.utils.SharedPref;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Row 0 of mMediaList is always a header HistoryData that carries the current link text and the
 * queue list, so media rows start at index 1 and several methods use 0 to mean "not found". The
 * host activity must implement DownloadFragmentListener, and it receives loading, history,
 * download and WebView-visibility callbacks.
 */
public class DownloadFragment extends Fragment implements CheckUrlContract.View, DownloadContract.View, QueueContract.View, ProfileContract.View {
    private static final String TAG = DownloadFragment.class.getSimpleName();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FragmentListener.DownloadFragmentListener mListener;
    private RecyclerView mRecyclerView;
    private WebView mWebView;

    /**
     * Allows a promotion post to load at most once per view; onCreateView clears it again, so a
     * recreated view may load it once more.
     */
    private boolean mIsPromotionPostAlreadyLoaded;
    /**
     * Records whether the last save request was for an image or a video, so
     * executeToSaveAfterPermissionGrant can replay the right one after the storage permission is
     * granted.
     */
    private boolean mIsDownloadingImage = true;
    /**
     * Set when a share was asked for on a row that had no saved file yet; the save-done callbacks
     * check it to start the share instead of showing the success snackbar, and the error callbacks
     * clear it.
     */
    private boolean mIsSharingInProgress = false;
    private Snackbar mLoginSnackBar;
    /**
     * The link being fetched or last fetched. It is copied into every inserted row and into the
     * header, saved as the last post URL, and attached to analytics and crash reports;
     * onCheckUrlError clears it.
     */
    private String mCurrentPostUrl = "";
    /**
     * Backing list shared by reference with PostAdapter, so every change here must be followed by
     * a notify call on mAdapter, or the RecyclerView goes out of sync.
     */
    private List<HistoryData> mMediaList;
    /**
     * Snapshot taken by a swipe refresh, so that the Undo action can bring back the rows it
     * cleared; it is null when no undo is pending.
     */
    private List<HistoryData> mRestoreMediaList = null;
    private PostAdapter mAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    private CheckUrlContract.Presenter iCheckUrlPresenter;
    private DownloadContract.Presenter iDownloadPresenter;
    private QueueContract.Presenter iQueuePresenter;
    private ProfileContract.Presenter iProfilePresenter;
    /**
     * In-flight video downloads keyed by the SavingObject download URL in its https form, so URLs
     * reported by the download service are turned from "http:" into "https:" before lookup. Each
     * entry's index tracks its row and must be shifted when rows are inserted or removed.
     */
    private ArrayMap<String, SavingObject> mDownloadingProgressMap = new ArrayMap<>();
    /**
     * The media whose save was last started. The deprecated save-location dialogs read it again in
     * onActivityResult to build the SavingObject.
     */
    private HistoryData mCurrentSavingMedia = null;

    /**
     * Row waiting for the storage permission; -1 means none is pending.
     */
    private int mPositionTobeSavedAfterGranted = -1;
    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    /**
     * These three request codes are the cases that onActivityResult switches on when the
     * save-location dialog returns.
     */
    public static final int REQUEST_CODE_CHOOSE_IMAGE_FILE_PATH = 54321;
    public static final int REQUEST_CODE_CHOOSE_VIDEO_FILE_PATH = 54322;
    public static final int REQUEST_CODE_CHOOSE_PROFILE_FILE_PATH = 54323;
    public static final String TAG_WEBVIEW_IG = "webview Ig";
    private static final String EXT_IMAGE = ".jpg";
    private static final String EXT_VIDEO = ".mp4";
    private MyJavaScriptInterface mMyJavaScriptInterface;
    private ParsedPattern mParsedPatternConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        // Pulling down does not refetch anything: refreshList only clears the visible rows and
        // offers an Undo.
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_history);
        mSwipeRefreshLayout.setColorSchemeColors(android.graphics.Color.RED, android.graphics.Color.GREEN, android.graphics.Color.BLUE, android.graphics.Color.YELLOW);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            refreshList();
        });
        mRecyclerView = view.findViewById(R.id.posts_recycler_view);
        // Must be loaded before setupWebView, which reads the JavaScript interface name and
        // injection code from this config.
        mParsedPatternConfig = FirebaseConfigService.getInstance().getParsedPatternConfig();
        setupWebView(view);
        // Seeds the header row at index 0 before the adapter is built, so index 0 exists for every
        // later header update.
        mMediaList = new ArrayList<>();
        mMediaList.add(new HistoryData());
        setupList();
        mIsPromotionPostAlreadyLoaded = false;
        return view;
    }

    private void setupWebView(View view) {
        mMyJavaScriptInterface = new MyJavaScriptInterface();
        mWebView = view.findViewById(R.id.webview);
        // Script must run in the page because the configured injection code is what hands the HTML
        // back to processHTML.
        mWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
        // The configured name is the global object name that page script uses to reach processHTML
        // on mMyJavaScriptInterface.
        mWebView.addJavascriptInterface(mMyJavaScriptInterface, mParsedPatternConfig.getJsInterface().getJsInterface());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onHideLoading();
                // After each page load, the configured code is passed to loadUrl, which runs it in
                // the loaded page; an empty config string skips injection, and the fetch then
                // relies on nothing calling back.
                final String javaScriptCode = mParsedPatternConfig.getJsInterface().getInjection();
                if (!javaScriptCode.isEmpty()) {
                    mWebView.loadUrl(javaScriptCode);
                }
            }
        });
        // Starts hidden without telling the listener, because mListener may not be set yet and
        // nothing has been shown.
        updateWebViewVisibility(View.GONE, false);
    }

    private void onHideLoading() {
        if (mListener != null) {
            mListener.onHideLoading();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached click listener makes getOnItemClickListener build a new one bound to
        // the next view, while releaseListener detaches the old adapter from it.
        mPostClickListener = null;
        if (mAdapter != null) {
            mAdapter.releaseListener();
        }
    }

    private DownloadContract.Presenter getDownloadPresenter() {
        // Presenters are created on first use and discarded in onDetach, so each getter may return
        // a new instance after a detach.
        if (iDownloadPresenter == null) {
            iDownloadPresenter = new DownloadPresenterImpl(this, getContext());
        }
        return iDownloadPresenter;
    }

    private QueueContract.Presenter getQueuePresenter() {
        if (iQueuePresenter == null) {
            iQueuePresenter = new QueuePresenterImpl(this);
        }
        return iQueuePresenter;
    }

    private ProfileContract.Presenter getProfilePresenter() {
        if (iProfilePresenter == null) {
            iProfilePresenter = new ProfilePresenter(this);
        }
        return iProfilePresenter;
    }

    private void setupList() {
        // Also used by the refresh Undo action to rebuild the adapter around a replaced
        // mMediaList, since the old adapter still holds the old list.
        mAdapter = new PostAdapter(mMediaList);
        mAdapter.setOnItemClickListener(getOnItemClickListener());
        mRecyclerView.setAdapter(mAdapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // Posting defers attaching the layout manager until the RecyclerView's queued work runs,
        // rather than doing it during view creation.
        mRecyclerView.post(() -> mRecyclerView.setLayoutManager(layoutManager));
    }

    private void refreshList() {
        // Only acts when at least one media row exists below the header; with just the header it
        // simply stops the refresh spinner.
        if (mMediaList != null && mMediaList.size() > 1) {
            // Refused while any video download is tracked, because clearing rows would leave the
            // stored indexes in mDownloadingProgressMap pointing at rows that no longer exist.
            if (mDownloadingProgressMap != null && mDownloadingProgressMap.size() >= 1) {
                mSwipeRefreshLayout.setRefreshing(false);
                Snackbar.make(mRecyclerView, getString(R.string.snackbar_refresh_not_available), Snackbar.LENGTH_LONG).show();
                return;
            }
            // The snapshot is taken before clear because mMediaList is cleared in place; the
            // adapter keeps the same list, and a new blank header is put back at index 0.
            mRestoreMediaList = new ArrayList<>(mMediaList);
            mMediaList.clear();
            mMediaList.add(new HistoryData());
            mAdapter.notifyDataSetChanged();   /*load nothing but restore only*/
            mSwipeRefreshLayout.setRefreshing(false);

            Snackbar.make(mRecyclerView, R.string.snackbar_restore_latest_posts, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_undo, view -> {
                        // Undo swaps in a copy of the snapshot and rebuilds the adapter around it,
                        // which also brings back the old header with its link and queue.
                        mMediaList = new ArrayList<>(mRestoreMediaList);
                        mRestoreMediaList = null;
                        setupList();
                    }).show();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the host does not start a promotion-post check, the clipboard is examined instead.
        if (!mListener.triggerCheckForPromotionPost()) {
            autoFetchUrl();
        }
    }

    public void triggerAutoFetchPromotionPost(String promotionPostUrl) {
        // Guard so repeated promotion triggers during one view lifetime load the post only once;
        // the URL is fetched in the WebView directly, with no list or history lookup.
        if (mIsPromotionPostAlreadyLoaded) {
            return;
        }
        mIsPromotionPostAlreadyLoaded = true;
        AppLog.i(TAG, "Load promotion " + promotionPostUrl);
        this.mCurrentPostUrl = promotionPostUrl;
        fetchUrlWithWebBrowser(promotionPostUrl);
    }

    private void autoFetchUrl() {
        // The queue is reloaded on every auto-fetch; a loaded queue comes back through
        // onQueueLoaded into the header row.
        getQueuePresenter().loadQueueUrlList(SharedPref.getInstance(getContext()));
        // The flag is set just before opening the image viewer or the video player, so returning
        // from them consumes it here and does not fetch the clipboard again.
        if (SharedPref.getInstance(getContext()).isOnResumeButStillInApp()) {
            SharedPref.getInstance(getContext()).setOnResumeButStillInapp(false);
            AppLog.i(TAG, "Just going around in app");
            return;
        }
        String clipbroad = Utils.pasteClipboard(getActivity());
        if (clipbroad.isEmpty()) {
            mMediaList.get(0).setPostUrl(clipbroad);
            mAdapter.notifyItemChanged(0);
            return;
        }
        // Only clipboard text containing one of the allowed domains stored in preferences is
        // fetched automatically.
        if (!isDomainIncluded(SharedPref.getInstance(getContext()).getCopiedPastAllowanceDomains(), clipbroad)) {
            return;
        }
        // Once the user has been asked about the last post URL, the same clipboard link is ignored
        // on later resumes.
        if (SharedPref.getInstance(getActivity()).getAskLastUrl() && clipbroad.equalsIgnoreCase(SharedPref.getInstance(getActivity()).getLastPostUrl()))
            return;
        // When the clipboard still holds the last fetched link, it is not refetched silently: a
        // snackbar offers to load it, and only when the list holds nothing but the header; a
        // different link is fetched right away.
        if (clipbroad.equalsIgnoreCase(SharedPref.getInstance(getActivity()).getLastPostUrl())) {
            if (mMediaList == null || mMediaList.size() <= 1) {
                Snackbar.make(mRecyclerView, R.string.action_load_last_post, Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_load, view -> executeToCheckUrl(clipbroad))
                        .show();
                SharedPref.getInstance(getActivity()).setAskLastUrl(true);
            }
        } else {
            executeToCheckUrl(clipbroad);
        }
    }

    private boolean isDomainIncluded(List<String> patterns, String stringToFind) {
        if (stringToFind.isEmpty())
            return false;
        boolean registeredDomain = false;
        for (String domain : patterns) {
            if (stringToFind.contains(domain)) {
                registeredDomain = true;
                break;
            }
        }
        return registeredDomain;
    }

    /**
     * Shortcut that always consults history first.
     */
    private void executeToCheckUrl(String fetchUrl) {
        executeToCheckUrl(fetchUrl, true);
    }

    public void executeToCheckUrl(String fetchUrl, boolean shouldCheckHistory) {
        int itemPos;
        // Lookup order: rows already in the list (scrolls to the match), then history when
        // shouldCheckHistory is set (rebuilds the row with no network), then an online fetch
        // through the WebView. findIfUrlAlreadyInList returns 0 for "not found" because 0 is the
        // header row.
        String trimedLink = Utils.trim(fetchUrl);
        itemPos = findIfUrlAlreadyInList(trimedLink);
        if (itemPos > 0) {
            mListener.onDoneFetchingUrl();
            mRecyclerView.scrollToPosition(itemPos);
            return;
        }

        if (shouldCheckHistory) {
            HistoryData historyData = mListener.checkToGetUrlFromHistory(trimedLink);
            if (historyData != null) { // found saving link in history
                onTriggerRefetchFromHistory(historyData);
                AppLog.i(TAG, "load from history");
                return;
            }
        }

        AppLog.i(TAG, "search online " + trimedLink);
        // Without a network connection nothing is stored and mCurrentPostUrl stays unchanged.
        if (!Utils.isNetworkAvailable(getActivity())) {
            Snackbar.make(mRecyclerView, getActivity().getResources().getString(R.string.internet_fail), Snackbar.LENGTH_SHORT).show();
        } else {
            // Set before the fetch because the rows built from the parsed page read their post URL
            // from this field.
            mCurrentPostUrl = trimedLink;

            fetchUrlWithWebBrowser(trimedLink);

            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            }

            Bundle trackingBundle = new Bundle();
            trackingBundle.putString("INFO_FETCH_URL_FCM_TOKEN", FcmInteractor.getToken(getContext()));
            trackingBundle.putString("INFO_FETCH_URL_THE_URL", mCurrentPostUrl);
            // The event name is prefixed with the build version code, so each app version logs
            // under its own event name.
            mFirebaseAnalytics.logEvent(BuildConfig.VERSION_CODE + "EVENT_FETCH_URL", trackingBundle);
        }
    }

    /**
     * Returns the first row from index 1 whose media image URL or post URL equals the text
     * ignoring case, or 0 when there is no match, the text is null or empty, the list holds only
     * the header, or the view is not set up. The labelled do-while(false) lets each guard break
     * out to the single return 0.
     */
    private int findIfUrlAlreadyInList(String urlToSearch) {
        bypass:
        do {
            if (urlToSearch == null || "".equals(urlToSearch)) {
                break bypass;
            }

            if (mMediaList != null && mMediaList.size() > 1) {
                if (mRecyclerView == null || mAdapter == null)
                    break bypass;
                for (int pos = 1; pos < mMediaList.size(); pos++) {
                    if (mMediaList.get(pos).getInstaMedia() != null
                            && (urlToSearch.equalsIgnoreCase(mMediaList.get(pos).getInstaMedia().getImageUrl())
                            || urlToSearch.equalsIgnoreCase(mMediaList.get(pos).getPostUrl()))) {
                        return pos;
                    }
                }
            }
        } while (false);
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DownloadFragmentListener; any other context makes attach fail at
        // once with a RuntimeException.
        if (context instanceof FragmentListener.DownloadFragmentListener) {
            mListener = (FragmentListener.DownloadFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Each presenter gets onDestroy and is nulled, so the lazy getters build fresh ones after
        // a later attach; the progress map is also dropped here.
        mListener = null;
        mRestoreMediaList = null;
        mDownloadingProgressMap = null;
        if (iCheckUrlPresenter != null) {
            iCheckUrlPresenter.onDestroy();
            iCheckUrlPresenter = null;
        }
        if (iDownloadPresenter != null) {
            iDownloadPresenter.onDestroy();
            iDownloadPresenter = null;
        }
        if (iQueuePresenter != null) {
            iQueuePresenter.onDestroy();
            iQueuePresenter = null;
        }
        if (iProfilePresenter != null) {
            iProfilePresenter.onDestroy();
            iProfilePresenter = null;
        }
    }

    @Override
    public void onCheckingUrl(String url) {
        // The refresh spinner doubles as the fetch progress indicator; onCheckUrlError and
        // onCheckUrlSuccess stop it.
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onCheckUrlError(String errorMessage) {
        Snackbar.make(mRecyclerView, errorMessage, Snackbar.LENGTH_LONG).show();
        mSwipeRefreshLayout.setRefreshing(false);
        // Clearing the current link means a failed fetch leaves no post URL to be copied into rows
        // or reports.
        mCurrentPostUrl = "";
    }

    public void onTriggerRefetchFromHistory(HistoryData historyData) {
        int itemPos;
        // A history entry with no post URL cannot be rebuilt or copied, so it is rejected with a
        // snackbar.
        if (historyData == null || historyData.getPostUrl() == null
                || "".equals(historyData.getPostUrl())) {
            Snackbar.make(mRecyclerView, "Lack of URL to load the post", Snackbar.LENGTH_SHORT).show();
            return;
        }
        mCurrentPostUrl = historyData.getPostUrl();
        // The duplicate check here matches on the media image URL, not the post link, so the same
        // media already in the list is only scrolled to, and the link is copied to the clipboard
        // again.
        itemPos = findIfUrlAlreadyInList(historyData.getInstaMedia().getImageUrl());
        if (itemPos > 0) {
            mListener.onDoneFetchingUrl();
            mRecyclerView.scrollToPosition(itemPos);
            Utils.copyToClipboard(getContext(), mCurrentPostUrl, "");
        } else {
            // Rebuilds the row from the stored media with fromHistory true, so addItemToList does
            // not write a second history entry.
            onCheckUrlSuccess(true, historyData.getInstaMedia());
        }
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        Bundle trackingBundle = new Bundle();
        trackingBundle.putString("INFO_FETCH_URL_FCM_TOKEN", FcmInteractor.getToken(getContext()));
        trackingBundle.putString("REFETCH_URL_HISTORY_URL", mCurrentPostUrl);
        mFirebaseAnalytics.logEvent(BuildConfig.VERSION_CODE + "EVENT_FETCH_URL", trackingBundle);
    }

    @Override
    public void onCheckUrlSuccess(boolean fromHistory, IG_4_ShortcodeMedia... displayableMedias) {
        // A null or empty media array shows a toast and leaves the spinner and the WebView as they
        // are.
        if (displayableMedias == null || displayableMedias.length == 0) {
            Toast.makeText(getActivity(), "No data found", Toast.LENGTH_SHORT).show();
            return;
        }
        if (displayableMedias.length == 1) {
            addItemToList(fromHistory, displayableMedias[0]);
        } else { /*For multiple image posts*/
            // Each item is inserted at index 1, so walking the array backwards keeps its order:
            // for [A, B, C], C goes in first, then B in front of it, then A, giving rows A, B, C
            // at 1 to 3.
            for (int i = displayableMedias.length - 1; i >= 0; i--) {
                addItemToList(fromHistory, displayableMedias[i]);
            }
        }
        // After rows are added, the loading indicator is cleared, the listener is told the fetch
        // is done and the WebView, which may be showing a login page, is hidden.
        scrollToPosition(1);
        mListener.onDoneFetchingUrl();
        mSwipeRefreshLayout.setRefreshing(false);
        hideWebView();
    }

    private void addItemToList(boolean fromHistory, IG_4_ShortcodeMedia resultLink) {
        // Looks for an earlier save by the name media id plus ".mp4" or ".jpg"; when FileUtils
        // reports a path, the row starts out marked as downloaded and the host is told about that
        // file.
        String alreadyDownloadedPath = FileUtils.alreadyExists(resultLink.getId() + (resultLink.isVideo() ? EXT_VIDEO : EXT_IMAGE));
        Utils.copyToClipboard(getContext(), mCurrentPostUrl, "");
        HistoryData historyData = new HistoryData(mCurrentPostUrl, resultLink);
        if (alreadyDownloadedPath != null && !"".equals(alreadyDownloadedPath)) { // already saved
            historyData.setDownloadedPath(alreadyDownloadedPath);
            mListener.onTriggerAddingDownloadToList(historyData, alreadyDownloadedPath);
        }

        // New rows always go in directly under the header, and every tracked download whose row
        // was at index 1 or after must move down one, which updateSavingIndexInListCaseAdd does
        // right after.
        mMediaList.add(1, historyData);
        mAdapter.notifyItemInserted(1);
        updateSavingIndexInListCaseAdd(1);

        // Rows rebuilt from history are not added to history again.
        if (!fromHistory) {
            mListener.onTriggerAddingHistoryToList(mCurrentPostUrl, resultLink);
        }
        // The header row shows the latest link, and the link is kept as the last post URL that
        // autoFetchUrl compares the clipboard with.
        mMediaList.get(0).setPostUrl(mCurrentPostUrl);
        mAdapter.notifyItemChanged(0);
        SharedPref.getInstance(getActivity()).setLastPostUrl(mCurrentPostUrl);
    }

    private void scrollToPosition(int position) {
        // A new layout manager replaces the current one. Rows 1 onward are only scrolled to when
        // position is below size minus one: with the header and three rows (size 4), position 1
        // scrolls to row 1; with one row (size 2), no scroll is set.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        if (position < mMediaList.size() - 1) {
            layoutManager.scrollToPositionWithOffset(1, 0);
        }
        try {
            // The swap is posted to the RecyclerView's queue, after the notify calls already made.
            mRecyclerView.post(() -> mRecyclerView.setLayoutManager(layoutManager));
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Public so the host can bring the header row, with its URL field and queue, back into view.
     */
    public void triggerScrollTop() {
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    private OnItemClickListener mPostClickListener;

    /**
     * A single listener instance is reused until onDestroyView clears it. All row callbacks check
     * the adapter position against mMediaList before use, except where a NullPointerException
     * catch stands in for that check.
     */
    private OnItemClickListener getOnItemClickListener() {
        if (mPostClickListener != null) {
            return mPostClickListener;
        }
        mPostClickListener = new OnItemClickListener() {
            @Override
            public void onClickedDownloadImage(int adapterPosition) {
                onDownloadImage(adapterPosition);
            }

            @Override
            public void onClickedDownloadVideo(int adapterPosition) {
                onDownloadVideo(adapterPosition);
            }

            @Override
            public void onClickedBackPost(int adapterPosition) {
                // Action code 1 sends the row's post URL to the host; code 2, below, sends the
                // owner's username.
                if (mMediaList != null && mMediaList.size() - 1 >= adapterPosition) {
                    mListener.onTriggerActionFromDownload(1, mMediaList.get(adapterPosition).getPostUrl());
                }
            }

            @Override
            public void onClickedOpenProfile(int adapterPosition) {
                if (mMediaList != null && mMediaList.size() - 1 >= adapterPosition) {
                    final String username = getUsername(adapterPosition);
                    if (username != null) {
                        mListener.onTriggerActionFromDownload(2, username);
                    }
                }
            }

            @Override
            public void onClickedDownloadProfileIcon(int adapterPosition) {
                try {
                    HistoryData historyData = mMediaList.get(adapterPosition);
                    // A row with no loaded profile user throws here, and the catch below only logs
                    // it, so the icon download simply does not start.
                    String profileUrlHd = historyData.getProfileUser().getProfilePicUrlHd();
                    if (TextUtils.isEmpty(profileUrlHd)) {
                        AppLog.e(TAG, "Not found profile to download");
                        return;
                    }
                    executeToSaveProfile(adapterPosition, profileUrlHd);
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                    AppLog.e(TAG, exception.toString());
                }
            }

            @Override
            public void onClickedLoadProfile(int adapterPosition) {
                try {
                    HistoryData historyData = mMediaList.get(adapterPosition);
                    final User profileUser = historyData.getProfileUser();
                    // A profile already on the row is shown again straight away with no network;
                    // otherwise it is requested by username, and the answer comes back through
                    // onCheckUrlSuccess(int, User) or onGetProfileFailed with the same position.
                    if (profileUser != null) {
                        onCheckUrlSuccess(adapterPosition, profileUser);
                        return;
                    }

                    final String username = getUsername(adapterPosition);
                    if (username != null) {
                        getProfilePresenter().loadProfile(adapterPosition, getString(R.string.http_instagram_com) + username);
                    }
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                    AppLog.e(TAG, exception.toString());
                }
            }

            // Walks media, then owner, then username, returning null at the first missing link, so
            // callers skip the action instead of failing.
            private String getUsername(int adapterPosition) {
                String username = null;
                if (mMediaList != null && mMediaList.size() - 1 >= adapterPosition) {
                    HistoryData historyData = mMediaList.get(adapterPosition);
                    IG_4_ShortcodeMedia instaMedia = historyData.getInstaMedia();
                    if (instaMedia != null) {
                        IG_5_Owner owner = instaMedia.getOwner();
                        if (owner != null) {
                            username = owner.getUsername();
                        }
                    }
                }
                return username;
            }

            @Override
            public void onClickedSearchButton(EditText urlEditText) {
                AppLog.i(TAG, "onClickedSearchButton");
                ViewUtils.hideKeyboard(getContext(), urlEditText);
                urlEditText.setError(null);
                // Typed text wins; with an empty field, the clipboard is used instead.
                if (urlEditText != null && !"".equals(Utils.trim(urlEditText.getText().toString()))) {
                    executeToCheckUrl(Utils.trim(urlEditText.getText().toString()));
                } else {
                    final String clipbroad = Utils.pasteClipboard(getActivity());
                    // Clipboard text containing "instagram.com" is fetched at once; any other
                    // non-blank text is only offered through a "fetch anyway" snackbar, and blank
                    // text does nothing.
                    if (clipbroad != null && clipbroad.contains("instagram.com")) {
                        urlEditText.setText(clipbroad);
                        executeToCheckUrl(clipbroad);
                    } else if (clipbroad != null && !"".equals(Utils.trim(clipbroad))) {
                        urlEditText.setError(getString(R.string.hint_paste_to_fetch));
                        Snackbar.make(urlEditText, clipbroad, Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.action_fetch_anyway), view -> {
                                    urlEditText.setError(null);
                                    urlEditText.setText(clipbroad);
                                    executeToCheckUrl(clipbroad);
                                }).show();
                    }
                }
                AppLog.i(TAG, Utils.trim(urlEditText.getText().toString()));
            }

            @Override
            public void onClickedOpenDownloadedFile(boolean isVideo, int adapterPosition) {
                if (mMediaList != null && mMediaList.size() - 1 >= adapterPosition) {
                    HistoryData historyData = mMediaList.get(adapterPosition);
                    // When the stored path no longer resolves to an existing file, the row is
                    // downloaded again instead of being opened.
                    if (FileUtils.alreadyExists(historyData.getDownloadedPath()) == null) {
                        if (isVideo) {
                            onClickedDownloadVideo(adapterPosition);
                        } else {
                            onClickedDownloadImage(adapterPosition);
                        }
                    } else {
                        // Set before leaving for the viewer or player so that the next onResume
                        // skips the clipboard auto-fetch.
                        SharedPref.getInstance(getContext()).setOnResumeButStillInapp(true);
                        if (isVideo) {
                            ActivityUtils.openExoPlayer(getActivity(), mMediaList.get(adapterPosition).getDownloadedPath());
                        } else {
                            ActivityUtils.openZoomableImage(getActivity(), mMediaList.get(adapterPosition).getDownloadedPath());
                        }
                    }
                }
            }

            @Override
            public void onClickedShare(int adapterPosition) {
                shareWithOtherApps(adapterPosition);
            }

            @Override
            public void onClickedDelete(int position) {
                // A row with a tracked video download cannot be deleted, because the progress map
                // would then address the wrong row.
                if (isItemInProgressOfDownload(position)) {
                    Snackbar.make(mRecyclerView, getString(R.string.snackbar_refresh_not_available), Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (mAdapter != null && mMediaList != null && mMediaList.size() > position) {
                    mMediaList.remove(position);
                    // Indexes of tracked downloads above the removed row move up by one, for
                    // example a download at row 4 goes to 3 after row 2 is removed.
                    updateSavingIndexInListCaseRemove(position);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSelectFromQueueList(List<HashMap<String, Object>> modelList, HashMap<String, Object> item, int position) {
                // Queue entries are maps with a "Url" string and a "Checked" flag, the same shape
                // initQueueList builds.
                final String linkToFetch = (String) item.get("Url");
                if (linkToFetch != null && !"".equals(linkToFetch)) {
                    final List<String> allowedDomains = SharedPref.getInstance(getContext()).getCopiedPastAllowanceDomains();
                    // Out-of-domain links are still marked as checked in the queue, but they are
                    // not fetched.
                    if (!isDomainIncluded(allowedDomains, linkToFetch)) {
                        updateQueueList(modelList, linkToFetch, position);
                        Toast.makeText(getContext(), "Domain not supported", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AppLog.i(TAG, "select queue: " + linkToFetch + ", id: " + position);
                    updateQueueList(modelList, linkToFetch, position);
                    executeToCheckUrl(linkToFetch);
                }
            }

            @Override
            public void onSelectMoreOptionFromQueueList(Spinner queueSpinner, QueueSpinnerAdapter qAdapter, List<HashMap<String, Object>> modelList, HashMap<String, Object> item, int position) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Queue options")
                        .setMessage("Load this post or delete from list?")
                        .setPositiveButton(getString(R.string.action_load), (dialog, which) -> {
                            final String linkToFetch = (String) item.get("Url");
                            if (linkToFetch != null && !"".equals(linkToFetch)) {
                                AppLog.i(TAG, "select queue: " + linkToFetch + ", id: " + position);
                                updateQueueList(modelList, linkToFetch, position);
                                executeToCheckUrl(linkToFetch);
                            }
                        })
                        .setNegativeButton(getString(R.string.action_remove), (dialog, which) -> {
                            int itemCount = qAdapter.getItemCount();
                            // The queue adapter always holds the "< Clear All >" entry that
                            // initQueueList adds first, so a count of 2 means the entry being
                            // removed is the last real link, and the whole stored queue is cleared
                            // instead.
                            if (itemCount == 2) {
                                executeClearQueueUrls();
                            } else {
                                SharedPref.getInstance(getContext()).removeUrlFromList((String) item.get("Url"));
                                qAdapter.removeItem(position);
                                queueSpinner.setAdapter(qAdapter);
                            }
                        })
                        .create().show();
            }

            @Override
            public void onSelectClearQueueList() {
                // The dialog is only shown while the hosting activity has not finished, through
                // the extension helper's callback.
                ActivityExtensionsKt.isActivityNotFinished(getContext(), context -> {
                    showConfirmDialog(context);
                    return null;
                });
            }

            private void showConfirmDialog(Context context) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(getString(R.string.dialog_queue_tittle));
                alertDialog.setMessage(getString(R.string.dialog_queue_content_clear));
                alertDialog.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    executeClearQueueUrls();
                });

                alertDialog.setNegativeButton(R.string.button_cancel, null);
                alertDialog.show();
            }
        };
        return mPostClickListener;
    }

    private void executeClearQueueUrls() {
        SharedPref.getInstance(getContext()).clearListOfUrl();
        // Clearing removes the queue from the header row as well as from preferences, and
        // rebinding row 0 hides it.
        HistoryData historyData = mMediaList.get(0);
        if (historyData != null) {
            historyData.setUrlQueueList(null);
            mAdapter.notifyItemChanged(0);
        }
    }

    /**
     * Shows the loaded queue list in the header item.
     *
     * @see QueueContract.View
     */
    @Override
    public void onQueueLoaded(List<HashMap<String, Object>> urlQueueList) {
        // The list is shown in the header row and the view scrolls to the top so it can be seen.
        initQueueList(urlQueueList);
        triggerScrollTop();
        Snackbar.make(mRecyclerView, "Copied urls in queue: " + urlQueueList.size(), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onQueueNoData() {
    }

    @Deprecated
    private void loadAllUrlsInQueue(List<HashMap<String, Object>> urlQueueList) {
        // Would fetch each queued link in turn, stopping at the first entry with a missing or
        // empty URL; nothing in this class calls it.
        for (int i = 0; i < urlQueueList.size(); i++) {
            final String linkToFetch = (String) urlQueueList.get(i).get("Url");
            if (linkToFetch == null || "".equals(linkToFetch)) {
                break;
            } else {
                AppLog.i(TAG, "Auto select from queue: " + linkToFetch + ", id: " + i);
                updateQueueList(urlQueueList, linkToFetch, android.R.attr.id);
                executeToCheckUrl(linkToFetch);
            }
        }
    }

    private void initQueueList(List<HashMap<String, Object>> urlQueueList) {
        List<HashMap<String, Object>> transformQueueList = new ArrayList<>();
        // The queue shown in the header always begins with this synthetic "Clear All" entry,
        // followed by the stored entries in their loaded order.
        HashMap<String, Object> clearAll = new HashMap<>();
        clearAll.put("Url", "< Clear All >");
        clearAll.put("Checked", false);
        transformQueueList.add(0, clearAll);
        for (HashMap<String, Object> url : urlQueueList) {
            transformQueueList.add(url);
        }
        HistoryData historyData = mMediaList.get(0);
        if (historyData != null) {
            historyData.setUrlQueueList(transformQueueList);
            mAdapter.notifyItemChanged(0);
        }
    }

    /**
     * Marks the chosen queue entry as checked both in the list shown and in preferences, and puts
     * its link into the header row. A null list, an out-of-range position or a null entry is
     * logged and skipped.
     */
    private void updateQueueList(List<HashMap<String, Object>> headerList, String linkToFetch, int position) {
        if (headerList == null) {
            AppLog.e(TAG, "queue list is null");
            return;
        }
        if (position >= headerList.size()) {
            AppLog.e(TAG, position + "id is out of queue size | " + headerList.size());
            return;
        }
        final HashMap<String, Object> item = headerList.get(position);
        if (item == null) {
            AppLog.e(TAG, "queue list at id is null " + position);
            return;
        }
        item.put("Checked", true);
        SharedPref.getInstance(getContext()).updateUrlInList(linkToFetch, true);
        HistoryData historyData = mMediaList.get(0);
        if (historyData != null) {
            historyData.setPostUrl(linkToFetch);
            historyData.setUrlQueueList(headerList);
            mAdapter.notifyItemChanged(0);
        }
    }

    public void onDownloadImage(int adapterPosition) {
        mIsDownloadingImage = true;
        // The 1 is the permission request code. When the check does not pass at once, the row is
        // remembered so that executeToSaveAfterPermissionGrant can finish the save later.
        if (PermissionsUtils.checkAndRequest(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, getString(R.string.permission_why_dialog_message), null)) {
            executeToSaveImage(adapterPosition);
        } else {
            mPositionTobeSavedAfterGranted = adapterPosition;
        }
    }

    public void onDownloadVideo(int adapterPosition) {
        // Video saves need the network and are refused offline before any permission prompt; image
        // saves have no such check.
        if (!Utils.isNetworkAvailable(getContext())) {
            Snackbar.make(mRecyclerView, getString(R.string.internet_fail), Snackbar.LENGTH_SHORT).show();
            return;
        }
        mIsDownloadingImage = false;
        if (PermissionsUtils.checkAndRequest(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, getString(R.string.permission_why_dialog_message), null)) {
            executeToSaveVideo(adapterPosition);
        } else {
            mPositionTobeSavedAfterGranted = adapterPosition;
        }

    }

    private void shareWithOtherApps(int adapterPosition) {
        // Sharing needs a saved file. Without one, the snackbar's Save action sets
        // mIsSharingInProgress and starts the matching download, and the done callback calls this
        // method again once the path is stored.
        if (mMediaList != null && mMediaList.size() - 1 >= adapterPosition) {
            final String downloadedPath = mMediaList.get(adapterPosition).getDownloadedPath();
            if (downloadedPath == null || "".equals(downloadedPath)) {

                Snackbar.make(mRecyclerView, getString(R.string.snackbar_share_must_download_first), Snackbar.LENGTH_LONG).setAction(R.string.action_save, view -> {
                    mIsSharingInProgress = true;
                    if (mMediaList.get(adapterPosition).getInstaMedia().isVideo()) {
                        onDownloadVideo(adapterPosition);
                    } else {
                        onDownloadImage(adapterPosition);
                    }
                }).show();

            } else {
                try {
                    // The caption is the post URL, the owner's username and the account name from
                    // preferences on separate lines.
                    ActivityUtils.repostToInstagram(getContext(), downloadedPath
                            , String.format("%s\nRepost from @%s \nvia @%s #igetter"
                                    , mMediaList.get(adapterPosition).getPostUrl()
                                    , mMediaList.get(adapterPosition).getInstaMedia().getOwner().getUsername()
                                    , SharedPref.getInstance(getContext()).getIGetterAccount())
                    );
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    CrashlyticsHelper.report(TAG, "shareWithOtherApps", e.toString());
                    // When any part of the owner chain is missing, the failure is reported and the
                    // share is retried with a shorter caption that leaves out the post and owner.
                    ActivityUtils.repostToInstagram(getContext(), downloadedPath
                            , String.format("Repost via @%s #igetter"
                                    , SharedPref.getInstance(getContext()).getIGetterAccount())
                    );
                }
            }
        }
    }

    private void executeToSaveVideo(int adapterPosition) {
        // Index 0 is the header row and holds no media, so positions 0 and below are ignored.
        if (adapterPosition <= 0) {
            return;
        }
        HistoryData historyData = mMediaList.get(adapterPosition);
        if (historyData == null) {
            AppLog.e(TAG, "null with pos = " + adapterPosition);
            return;
        }
        mCurrentSavingMedia = historyData;
        FileUtils.createDefaultFolder();
        final String saveFolderPath = FileUtils.getDefaultAppFolderPath();
        // File names are the owner's username followed by the current readable time, so repeated
        // saves of one post get different names; the extension is added later.
        final String saveFileName = getUsername(historyData) + Utils.getCurrentReadableTime();
        executeSavingVideo(historyData, adapterPosition, saveFolderPath, saveFileName);
    }

    private void executeToSaveProfile(int adapterPosition, String urlToSaveProfilePic) {
        AppLog.i(TAG, "executeToSaveProfile " + urlToSaveProfilePic);
        if (mMediaList == null || adapterPosition >= mMediaList.size()) {
            return;
        }
        HistoryData originHistoryData = mMediaList.get(adapterPosition);
        if (originHistoryData == null) {
            AppLog.e(TAG, "null with pos = " + adapterPosition);
            return;
        }

        // create a deep copy
        Gson gson = new Gson();
        String jsonValue = gson.toJson(originHistoryData);
        HistoryData historyData = gson.fromJson(jsonValue, HistoryData.class);

        /*transform to save image only*/
        try {
            // Width and height are zeroed in separate try blocks, so missing dimensions do not
            // stop the save.
            historyData.getInstaMedia().getDimensions().setWidth(0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            historyData.getInstaMedia().getDimensions().setHeight(0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            // The copy is turned into an image pointing at the HD profile picture, so the download
            // presenter treats it as a plain image.
            historyData.getInstaMedia().setImageUrl(urlToSaveProfilePic);
            historyData.getInstaMedia().setIsVideo(false);
            historyData.setIsVideo(false);
            mCurrentSavingMedia = historyData;
            final String saveFolderPath = FileUtils.getDefaultAppFolderPath();
            // The name comes from the original row; the copy has the same owner.
            final String saveFileName = getUsername(originHistoryData) + Utils.getCurrentReadableTime();
            executeSavingProfile(historyData, adapterPosition, saveFolderPath, saveFileName);
        } catch (NullPointerException e) {
            e.printStackTrace();
            AppLog.e(TAG, "Failed to start saving profile image");
        }
    }

    private void executeToSaveImage(int position) {
        // Positions past the end of the list are ignored; unlike the video path, position 0 is not
        // rejected here.
        if (mMediaList != null && position < mMediaList.size()) {
            HistoryData historyData = mMediaList.get(position);
            if (historyData == null) {
                AppLog.e(TAG, "null with pos = " + position);
                return;
            }
            mCurrentSavingMedia = historyData;
            final String saveFolderPath = FileUtils.getDefaultAppFolderPath();
            final String saveFileName = getUsername(historyData) + Utils.getCurrentReadableTime();
            executeSavingImage(historyData, position, saveFolderPath, saveFileName);
        }
    }

    private String getUsername(HistoryData historyData) {
        // Falls back to the app name when the row has no media, owner or username, and reports the
        // case.
        String username = getString(R.string.app_name);
        try {
            username = historyData.getInstaMedia().getOwner().getUsername();
        } catch (NullPointerException e) {
            e.printStackTrace();
            CrashlyticsHelper.report(TAG, "[Solved] askLocationToSaveVideo, with username = " + username, e.getMessage());
        }
        return username;
    }

    private void executeSavingImage(HistoryData historyData, int position, String saveFolderPath, String saveFileName) {
        // A separator is added only when missing, so "/storage/App" and "/storage/App/" both give
        // "/storage/App/user123.jpg" for the file name "user123".
        final String folderWithSeparator = saveFolderPath.endsWith(File.separator) ? saveFolderPath : saveFolderPath + File.separator;
        final String savedPath = folderWithSeparator + saveFileName + EXT_IMAGE; //.jpg is default saving image type
        // The row's path is set before the save starts; the done callback later sets it again with
        // the confirmed path.
        historyData.setDownloadedPath(savedPath);
        // The second argument is true for images, matching the check against ".jpg" in
        // onActivityResult; the index is the row that the result callbacks update.
        SavingObject savingObject = new SavingObject(position, true, savedPath, saveFolderPath, saveFileName + EXT_IMAGE, historyData);
        AppLog.i(TAG, "folder: " + saveFolderPath);
        AppLog.i(TAG, "file: " + saveFileName);
        AppLog.i(TAG, "path: " + savedPath);
        AppLog.i(TAG, "id: " + position);
        AppLog.i(TAG, "urlToSave: " + savingObject.getDownloadUrl());
        getDownloadPresenter().saveImage(savingObject);
    }

    private void executeSavingProfile(HistoryData historyData, int position, String saveFolderPath, String saveFileName) {
        final String folderWithSeparator = saveFolderPath.endsWith(File.separator) ? saveFolderPath : saveFolderPath + File.separator;
        final String savedPath = folderWithSeparator + saveFileName + EXT_IMAGE; //.jpg is default saving image type
        historyData.setDownloadedPath(savedPath);
        SavingObject savingObject = new SavingObject(position, true, savedPath, saveFolderPath, saveFileName + EXT_IMAGE, historyData);
        AppLog.i(TAG, "folder: " + saveFolderPath);
        AppLog.i(TAG, "file: " + saveFileName);
        AppLog.i(TAG, "path: " + savedPath);
        AppLog.i(TAG, "id: " + position);
        AppLog.i(TAG, "urlToSave: " + savingObject.getDownloadUrl());
        // Same path building as for images, but the profile presenter reports back through
        // onSavingProfileDone or onSavingProfileError, which never update a row.
        getDownloadPresenter().saveImageProfile(savingObject);
    }

    private void executeSavingVideo(HistoryData historyData, int position, String saveFolderPath, String saveFileName) {
        final String folderWithSeparator = saveFolderPath.endsWith(File.separator) ? saveFolderPath : saveFolderPath + File.separator;
        final String savedPath = folderWithSeparator + saveFileName + EXT_VIDEO; //.mp4 is default saving video type
        historyData.setDownloadedPath(savedPath);
        SavingObject savingObject = new SavingObject(position, false, savedPath, saveFolderPath, saveFileName + EXT_VIDEO, historyData);
        AppLog.i(TAG, "folder: " + saveFolderPath);
        AppLog.i(TAG, "file: " + saveFileName);
        AppLog.i(TAG, "path: " + savedPath);
        AppLog.i(TAG, "id: " + position);
        AppLog.i(TAG, "urlToSave: " + savingObject.getDownloadUrl());
        // Videos skip the download presenter and go to the background download manager, whose
        // progress comes back as EventBus events.
        executeMultiDownloadVideo(savingObject);
    }

    @Deprecated
    private void askLocationToSaveImage(int position, HistoryData historyData) {
        mCurrentSavingMedia = historyData;
        Intent intent = setIntentValues(position, historyData);
        intent.putExtra(Constants.BUNDLE_FILE_EXTENSION, EXT_IMAGE);
        intent.putExtra(Constants.BUNDLE_DIALOG_TITLE, "Saving image");
        getActivity().startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE_FILE_PATH);
    }

    @Deprecated
    private void askLocationToSaveProfile(int position, HistoryData historyData) {
        mCurrentSavingMedia = historyData;
        Intent intent = setIntentValues(position, historyData);
        intent.putExtra(Constants.BUNDLE_FILE_EXTENSION, EXT_IMAGE);
        intent.putExtra(Constants.BUNDLE_DIALOG_TITLE, "Saving profile image");
        getActivity().startActivityForResult(intent, REQUEST_CODE_CHOOSE_PROFILE_FILE_PATH);
    }

    @Deprecated
    private void askLocationToSaveVideo(int position, HistoryData historyData) {
        Intent intent = setIntentValues(position, historyData);
        intent.putExtra(Constants.BUNDLE_FILE_EXTENSION, EXT_VIDEO);
        intent.putExtra(Constants.BUNDLE_DIALOG_TITLE, "Saving video");
        getActivity().startActivityForResult(intent, REQUEST_CODE_CHOOSE_VIDEO_FILE_PATH);
    }

    private Intent setIntentValues(int position, HistoryData historyData) {
        mCurrentSavingMedia = historyData;
        String username = getString(R.string.app_name);
        try {
            username = historyData.getInstaMedia().getOwner().getUsername();
        } catch (NullPointerException e) {
            e.printStackTrace();
            CrashlyticsHelper.report(TAG, "[Solved] askLocationToSaveVideo, with username = " + username, e.getMessage());
        }
        Intent intent = new Intent(getActivity(), SaveFileDialogActivity.class);
        // The dialog is opened with "remember path" off, the row index, a username-plus-time file
        // name and the stored storage path, or a fixed app folder when none is stored.
        intent.putExtra(Constants.BUNDLE_PATH_REMMBER, false);
        intent.putExtra(Constants.BUNDLE_SAVING_INDEX, position);
        intent.putExtra(Constants.BUNDLE_FILE_NAME, username + Utils.getCurrentReadableTime());
        String defaultPath = SharedPref.getInstance(getContext()).getPathStorage();
        if (defaultPath == null || defaultPath.isEmpty()) {
            defaultPath = FileUtils.getAbsoluteFolderPath("InstaDownloader");
        }
        intent.putExtra(Constants.BUNDLE_FOLDER_PATH, defaultPath);
        return intent;
    }

    @Override
    public void inProgressSavingImage() {
        AppLog.i(TAG, "start to save image");
    }

    @Override
    public void inProgressSavingVideo() {
        AppLog.i(TAG, "start to save video");
    }

    @Override
    public void onSavingImageError(SavingObject savingObject, String errorMessage) {
        // Image errors reset only the share flag and the loading indicators; no row state changes.
        Snackbar.make(mRecyclerView, String.format(getString(R.string.download_failed_message), errorMessage), Snackbar.LENGTH_LONG).show();
        mIsSharingInProgress = false;
        onHideLoading();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onSavingImageDone(SavingObject savingObj) {
        final String savedPath = savingObj.getSavedPath();
        // The host is told about every finished save, even when its row has since disappeared.
        mListener.onTriggerAddingDownloadToList(savingObj.getCurrentSavingMedia(), savedPath);
        addFileToProviderGallery(savedPath);
        final int savingIndex = savingObj.getIndexInList();
        // Row updates, sharing and the success snackbar only happen when the stored index is still
        // inside the list; otherwise the refresh spinner is left as it is.
        if (savingIndex >= 0 && savingIndex < mMediaList.size()) {
            mMediaList.get(savingIndex).setDownloadedPath(savedPath);
            mAdapter.notifyItemChanged(savingIndex);

            // A pending share takes over from the success snackbar, which would otherwise offer to
            // open the file.
            if (mIsSharingInProgress) {
                mIsSharingInProgress = false;
                shareWithOtherApps(savingIndex);
            } else {
                Snackbar.make(mRecyclerView, getActivity().getResources().getString(R.string.save_image_successful), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.action_open), view -> {
                            SharedPref.getInstance(getContext()).setOnResumeButStillInapp(true);
                            Intent intent = new Intent(getActivity(), ZoomableImageActivity.class);
                            intent.putExtra("image_uri", savedPath);
                            getActivity().startActivity(intent);
                        }).show();
                // Successful saves are only reported when the report-log preference is enabled.
                if (SharedPref.getInstance(getContext()).getFirebaseReportLog()) {
                    CrashlyticsHelper.report("Image downloaded OK / Pro"
                            , savedPath, this.mCurrentPostUrl);
                }
            }
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onSavingProfileDone(SavingObject savingObj) {
        final String savedPath = savingObj.getSavedPath();
        mListener.onTriggerAddingDownloadToList(savingObj.getCurrentSavingMedia(), savedPath);
        addFileToProviderGallery(savedPath);

        Snackbar.make(mRecyclerView, getActivity().getResources().getString(R.string.save_image_successful), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.action_open), view -> {
                    SharedPref.getInstance(getContext()).setOnResumeButStillInapp(true);
                    Intent intent = new Intent(getActivity(), ZoomableImageActivity.class);
                    intent.putExtra("image_uri", savedPath);
                    getActivity().startActivity(intent);
                }).show();
        if (SharedPref.getInstance(getContext()).getFirebaseReportLog()) {
            CrashlyticsHelper.report("Profile downloaded OK / Pro"
                    , savedPath, this.mCurrentPostUrl);
        }
    }

    @Override
    public void onSavingProfileError(SavingObject savingObject, String errorMessage) {
        Snackbar.make(mRecyclerView, "Failed to save profile (" + errorMessage + ")", Snackbar.LENGTH_LONG).show();
    }

    private void addFileToProviderGallery(String path) {
        // The preference picks the gallery scan method: 0 sends the media-scanner broadcast for
        // the file, and any other value uses SingleMediaScanner.
        if (SharedPref.getInstance(getContext()).getMethodScanGallery() == 0) {
            /*Method 1*/
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            getActivity().sendBroadcast(intent);
        } else {
            /*Method 2*/
            new SingleMediaScanner(null).scan(getContext(), path);
        }
    }

    @Override
    public void onSavingVideoError(SavingObject savingObj, String errorMessage) {
        mIsSharingInProgress = false;
        // The row's progress is reset and then redrawn through onUpdatingSavingVideo with -1 while
        // the map entry still exists, since the redraw looks the entry up; the entry is removed
        // only afterwards.
        if (savingObj != null) {
            if (savingObj.getIndexInList() < mMediaList.size()) {
                mMediaList.get(savingObj.getIndexInList()).setDownloadProgress(0);
            }
            onUpdatingSavingVideo(savingObj.getDownloadUrl().replace("http:", "https:"), -1, 0);
            // The background-download record for the saved path is deleted, so the failed download
            // is no longer listed there.
            DownloadBackgroundDataInteractor.delete(getActivity(), savingObj.getSavedPath());
            mDownloadingProgressMap.remove(savingObj.getDownloadUrl());
        }
        Utils.printMapKeys(mDownloadingProgressMap);
        mSwipeRefreshLayout.setRefreshing(false);

        // A storage-path error gets a Fix action that creates the default folder and asks the user
        // to retry.
        if (getString(R.string.download_failed_error_path_storage).equals(errorMessage)) {
            Snackbar.make(mRecyclerView, String.format(getString(R.string.download_failed_message), errorMessage), Snackbar.LENGTH_LONG).setAction(R.string.download_failed_error_fix, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkToCreateDefaultFolder();
                }

                private void checkToCreateDefaultFolder() {
                    FileUtils.createDefaultFolder();
                    Snackbar.make(mRecyclerView, R.string.download_failed_retry, Snackbar.LENGTH_LONG).show();
                }
            }).show();
        } else {
            Snackbar.make(mRecyclerView, String.format(getString(R.string.download_failed_message), errorMessage), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUpdatingSavingVideo(String downloadId, int percent, int total) {
        AppLog.i(TAG, "onUpdatingSavingVideo " + percent + "% of " + total);
        if (mDownloadingProgressMap == null) {
            AppLog.e(TAG, "why mDownloadMap null with " + downloadId);
            return;
        }
        AppLog.i(TAG, "mDownloadingProgressMap size: " + mDownloadingProgressMap.size());
        Utils.printMapKeys(mDownloadingProgressMap);
        // Download URLs from the service may be "http:"; turning them into "https:" matches the
        // keys stored by executeMultiDownloadVideo, and an "https:" URL is left as it is.
        SavingObject saveObject = mDownloadingProgressMap.get(downloadId.replace("http:", "https:"));
        if (saveObject != null) {
            // Index 0 is the header, so only rows 1 and up are updated.
            if (saveObject.getIndexInList() > 0 && saveObject.getIndexInList() < mMediaList.size()) {
                // update download progress
                AppLog.i(TAG, "progress " + percent);
                mMediaList.get(saveObject.getIndexInList()).setDownloadProgress(percent);
                // Passing the percent as a payload lets the adapter rebind only part of the row.
                mAdapter.notifyItemChanged(saveObject.getIndexInList(), percent);
            }
        } else {
            AppLog.e(TAG, "not found downloadingPos from mDownloadingProgressMap");
        }
    }

    @Override
    public void onSavingVideoDone(SavingObject savingObj) {
        if (savingObj == null) {
            AppLog.d(TAG, "onSavingVideoDone savingObj is null");
            return;
        }
        final String savedPath = savingObj.getSavedPath();
        final int savingIndex = savingObj.getIndexInList();

        mListener.onTriggerAddingDownloadToList(savingObj.getCurrentSavingMedia(), savedPath);
        addFileToProviderGallery(savedPath);
        // When the row is gone, the file is still recorded and scanned, but the map entry and
        // background record are kept, since the cleanup below is skipped.
        if (savingIndex >= mMediaList.size()) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        mMediaList.get(savingIndex).setDownloadedPath(savedPath);
        mAdapter.notifyItemChanged(savingIndex);

        // keep downloaded media
        if (mIsSharingInProgress) {
            mIsSharingInProgress = false;
            shareWithOtherApps(savingIndex);
        } else {
            Snackbar.make(mRecyclerView, getActivity().getResources().getString(R.string.save_video_successful), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.action_open), view -> {
                        SharedPref.getInstance(getContext()).setOnResumeButStillInapp(true);
                        ActivityUtils.openExoPlayer(getActivity(), savedPath);
                    }).show();
            if (SharedPref.getInstance(getContext()).getFirebaseReportLog()) {
                CrashlyticsHelper.report("Video downloaded OK / Pro"
                        , savedPath, this.mCurrentPostUrl);
            }
        }
        // Cleanup comes last: the background record and the map entry are removed after the row
        // and the snackbar are updated.
        DownloadBackgroundDataInteractor.delete(getActivity(), savedPath);
        mDownloadingProgressMap.remove(savingObj.getDownloadUrl());
        Utils.printMapKeys(mDownloadingProgressMap);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void executeToSaveAfterPermissionGrant() {
        // Replays the save that onDownloadImage or onDownloadVideo put off for the permission,
        // using mIsDownloadingImage to pick the type, then clears the pending row so that it runs
        // only once.
        if (mPositionTobeSavedAfterGranted > -1) {
            if (mIsDownloadingImage) {
                executeToSaveImage(mPositionTobeSavedAfterGranted);
            } else {
                executeToSaveVideo(mPositionTobeSavedAfterGranted);
            }
            mPositionTobeSavedAfterGranted = -1;
        } else {
            AppLog.e(TAG, "executeToSaveAfterPermissionGrant, but mPositionTobeSavedAfterGranted is " + mPositionTobeSavedAfterGranted);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.i(TAG, "onActivityResult: " + requestCode + "/" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_IMAGE_FILE_PATH:
                case REQUEST_CODE_CHOOSE_VIDEO_FILE_PATH:
                    try {
                        // A missing extra or a null mCurrentSavingMedia throws here, and the catch
                        // asks the user to fetch the link again.
                        Bundle extras = data.getExtras();
                        final int savingIndex = extras.getInt(Constants.BUNDLE_SAVING_INDEX);
                        String saveFolderPath = extras.getString(Constants.BUNDLE_FOLDER_PATH);
                        String saveFileName = extras.getString(Constants.BUNDLE_FILE_NAME);
                        String saveFileExts = extras.getString(Constants.BUNDLE_FILE_EXTENSION);
                        boolean isRemember = extras.getBoolean(Constants.BUNDLE_PATH_REMMBER);

                        final String folderWithSeparator = saveFolderPath.endsWith(File.separator) ? saveFolderPath : saveFolderPath + File.separator;
                        final String savedPath = folderWithSeparator + saveFileName + saveFileExts;
                        mCurrentSavingMedia.setDownloadedPath(savedPath);
                        // The type flag is derived from the returned extension: ".jpg" in any case
                        // means image.
                        SavingObject savingObject = new SavingObject(savingIndex, EXT_IMAGE.equalsIgnoreCase(saveFileExts), savedPath, saveFolderPath, saveFileName + saveFileExts, mCurrentSavingMedia);
                        AppLog.i(TAG, "folder: " + saveFolderPath);
                        AppLog.i(TAG, "file: " + saveFileName);
                        AppLog.i(TAG, "path: " + savedPath);
                        AppLog.i(TAG, "id: " + savingIndex);
                        AppLog.i(TAG, "urlToSave: " + savingObject.getDownloadUrl());
                        AppLog.i(TAG, "remember: " + isRemember);
                        // When the user asked to remember the folder, it becomes the default path
                        // for later dialogs.
                        if (isRemember) {
                            SharedPref.getInstance(getContext()).setPathStorage(saveFolderPath);
                        }
                        // Image paths go to the download presenter; video paths go to the
                        // background download manager.
                        if (requestCode == REQUEST_CODE_CHOOSE_IMAGE_FILE_PATH) {
                            getDownloadPresenter().saveImage(savingObject);
                        } else {
                            executeMultiDownloadVideo(savingObject);
                        }
                    } catch (NullPointerException exception) {
                        exception.printStackTrace();
                        CrashlyticsHelper.report(TAG, "onActivityResult [mCurrentSavingMedia why null?]", exception.toString());
                        Toast.makeText(getContext(), "Resource not found, please fetch URL again. Thanks!", Toast.LENGTH_LONG).show();
                    }
                    break;

                case REQUEST_CODE_CHOOSE_PROFILE_FILE_PATH:
                    // Unlike the image and video case, this branch has no NullPointerException
                    // catch.
                    Bundle extras = data.getExtras();
                    final int savingIndex = extras.getInt(Constants.BUNDLE_SAVING_INDEX);
                    String saveFolderPath = extras.getString(Constants.BUNDLE_FOLDER_PATH);
                    String saveFileName = extras.getString(Constants.BUNDLE_FILE_NAME);
                    String saveFileExts = extras.getString(Constants.BUNDLE_FILE_EXTENSION);
                    boolean isRemember = extras.getBoolean(Constants.BUNDLE_PATH_REMMBER);

                    final String folderWithSeparator = saveFolderPath.endsWith(File.separator) ? saveFolderPath : saveFolderPath + File.separator;
                    final String savedPath = folderWithSeparator + saveFileName + saveFileExts;
                    mCurrentSavingMedia.setDownloadedPath(savedPath);
                    SavingObject savingObject = new SavingObject(savingIndex, EXT_IMAGE.equalsIgnoreCase(saveFileExts), savedPath, saveFolderPath, saveFileName + saveFileExts, mCurrentSavingMedia);
                    if (isRemember) {
                        SharedPref.getInstance(getContext()).setPathStorage(saveFolderPath);
                    }
                    getDownloadPresenter().saveImageProfile(savingObject);
                    break;
                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            AppLog.i(TAG, requestCode + "error, use first value");
        } else if (resultCode == Activity.RESULT_FIRST_USER) {
            AppLog.i(TAG, requestCode + "use first values");
        }
    }

    private void executeMultiDownloadVideo(SavingObject donwloadItem) {
        // The download manager gets the "http:" form of the URL as both its URL and its second URL
        // argument, plus the save path, the file name and the current time in seconds.
        DownloadFile file = new DownloadFile(donwloadItem.getDownloadUrl().replace("https:", "http:"),
                donwloadItem.getSavedPath(),
                donwloadItem.getFileNameWithExt(),
                donwloadItem.getDownloadUrl().replace("https:", "http:"),
                "image cache path", 0,
                String.valueOf(System.currentTimeMillis() / 1000));

        boolean isAdded = DownloadFileManager.getInstance(getContext()).addDownloadToList(file);
        // Only a download the manager accepted is tracked; the map key is the SavingObject's own
        // URL, not the "http:" form.
        if (isAdded) {
            // add to map
            mDownloadingProgressMap.put(donwloadItem.getDownloadUrl(), donwloadItem);
            Utils.printMapKeys(mDownloadingProgressMap);

            // start to download
            DownloadFileManager.getInstance(getContext()).startDownloadService(file.getUrl());
            // Progress starts at 1 so the row shows an active download before the service's first
            // event.
            onUpdatingSavingVideo(donwloadItem.getDownloadUrl().replace("http:", "https:"), 1, 0);
            // Recorded in the background list so the download can be shown outside this screen;
            // success and error both delete the record.
            DownloadBackgroundDataInteractor.insertHistoryDataToBackgroundList(getContext(), donwloadItem);
            AppLog.d(TAG, "OK inserted download item to background list");
        } else {
            Snackbar.make(mRecyclerView, "Failed to start download", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * service
     **/

    @Override
    public void onStart() {
        super.onStart();
        // Progress events are only received between onStart and onStop; events posted while
        // stopped are not delivered to this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // This method will be called when a OnDownloadProgressUpdateEvent is posted (in the UI thread for Toast)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadProgressUpdateEvent event) {
        AppLog.i(TAG, "returnBroadcastCode: " + event.getDownloadStatus());
        // Error statuses replace the event message with a localized text before updateUiError
        // looks up the row; failed-download and file-path errors are also reported when the
        // report-log preference is on.
        switch (event.getDownloadStatus()) {
            case BroadcastStatus.ERR_DOWNLOAD_FAILED:
                if (SharedPref.getInstance(getContext()).getFirebaseReportLog()) {
                    CrashlyticsHelper.report(TAG, String.valueOf(BroadcastStatus.ERR_DOWNLOAD_FAILED), event.getMessage());
                }
                updateUiError(event.setMessage(getString(R.string.download_failed_error)));
                break;
            case BroadcastStatus.ERR_INVALID_STORAGE:
                updateUiError(event.setMessage(getString(R.string.download_failed_error_invalid_storage)));
                break;
            case BroadcastStatus.ERR_OFFLINE:
                updateUiError(event.setMessage(getString(R.string.download_failed_error_network_error)));
                break;
            case BroadcastStatus.ERR_FILE_PATH:
                if (SharedPref.getInstance(getContext()).getFirebaseReportLog()) {
                    CrashlyticsHelper.report(TAG, String.valueOf(BroadcastStatus.ERR_FILE_PATH), event.getMessage());
                }
                updateUiError(event.setMessage(getString(R.string.download_failed_error_path_storage)));
                break;
            case BroadcastStatus.DOWNLOAD_UPDATED:
                updateUiNewProgress(event);
                break;
            case BroadcastStatus.DOWNLOAD_COMPLETED:
                updateUiDownloadDone(event);
                break;
            case BroadcastStatus.DOWNLOAD_STOP:
            // Stop and pause share one handler, which only logs.
            case BroadcastStatus.DOWNLOAD_PAUSE:
                updateUiPauseDownload(event);
                break;
            case BroadcastStatus.DOWNLOAD_START:
                updateUiStartProgress(event);
                break;
            case BroadcastStatus.DOWNLOAD_CONTINUE:
                Toast.makeText(getContext(), "Continuing download ...", Toast.LENGTH_SHORT).show();
                break;
            default:
                if (SharedPref.getInstance(getContext()).getFirebaseReportLog()) {
                    CrashlyticsHelper.report(TAG, "Undefined @DownloadStatus", event.getMessage());
                }
                AppLog.e(TAG, "Undefined @DownloadStatus");
        }
    }

    private void updateUiPauseDownload(OnDownloadProgressUpdateEvent event) {
        DownloadRunnable downloadRunnable = event.getDownloadRunnable();
        if (downloadRunnable == null) {
            AppLog.e(TAG, "updateUiPauseDownload thread null");
            return;
        }
        AppLog.i(TAG, "This feature will be update later updateUiPauseDownload");
    }

    private void updateUiDownloadDone(OnDownloadProgressUpdateEvent event) {
        DownloadRunnable downloadRunnable = event.getDownloadRunnable();
        if (downloadRunnable == null) {
            AppLog.e(TAG, "updateUiDownloadDone thread null");
            return;
        }
        // A URL missing from the map gives a null SavingObject, which onSavingVideoDone logs and
        // ignores.
        onSavingVideoDone(mDownloadingProgressMap.get(downloadRunnable.getUrl().replace("http:", "https:")));
    }

    private void updateUiStartProgress(OnDownloadProgressUpdateEvent event) {
        DownloadRunnable downloadRunnable = event.getDownloadRunnable();
        if (downloadRunnable == null) {
            AppLog.e(TAG, "updateUiStartProgress thread null");
            return;
        }
        // The start event shows 1 percent and passes the reported size as the total.
        onUpdatingSavingVideo(downloadRunnable.getUrl().replace("http:", "https:"), 1, (int) downloadRunnable.getDownloadSize());
    }

    private void updateUiNewProgress(OnDownloadProgressUpdateEvent event) {
        DownloadRunnable downloadRunnable = event.getDownloadRunnable();
        if (downloadRunnable == null) {
            AppLog.e(TAG, "updateUiNewProgress thread null");
            return;
        }
        // The URL is passed as reported, and onUpdatingSavingVideo does the "https:" conversion
        // itself.
        onUpdatingSavingVideo(downloadRunnable.getUrl(), (int) downloadRunnable.getDownloadPercent(), (int) downloadRunnable.getDownloadSize());
    }

    private void updateUiError(OnDownloadProgressUpdateEvent event) {
        final String messageToNotify = event.getMessage();
        final String downloadUrl = event.getDownloadUrl();
        // Without a download URL, the error cannot be matched to a row and is only logged.
        if (TextUtils.isEmpty(downloadUrl)) {
            AppLog.e(TAG, "updateUiError id not found of url:" + downloadUrl);
            return;
        }
        // The SavingObject may be null here; onSavingVideoError then still shows the message and
        // stops the spinner.
        SavingObject obj = mDownloadingProgressMap.get(downloadUrl.replace("http:", "https:"));
        onSavingVideoError(obj, messageToNotify);
    }

    /**
     * Called after a row is inserted at startIndexAdding. Every tracked download at that index or
     * after moves down by one, for example a download at row 1 goes to row 2 when a new row goes
     * in at 1.
     */
    private void updateSavingIndexInListCaseAdd(int startIndexAdding) {
        if (mDownloadingProgressMap == null || mDownloadingProgressMap.size() == 0)
            return;

        // The key set is a live view of the map; the loops only change the stored objects, not the
        // map, so iteration stays valid.
        Set<String> copyKeySet = mDownloadingProgressMap.keySet();
        for (String key : copyKeySet) {
            SavingObject obj = mDownloadingProgressMap.get(key);
            AppLog.i(TAG, obj.getIndexInList() + " before");
            int indexInList = obj.getIndexInList();
            if (indexInList >= startIndexAdding) {
                obj.setIndexInList(indexInList + 1);
            }
        }

        for (String key : copyKeySet) {
            SavingObject obj = mDownloadingProgressMap.get(key);
            AppLog.i(TAG, obj.getIndexInList() + " after");
        }
    }

    /**
     * Called after a row is removed; only indexes strictly above the removed one move up, since
     * deleting a row with a tracked download is already refused.
     */
    private void updateSavingIndexInListCaseRemove(int startRemovingIndex) {
        if (mDownloadingProgressMap == null || mDownloadingProgressMap.size() == 0)
            return;

        Set<String> copyKeySet = mDownloadingProgressMap.keySet();
        for (String key : copyKeySet) {
            SavingObject obj = mDownloadingProgressMap.get(key);
            int indexInList = obj.getIndexInList();
            if (indexInList > startRemovingIndex) {
                obj.setIndexInList(indexInList - 1);
            }
        }
    }

    /**
     * Linear scan over tracked downloads comparing row indexes; an empty or missing map gives
     * false.
     */
    private boolean isItemInProgressOfDownload(int position) {
        if (mDownloadingProgressMap == null || mDownloadingProgressMap.size() == 0) {
            return false;
        }

        Set<String> copyKeySet = mDownloadingProgressMap.keySet();
        for (String key : copyKeySet) {
            SavingObject obj = mDownloadingProgressMap.get(key);
            if (obj != null && obj.getIndexInList() == position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onGettingProfile(int adapterPosition, String profileUrl) {

    }

    @Override
    public void onCheckUrlSuccess(int adapterPosition, User currentUser) {
        // A profile arriving for a position no longer in the list is dropped.
        if (mMediaList != null && mAdapter != null && !mMediaList.isEmpty() && adapterPosition < mMediaList.size()) {
            hideWebView();
            mMediaList.get(adapterPosition).setProfileUser(currentUser);
            mAdapter.notifyItemChanged(adapterPosition);
        }
    }

    @Override
    public void onGetProfileFailed(int adapterPosition, Throwable error) {
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(adapterPosition); // the rebind hides the profile spinner
        }
    }

    @Override
    public boolean isWebViewVisible() {
        // Reports visible only when the WebView exists and is set to VISIBLE.
        return mWebView != null && mWebView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hideWebView() {
        updateWebViewVisibility(View.GONE, true);
    }

    @Override
    public void signOutWebView() {
        // The sign-out confirmation is only shown while the activity is still running.
        ActivityExtensionsKt.isActivityNotFinished(getContext(), context -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle(getString(R.string.dialog_signout_title));
            alertDialog.setMessage(getString(R.string.dialog_signout_content));
            alertDialog.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                clearWebViewCache();
            });

            alertDialog.setNegativeButton(R.string.button_cancel, null);
            alertDialog.show();
            return null;
        });
    }

    public void clearWebViewCache() {
        // From API 22 on, cookies are removed and flushed through CookieManager; older versions go
        // through CookieSyncManager. Removing them ends the web session used for fetching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getContext());
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    /**
     * Fetching api
     */

    private void fetchUrlWithWebBrowser(final String url) {
        // Before the view exists there is no WebView, and the fetch is dropped.
        if (mWebView == null) {
            return;
        }
        if (mMyJavaScriptInterface != null) {
            // Clearing the bridge's last result is needed because processHTML stops early once it
            // already holds parsed data.
            mMyJavaScriptInterface.resetData();
        }
        mListener.onShowLoading();
        AppLog.i(TAG_WEBVIEW_IG, url);
        // The load is posted so it runs on the WebView's own queue.
        mWebView.post(() -> mWebView.loadUrl(url));
    }

    /**
     * Bridge object exposed to page script under the configured name. processHTML receives the
     * page HTML, tries each filter pattern, and either passes the parsed media on or shows the
     * WebView so the page, such as a login form, can be used.
     */
    private class MyJavaScriptInterface {
        private IG_3_Graphql graphqlV1;
        /**
         * Result slots: the first two filter classes fill graphqlV1 and the third fills
         * mediaListV2; each fetch clears both through resetData.
         */
        private List<IG_4_ShortcodeMedia> mediaListV2;

        /**
         * Counts login snackbars shown; it is never reset, so the prompt appears at most twice for
         * the life of this bridge.
         */
        private int countSnackBar = 0;

        public void resetData() {
            graphqlV1 = null;
            mediaListV2 = null;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(final String html) {
            // Without an activity there is no UI thread to post to, so the fetch ends with a
            // resource-not-found error.
            if (getActivity() == null) {
                onHideLoading();
                onCheckUrlError(FetcherError.ERR_103_RESOURCE_NOT_FOUND.toString());
                return;
            }
            // A page that calls back again after a result has been parsed, for example after more
            // loads, is ignored.
            if (graphqlV1 != null || (mediaListV2 != null && !mediaListV2.isEmpty())) {
                onHideLoading();
                return;
            }
            // Bridge methods run off the main thread, so parsing and all view and list updates are
            // moved onto the UI thread.
            getActivity().runOnUiThread(() -> {
                updateWebViewVisibility(View.GONE, false);
                AppLog.e(TAG_WEBVIEW_IG, "MyJavaScriptInterface raw:\n" + html);
                // process the html as needed by the app
                for (FilterPattern filterPattern : mParsedPatternConfig.getFilterPatterns()) {
                    if ("shared_data".equalsIgnoreCase(filterPattern.getClassName())) {
                        graphqlV1 = MediaFetchers.parseSharedDataForGraphql(html, filterPattern);
                    } else if ("additional_data".equalsIgnoreCase(filterPattern.getClassName())) {
                        graphqlV1 = MediaFetchers.parseAdditionalDataForGraphql(html, filterPattern);
                    } else if ("shared_data_v2".equalsIgnoreCase(filterPattern.getClassName())) {
                        mediaListV2 = MediaFetchers.parseSharedDataV2(html, filterPattern);
                    } else {
                        AppLog.w(TAG_WEBVIEW_IG, "unknown filterPattern.getClassName() " + filterPattern.getClassName());
                    }
                    if (graphqlV1 != null) {
                        AppLog.w(TAG_WEBVIEW_IG, "found parseDataForGraphql");
                        onDataParsingResult(graphqlV1);
                        onHideLoading();
                        return;
                    }
                    // An empty but non-null list also counts as found, and then goes to
                    // onCheckUrlSuccess, which shows "No data found".
                    if (mediaListV2 != null) {
                        AppLog.w(TAG_WEBVIEW_IG, "found shared data V2");
                        IG_4_ShortcodeMedia[] array = new IG_4_ShortcodeMedia[mediaListV2.size()];
                        onDataParsingResult(mediaListV2.toArray(array));
                        onHideLoading();
                        return;
                    }
                }
                onHideLoading();

                // No pattern matched, so the WebView is shown and the listener is told, letting
                // the user act on the page.
                mWebView.post(() -> updateWebViewVisibility(View.VISIBLE, true));
                // With the counter at 0 or 1 the snackbar is shown and the count goes up; at 2 it
                // stops, so the prompt appears twice at most.
                if (countSnackBar > 1) {
                    return;
                }
                countSnackBar++;
                // Creating the snackbar may throw IllegalStateException, which is caught and only
                // printed.
                try {
                    mLoginSnackBar = Snackbar.make(mRecyclerView, getString(R.string.login_toast_1_times), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.button_ok), view -> {
                            });
                    mLoginSnackBar.show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            });
        }
    }


    private void onDataParsingResult(IG_3_Graphql graphQl) {
        AppLog.i(TAG_WEBVIEW_IG, graphQl.toString());
        try {
            IG_5_EdgeSidecarToChildren edgeSidecarToChildren = graphQl.getMedia().getEdgeSidecarToChildren();
            // A post with no child edges is a single media item; otherwise each child edge becomes
            // its own item.
            if (edgeSidecarToChildren == null || edgeSidecarToChildren.getEdges() == null || edgeSidecarToChildren.getEdges().size() == 0) {
                onCheckUrlSuccess(false, graphQl.getMedia());
                return;
            }
            IG_4_ShortcodeMedia[] displayableMedias = new IG_4_ShortcodeMedia[edgeSidecarToChildren.getEdges().size()];

            for (int pos = 0; pos < displayableMedias.length; pos++) {
                IG_7_Node node = edgeSidecarToChildren.getEdges().get(pos).getNode();
                // Children carry no owner of their own, so each is given the parent's owner, and
                // its image URL is set separately.
                IG_4_ShortcodeMedia resultLink = new IG_4_ShortcodeMedia(node.getId(), node.isVideo(), node.getVideoUrl(), graphQl.getMedia().getOwner());
                resultLink.setImageUrlManually(node.getImageUrl());
                displayableMedias[pos] = resultLink;
            }
            onCheckUrlSuccess(false, displayableMedias);
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Any missing field along the graph ends the fetch with the broken-media error.
            onCheckUrlError(FetcherError.ERR_107_MEDIA_INFORMATION_BROKEN.toString());
        }
    }

    private void onDataParsingResult(IG_4_ShortcodeMedia... displayableMedias) {
        AppLog.i(TAG_WEBVIEW_IG, "displayableMedias: " + displayableMedias);
        onCheckUrlSuccess(false, displayableMedias);
    }

    /**
     * Changes visibility and, only when asked, tells the listener; callers skip the listener for
     * changes made during setup or while parsing.
     */
    private void updateWebViewVisibility(int visibility, boolean shouldNotifyToListener) {
        if (mWebView != null) {
            mWebView.setVisibility(visibility);
            if (mListener != null && shouldNotifyToListener) {
                mListener.onWebViewVisibilityChanged(visibility);
            }
        }
        // Hiding with notification also dismisses any login snackbar, because its prompt no longer
        // applies once the WebView is gone.
        if (visibility == View.GONE && shouldNotifyToListener && mLoginSnackBar != null) {
            mLoginSnackBar.dismiss();
        }
    }
}
