/*
 * Runs the app's main screen: a three-page ViewPager of history, download and storage fragments,
 * with a toolbar, navigation drawer, tab bar and a floating action button whose action and icon
 * follow the current page and the download page's web view. The activity is the hub between the
 * fragments. Each fragment calls back through a FragmentListener interface, and the activity finds
 * the target fragment with getFragmentInstance and forwards the call: a fetched post goes into
 * history, and a saved file goes into storage. Menu and drawer items go to ActivityUtils, and
 * Instagram is opened after a queue notification is shown. A shared loading bar and a blocking
 * progress dialog cover fetches, and permission and activity results reach the download fragment
 * or the old-data sync by request code.
 */
package lab.yahami.igetter.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import lab.yahami.igetter.BuildConfig;
import lab.yahami.igetter.R;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.features.notification.NotificationHelper;
import lab.yahami.igetter.features.sync_old_data.DataSyncContract;
import lab.yahami.igetter.features.sync_old_data.DataSyncPresenterImpl;
import lab.yahami.igetter.fragments.DownloadFragment;
import lab.yahami.igetter.fragments.FragmentListener;
import lab.yahami.igetter.fragments.HistoryFragment;
import lab.yahami.igetter.fragments.StorageFragment;
import lab.yahami.igetter.support.firebase.cloudmessage.FcmInteractor;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.support.firebase.remoteconfig.FirebaseConfigService;
import lab.yahami.igetter.utils.ActivityUtils;
import lab.yahami.igetter.utils.AnimUtils;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.utils.PermissionsUtils;
import lab.yahami.igetter.utils.Utils;
import lab.yahami.utils.SharedPref;

/**
 * Implements every fragment listener and the sync view contract, so fragments and the sync
 * presenter never talk to each other directly; each call is routed here to the right page by its
 * fixed index.
 */
public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FragmentListener.DownloadFragmentListener,
                   FragmentListener.HistoryFragmentListener, FragmentListener.StorageFragmentListener,
                   DataSyncContract.View {

    private static final String TAG = HomeActivity.class.getSimpleName();
    private ViewPager mViewPager;
    /**
     * Holds the activity itself; the dialog button and clipboard toast use it as their context.
     */
    private Context   mContext    = this;
    /**
     * Read once in onCreate from SharedPref; it gates the crash-log line in onCreate and the
     * analytics event in openInstagramWithNotification.
     */
    private boolean   mIsFirebaseCrash;
    private FirebaseAnalytics   mFirebaseAnalytics;
    private AlertDialog       mUpdateDialog;
    private Menu              mMenu;
    private FloatingActionButton mFab;
    private ProgressBar       mGlobalLoading;
    private ProgressDialog         mLoadingAd;
    private DataSyncPresenterImpl idsPresenter;

    /**
     * Pager positions. ViewPagerAdapter.pagers, mFabState and getFragmentInstance all use these
     * same indexes, so their orders must stay in step.
     */
    private static final int FRAG_HISTORY  = 0;
    private static final int FRAG_DOWNLOAD = 1;
    private static final int FRAG_STORAGE  = 2;

    /**
     * Indexed by page position: index 0 is history, 1 is download and 2 is storage, matching the
     * FRAG_ constants.
     */
    private               int[]   mFabState   = {
            AnimUtils.FAB_PAGE_HISTORY, AnimUtils.FAB_PAGE_DOWNLOAD_OFFICIAL_ICON, AnimUtils.FAB_PAGE_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Here, not in SplashActivity: a tapped push opens this activity without the splash.
        FirebaseConfigService.getInstance().fetch(getApplicationContext(), 12 * 60 * 60);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFab = findViewById(R.id.fab);
        // The download icon is set up front because the pager is moved to FRAG_DOWNLOAD further
        // down.
        AnimUtils.updateFabIcon(mFab, AnimUtils.FAB_PAGE_DOWNLOAD_OFFICIAL_ICON);
        mFab.setOnClickListener(view -> {
            // The current pager position picks the stored state, for example page 2 gives
            // FAB_PAGE_STORAGE.
            int page = mViewPager.getCurrentItem();
            int state = mFabState[page];

            // The switch compares the AnimUtils state stored for the page. Every other value,
            // including the Download entry, takes the default branch.
            switch (state) {
                case AnimUtils.FAB_PAGE_HISTORY:
                    triggerHistoryFab();
                    break;

                case AnimUtils.FAB_PAGE_STORAGE:
                    triggerStorageFab();
                    break;

                default:
                    // Reached on the download page. The first tap closes an open web view; with no
                    // web view open, the button opens Instagram.
                    if (isWebViewVisible(page)) {
                        hideWebView();
                        // Passes the page index, as onPageSelected does, so the icon returns to
                        // the one for page 1.
                        AnimUtils.updateFabIcon(mFab, page);
                    } else {
                        openInstagramWithNotification("ACTION_FAB");
                    }
                    break;
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
        };
        // syncState then aligns the toolbar's drawer indicator with whether the drawer is open.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // With three pages, a limit of 3 keeps every page within range of the current one, so all
        // three fragments stay alive and getFragmentInstance can reach any of them from any page.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.setCurrentItem(FRAG_DOWNLOAD);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the tab of the page already shown scrolls that page's list back to the
                // top.
                smoothScrollListToTop(tab.getPosition());
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the download page can report a visible web view; then the close icon wins
                // over the page's own icon.
                if (isWebViewVisible(position)) {
                    AnimUtils.updateFabIcon(mFab, AnimUtils.FAB_CLOSE_WEBVIEW);
                } else {
                    AnimUtils.updateFabIcon(mFab, position);
                }

                // Leaving for storage lets the storage fragment scroll to new items; leaving for
                // history calls the history fragment's reload hook. The download page triggers
                // neither.
                if (position == FRAG_STORAGE) {
                    triggerStorageScrollTopWhenNewAdded();
                } else if (position == FRAG_HISTORY) {
                    triggerStorageReloadWhenNewAdded();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mGlobalLoading = findViewById(R.id.global_progress_bar);
        mGlobalLoading.setVisibility(View.GONE);

        // The flag is stored in SharedPref; when set, each screen open logs the version name and
        // the new-open message to Crashlytics.
        mIsFirebaseCrash = SharedPref.getInstance(getApplicationContext()).getFirebaseCrashLog();
        if (mIsFirebaseCrash) {
            CrashlyticsHelper.log(String.format("%s | %s",
                    Utils.getAppVersionName(getApplicationContext()),
                    getString(R.string.log_new_open))
            );
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("INFO_APP_VERSION",
                Utils.getAppVersionName(getApplicationContext()));
        bundle.putString("INFO_FCM_TOKEN", FcmInteractor.getToken(getApplicationContext()));
        // The event name carries the build's version code, so version code 57 logs
        // "EVENT_APP_OPEN_57", with the version name and the FCM token as parameters.
        mFirebaseAnalytics.logEvent("EVENT_APP_OPEN_" + BuildConfig.VERSION_CODE, bundle);

        // Marks the install as used and subscribes to the promotion topic on each creation of this
        // screen.
        SharedPref.getInstance(getApplicationContext()).setNotFirstInstall(true);
        FcmInteractor.subscribeTopicPromotionNotification(getApplicationContext());
    }

    /**
     * Returns true only for the download page and only when its fragment exists and reports its
     * web view visible; every other page gives false.
     */
    private boolean isWebViewVisible(int page) {
        if (page == FRAG_DOWNLOAD) {
            DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(page);
            if (fragDownload != null) {
                return fragDownload.isWebViewVisible();
            }
        }

        return false;
    }

    private void hideWebView() {
        DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(FRAG_DOWNLOAD);
        if (fragDownload != null) {
            fragDownload.hideWebView();
        }
    }

    /**
     * Asks the download fragment to run its web-view sign-out; nothing happens if the fragment
     * cannot be obtained.
     */
    private void openSignOutWebview() {
        DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(FRAG_DOWNLOAD);
        if (fragDownload != null) {
            fragDownload.signOutWebView();
        }
    }

    /**
     * Logs an analytics event (only when the crash-log flag is set), shows the queue notification,
     * then opens the Instagram app. Callers pass a key naming where the request came from.
     */
    private void openInstagramWithNotification(String logKey) {
        if (mIsFirebaseCrash) {
            // Obtain the FirebaseAnalytics instance.
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            }
            Bundle bundle = new Bundle();
            bundle.putString("INFO_FCM_TOKEN", FcmInteractor.getToken(getApplicationContext()));
            bundle.putString("INFO_OPEN_FROM_FRAGMENT", "fragment " + mViewPager.getCurrentItem());
            // The int version code is joined to the key as a string, so version code 57 with
            // "ACTION_FAB" logs "57ACTION_FAB"; the current pager position goes in as a parameter.
            mFirebaseAnalytics.logEvent(BuildConfig.VERSION_CODE + logKey, bundle);
        }

        NotificationHelper.showNotificationWithQueue(getApplicationContext());
        ActivityUtils.openInstaApp(getApplicationContext());
    }

    /**
     * Creates the presenter on first use and reuses it afterwards. The activity is handed in as
     * the contract's view, whose onDataSyncSuccess and onDataSyncError are implemented below.
     */
    private void executeSyncOldData() {
        if (idsPresenter == null) {
            idsPresenter = new DataSyncPresenterImpl(this);
        }
        AppLog.e(TAG, "executeSyncOldData");
        idsPresenter.syncOldData(getApplicationContext(), "InstaDownloader");
    }

    @Override
    protected void onDestroy() {
        // A still-showing update or progress dialog is dismissed so it does not outlive its
        // window, and the presenter is released and nulled so a later sync would build a new one.
        super.onDestroy();
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
        }
        hideLoadingAds();
        if (idsPresenter != null) {
            idsPresenter.onDestroy();
            idsPresenter = null;
        }
    }

    /**
     * Shows both the inline progress bar and the blocking progress dialog; hideLoading removes
     * both.
     */
    private void showLoading() {
        if (mGlobalLoading != null) {
            mGlobalLoading.setVisibility(View.VISIBLE);
        }
        showLoadingAds();
    }

    private void hideLoading() {
        if (mGlobalLoading != null && mGlobalLoading.getVisibility() == View.VISIBLE) {
            mGlobalLoading.setVisibility(View.GONE);
        }
        hideLoadingAds();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer shut does it go to the default
        // back handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The new-release item is shown only when SharedPref reports the update alert for this
        // version code.
        if (SharedPref.getInstance(getApplicationContext())
                .isShownAlertUpdateApp(BuildConfig.VERSION_CODE)) {

            menu.findItem(R.id.action_new_release).setVisible(true);
        } else {
            menu.findItem(R.id.action_new_release).setVisible(false);
        }

        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each handled item returns true to consume the event; unknown ids fall through to the
        // superclass.
        int id = item.getItemId();

        if (id == R.id.action_settings_clear_history) {
            clearHistory();
            return true;
        }

        if (id == R.id.action_settings_use_queue) {
            openInstagramWithNotification("EVENT_MENU");
            return true;
        }

        if (id == R.id.action_settings_sign_out) {
            openSignOutWebview();
            return true;
        }

        if (id == R.id.action_new_release) {
            showAlertUpdate();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAlertUpdate() {
        // Skips building the dialog when the activity is already finishing, since there would be
        // no window to show it in.
        if (isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Title, message and positive-button text all come from SharedPref. The dialog is kept in
        // mUpdateDialog so onDestroy can dismiss it.
        builder.setTitle(SharedPref.getInstance(this).getUpdateAlertTitle())
                .setMessage(SharedPref.getInstance(this).getUpdateAlertMessage())
                .setPositiveButton(SharedPref.getInstance(this).getUpdateAlertButton(), (dialog, which) -> {
                    ActivityUtils.openIgetterToRate(mContext);
                })
                .setNegativeButton(R.string.action_later, (dialog, which) -> dialog.cancel());
        mUpdateDialog = builder.create();
        mUpdateDialog.show();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_igetter_app) {
            onMenuNavIgetterPage();
        } else if (id == R.id.nav_rate) {
            onMenuNavigateRateApp();
        } else if (id == R.id.nav_share) {
            onMenuNavigateShareApp();
        } else if (id == R.id.nav_feedback) {
            onMenuNavigateFeedback();
        } else if (id == R.id.nav_bug_report) {
            onMenuNavigateSendBugReport();
        } else if (id == R.id.nav_policy_url) {
            onOpenPrivacyPolicy();
        }

        // The drawer closes after every selection, including ids not matched above, and the event
        // is always reported as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void onMenuNavigateInstaApp() {
        ActivityUtils.openInstaApp(getApplicationContext());
    }

    private void onOpenPrivacyPolicy() {
        ActivityUtils.openWebView(getApplicationContext(), "http://privacy-policy.example/app_policy");
    }

    private void onMenuNavIgetterPage() {
        // Opens the Instagram profile whose account name is kept in SharedPref.
        ActivityUtils
                .openInstagramProfile(getApplicationContext(), SharedPref.getInstance(getApplicationContext()).getIGetterAccount());
    }

    private void onMenuNavigateRateApp() {
        ActivityUtils.openIgetterToRate(getApplicationContext());
    }

    private void onMenuNavigateShareApp() {
        String title = "Checkout this handy app for grabbing image from Instagram ^_^";
        ActivityUtils.shareTextWithChooser(this, String.format("%s%s\n%s",
                "https://play.google.com/store/apps/details?id=", getPackageName(), title));
    }

    private void onMenuNavigateFeedback() {
        // The subject joins the app name, "v", the version name and the subject string with no
        // separator; version "2.1" gives "[iGetter] v2.1" followed directly by the subject text.
        ActivityUtils.sendMail(this,
                String.format("[%s] v%s%s", "iGetter", BuildConfig.VERSION_NAME,
                        getString(R.string.feedback_subject_advices)),
                getString(R.string.feedback_content_advices)
        );
    }

    private void onMenuNavigateSendBugReport() {
        ActivityUtils.sendMail(this,
                String.format("[%s] v%s%s", "iGetter", BuildConfig.VERSION_NAME,
                        getString(R.string.feedback_subject_bug)),
                getString(R.string.feedback_content_bug)
        );
    }

    /**
     * The history page owns the list; if it cannot be obtained, the user sees a snackbar instead.
     */
    private void clearHistory() {
        HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(FRAG_HISTORY);
        if (fragHistory == null) {
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        } else {
            fragHistory.clearHistory();
        }
    }

    @Override
    public void onTriggerAddingHistoryToList(String postUrl, IG_4_ShortcodeMedia instaMedia) {
        HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(FRAG_HISTORY);
        if (fragHistory == null) {
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        } else {
            // The saved date is the current time in seconds; history action 0 compares this value
            // later to decide whether to refetch.
            HistoryData historyData = new HistoryData();
            historyData.setPostUrl(postUrl);
            historyData.setSavedDate(Utils.getCurrentTimeInSeconds());
            historyData.setInstaMedia(instaMedia);

            fragHistory.addNewHistory(historyData);
        }
    }

    @Override
    public void onTriggerAddingDownloadToList(HistoryData data, String savedPath) {
        // Unlike the history path, a missing storage fragment is reported to Crashlytics with no
        // snackbar.
        StorageFragment fragStorage = (StorageFragment) getFragmentInstance(FRAG_STORAGE);
        if (fragStorage == null) {
            CrashlyticsHelper.report("null fragment", "onTriggerAddingDownloadToList",
                    "Not able to recall fragHistory");
        } else {
            fragStorage.addNewDownload(data, savedPath);
        }
    }

    @Override
    public void onDoneFetchingUrl() {
        // Clears the loading bar and dialog first, then brings the download page to the front if
        // another page is showing.
        onHideLoading();// hide immediately

        if (mViewPager.getCurrentItem() != FRAG_DOWNLOAD) {
            mViewPager.setCurrentItem(FRAG_DOWNLOAD);
        }
    }

    @Override
    public void onWebViewVisibilityChanged(int visibility) {
        // Any visibility other than VISIBLE restores the download icon, so INVISIBLE and GONE are
        // treated the same.
        if (visibility == View.VISIBLE) {
            AnimUtils.updateFabIcon(mFab, AnimUtils.FAB_CLOSE_WEBVIEW);
        } else {
            AnimUtils.updateFabIcon(mFab, AnimUtils.FAB_PAGE_DOWNLOAD_OFFICIAL_ICON);
        }
    }

    @Override
    public boolean triggerCheckForPromotionPost() {
        // Reads a post URL from the launching intent's extras. It returns true only when a fetch
        // was started; no extras, an empty URL, a missing fragment or no network all give false.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            String postUrl = data.getString("notification_post_url");
            if (!TextUtils.isEmpty(postUrl)) {
                DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(FRAG_DOWNLOAD);
                if (fragDownload != null) {
                    if (!Utils.isNetworkAvailable(getApplicationContext())) {
                        // Without network the extra is left in place, so a later call with the
                        // same intent can still start the fetch.
                        Snackbar.make(mViewPager, getString(R.string.internet_fail), Snackbar.LENGTH_SHORT).show();
                        return false;
                    }

                    // The extra is removed only after the fetch starts, so later calls on this
                    // intent find no URL and return false.
                    fragDownload.triggerAutoFetchPromotionPost(postUrl);
                    getIntent().removeExtra("notification_post_url"); // once: later resumes auto-fetch again
                    return true;
                } else {
                    AppLog.e(TAG, "Not able to load DownloadFragment");
                }
            }
        }

        return false;
    }

    @Override
    public void onShowLoading() {
        showLoading();
    }

    @Override
    public void onHideLoading() {
        hideLoading();
    }

    @Override
    public void onIncreaseClickCounter(final int counter, final boolean isEnableInter) {
    }

    @Override
    public void onTriggerActionFromDownload(int action, String data) {
        // Action 1 opens the post and action 2 opens the profile named by data; both first go
        // through openInstagramWithNotification. Other codes are only logged.
        switch (action) {
            case 1: // open back post
                openInstagramWithNotification("ACTION_BACKPOST");
                ActivityUtils.openInstagramUrl(getApplicationContext(), data);
                break;

            case 2: // open profile
                openInstagramWithNotification("ACTION_PROFILE");
                ActivityUtils
                        .openInstagramProfile(getApplicationContext(), data);
                break;

            default:
                AppLog.i(TAG, "unsupported action: " + action);
                break;
        }
    }

    @Override
    public void onTriggerActionFromHistory(int action, HistoryData data) {
        // History actions: 0 loads the post into the download page, 1 opens the post, 2 opens the
        // owner's profile and 4 copies the owner's username. Any other code is logged.
        switch (action) {
            case 0: // fetch url
                DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(FRAG_DOWNLOAD);
                if (fragDownload == null) {
                    Snackbar.make(mViewPager, "Not able to load history", Snackbar.LENGTH_SHORT).show();
                } else {
                    AppLog.d("hamitest", data.getSavedDate() + " date");
                    AppLog.d("hamitest", Utils.get1HourCacheTimeInSeconds() + " now + 1 hour");
                    long dateInHistory = data.getSavedDate();
                    // A saved date of 0 or less always refetches. A positive date reuses the saved
                    // media only when it is greater than the value from
                    // Utils.get1HourCacheTimeInSeconds; otherwise the URL is checked again.
                    if (dateInHistory > 0 && dateInHistory > Utils.get1HourCacheTimeInSeconds()) {
                        AppLog.i("hamitest", "NO load needed");
                        fragDownload.onTriggerRefetchFromHistory(data);
                    } else {
                        AppLog.i("hamitest", "new load needed");
                        fragDownload.executeToCheckUrl(data.getPostUrl(), false);
                    }
                }
                break;

            case 1: // open back post
                openInstagramWithNotification("ACTION_BACKPOST");
                ActivityUtils.openInstagramUrl(getApplicationContext(), data.getPostUrl());
                break;

            case 2: // open profile
                // As in the storage actions, an item without owner is caught and does nothing.
                try {
                    // This call runs before the owner chain is read, so when media or owner is
                    // missing the notification still shows and Instagram still opens; only the
                    // profile launch is skipped.
                    openInstagramWithNotification("ACTION_PROFILE");
                    ActivityUtils
                            .openInstagramProfile(getApplicationContext(), data.getInstaMedia().getOwner().getUsername());
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    CrashlyticsHelper.report(TAG, "onTriggerActionFromHistory|ACTION_OPEN_PROFILE", npe.toString());
                }
                break;

            case 4: // copy username to clipboard
                try {
                    copyToClipboardUsername(data.getInstaMedia().getOwner().getUsername());
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    CrashlyticsHelper.report(TAG, "onTriggerActionFromHistory|ACTION_COPY_USERNAME", npe.toString());
                }
                break;

            default:
                AppLog.i(TAG, "unsupported action: " + action);
                break;
        }
    }

    // Looks up a post url in the history list
    @Override
    public HistoryData checkToGetUrlFromHistory(String postUrl) {
        HistoryFragment frag = (HistoryFragment) getFragmentInstance(FRAG_HISTORY);
        // Returns null when the history fragment cannot be obtained; otherwise it returns whatever
        // the fragment's lookup gives for this URL.
        return frag == null ? null : frag.onTriggerFindUrlInHistoryList(postUrl);
    }

    @Override
    public void onTriggerActionFromStorage(int action, HistoryData data) {
        // Storage uses the same action codes as history, except that there is no 0; an item with
        // an empty post URL falls back to the promotion post.
        switch (action) {
            case 1: // open back post
                String postUrl = data.getPostUrl();
                // Both null and "" count as missing, and the promotion post URL stored in
                // SharedPref is opened instead.
                if (postUrl == null || "".equals(postUrl)) {
                    postUrl = SharedPref.getInstance(getApplicationContext()).getPromotionPost();
                }
                openInstagramWithNotification("ACTION_BACKPOST");
                ActivityUtils
                        .openInstagramUrl(getApplicationContext(), postUrl);
                break;

            case 2: // open profile
                try {
                    // As in the history case, the app opens before the owner is read, so only the
                    // profile launch is lost on a null.
                    openInstagramWithNotification("ACTION_PROFILE");
                    ActivityUtils.openInstagramProfile(
                            getApplicationContext(), data.getInstaMedia().getOwner().getUsername()
                    );
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    CrashlyticsHelper.report(TAG, "onTriggerActionFromStorage|ACTION_OPEN_PROFILE",
                            npe.toString());
                }
                break;

            case 4: // copy username to clipboard
                // Caught as in the profile case: an item without media or owner copies nothing.
                try {
                    copyToClipboardUsername(data.getInstaMedia().getOwner().getUsername());
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    CrashlyticsHelper.report(TAG, "onTriggerActionFromStorage|ACTION_COPY_USERNAME",
                            npe.toString());
                }
                break;

            default:
                AppLog.i(TAG, "unsupported action: " + action);
                break;
        }
    }

    private void copyToClipboardUsername(final String username) {
        // A null or empty name copies nothing. The toast showing the name appears only when
        // copyToClipboard returns a non-null result.
        if (!TextUtils.isEmpty(username)) {
            if (Utils.copyToClipboard(mContext, username, "") != null) {
                Toast.makeText(mContext, username, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onTriggerSyncOldData() {
        // Request code 2 ties this to onRequestPermissionsResult. If checkAndRequest returns true,
        // the sync runs now; otherwise it waits for that result.
        if (PermissionsUtils.checkAndRequest(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                2,
                getString(R.string.permission_why_dialog_message), null)) {

            executeSyncOldData();
        }
    }

    @Override
    public void onDataSyncError(final String error) {
        AppLog.e(TAG, error);
    }

    @Override
    public void onDataSyncSuccess() {
        AppLog.e(TAG, "Done old data sync");
        // The done flag is stored before the list refresh, so it stays set even when the storage
        // fragment cannot be reached.
        SharedPref.getInstance(getApplicationContext()).setAlreadySyncOldData(true);
        StorageFragment fragStorage = (StorageFragment) getFragmentInstance(FRAG_STORAGE);
        if (fragStorage == null) {
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        } else {
            fragStorage.refreshList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.i(TAG, "requestCode " + requestCode);
        // Request code 1 resumes the download fragment's pending save; request code 2 starts the
        // old-data sync. Either needs a non-empty result whose first entry is granted, so a
        // cancelled request with no results does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // continue to save url
                    DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(FRAG_DOWNLOAD);
                    if (fragDownload != null) {
                        fragDownload.executeToSaveAfterPermissionGrant();
                    }
                }
                break;

            // Like request code 1, the sync runs only when the permission was granted.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    executeSyncOldData();
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void showLoadingAds() {
        // Dismisses a dialog still showing, then creates a new non-cancelable one. Back cannot
        // close it; only hideLoadingAds can.
        hideLoadingAds();
        // The dialog is indeterminate-off with a fixed message and no title.
        mLoadingAd = new ProgressDialog(this);
        mLoadingAd.setTitle(null);
        mLoadingAd.setMessage("Loading ...");
        mLoadingAd.setIndeterminate(false);
        mLoadingAd.setCancelable(false);
        mLoadingAd.show();
    }

    private void hideLoadingAds() {
        // The reference is cleared only when the dialog was showing and got dismissed.
        if (mLoadingAd != null && mLoadingAd.isShowing()) {
            mLoadingAd.dismiss();
            mLoadingAd = null;
        }
    }

    /**
     * Builds each page on demand from its FRAG_ index. The title array's length sets the page
     * count, so adding a page needs a title, a getItem case and a mFabState entry.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public String pagers[] = new String[]{"History", "Download", "Storage"};

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case FRAG_DOWNLOAD:
                    return DownloadFragment.newInstance();
                case FRAG_STORAGE:
                    return StorageFragment.newInstance();
                case FRAG_HISTORY:
                    return HistoryFragment.newInstance();

                // Positions outside 0 to 2 give no fragment; getCount keeps the pager within that
                // range.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return pagers.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pagers[position];
        }
    }

    /**
     * Returns null before mViewPager is set and for unknown indexes. Otherwise it asks the adapter
     * for the page's fragment, and the adapter creates it through getItem if it does not hold one
     * yet.
     */
    private Fragment getFragmentInstance(int frag) {
        if (mViewPager == null) {
            return null;
        }

        // The cast holds because onCreate installs a ViewPagerAdapter, which extends
        // FragmentStatePagerAdapter.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        switch (frag) {
            case FRAG_DOWNLOAD:
                return (DownloadFragment) adapter.instantiateItem(mViewPager, frag);

            case FRAG_STORAGE:
                return (StorageFragment) adapter.instantiateItem(mViewPager, frag);

            case FRAG_HISTORY:
                return (HistoryFragment) adapter.instantiateItem(mViewPager, frag);
        }
        return null;
    }

    /**
     * Called by the floating button on the history page; forwards the tap to the history fragment.
     */
    public void triggerHistoryFab() {
        HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(FRAG_HISTORY);
        if (fragHistory == null) {
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        } else {
            fragHistory.triggerHistoryFab();
        }
    }

    /**
     * Called when the history page is selected; forwards to the history fragment's method of the
     * same name.
     */
    private void triggerStorageReloadWhenNewAdded() {
        HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(FRAG_HISTORY);
        if (fragHistory == null) {
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        } else {
            fragHistory.triggerStorageReloadWhenNewAdded();
        }
    }

    /**
     * Called by the floating button on the storage page; forwards the tap to the storage fragment.
     */
    public void triggerStorageFab() {
        StorageFragment fragmentInstance = (StorageFragment) getFragmentInstance(FRAG_STORAGE);
        if (fragmentInstance == null) {
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        } else {
            fragmentInstance.triggerStorageFab();
        }
    }

    /**
     * Called when the storage page is selected; forwards to the storage fragment's method of the
     * same name.
     */
    public void triggerStorageScrollTopWhenNewAdded() {
        StorageFragment fragmentInstance = (StorageFragment) getFragmentInstance(FRAG_STORAGE);
        if (fragmentInstance == null) {
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        } else {
            fragmentInstance.triggerStorageScrollTopWhenNewAdded();
        }
    }

    /**
     * Each page's fragment scrolls its own list. A missing fragment is only logged, and positions
     * other than the three pages do nothing.
     */
    private void smoothScrollListToTop(int position) {
        if (FRAG_HISTORY == position) {
            HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(position);
            if (fragHistory == null) {
                AppLog.e(TAG, "Not able to load DownloadFragment");
            } else {
                fragHistory.triggerScrollTop();
            }
        } else if (FRAG_DOWNLOAD == position) {
            DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(position);
            if (fragDownload == null) {
                AppLog.e(TAG, "Not able to load DownloadFragment");
            } else {
                fragDownload.triggerScrollTop();
            }
        } else if (FRAG_STORAGE == position) {
            StorageFragment fragStorage = (StorageFragment) getFragmentInstance(position);
            if (fragStorage == null) {
                AppLog.e(TAG, "Not able to load DownloadFragment");
            } else {
                fragStorage.triggerScrollTop();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        AppLog.i(TAG, "onActivityResult: " + requestCode + "/" + resultCode);
        // Only the three file-path request codes are passed to the download fragment; every
        // result, forwarded or not, still reaches the superclass afterwards.
        if (requestCode == DownloadFragment.REQUEST_CODE_CHOOSE_IMAGE_FILE_PATH
                || requestCode == DownloadFragment.REQUEST_CODE_CHOOSE_VIDEO_FILE_PATH
                || requestCode == DownloadFragment.REQUEST_CODE_CHOOSE_PROFILE_FILE_PATH) {
            DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(FRAG_DOWNLOAD);
            if (fragDownload != null) {
                fragDownload.onActivityResult(requestCode, resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
