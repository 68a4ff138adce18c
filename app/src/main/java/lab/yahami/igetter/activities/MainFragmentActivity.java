/*
 * Hosts three swipeable pages (history, download and storage) in a ViewPager with tabs, a
 * navigation drawer and a floating button. It also relays work between the pages: each fragment
 * calls back through a listener interface, and the activity finds a sibling fragment by its page
 * position with getFragmentInstance and forwards the call. The button's look and action follow the
 * selected page through mFabState and AnimUtils. Busy state is shown with a progress bar plus a
 * modal dialog, turned on and off together by showLoading and hideLoading. Permission and activity
 * results are routed back to the download fragment or to the old-data sync presenter, which is
 * created on first use and released in onDestroy.
 */
package lab.yahami.igetter.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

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
import lab.yahami.igetter.utils.ActivityUtils;
import lab.yahami.igetter.utils.AnimUtils;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.utils.PermissionsUtils;
import lab.yahami.igetter.utils.Utils;
import lab.yahami.utils.SharedPref;

public class MainFragmentActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
        , FragmentListener.DownloadFragmentListener
        , FragmentListener.HistoryFragmentListener
        , FragmentListener.StorageFragmentListener
        , DataSyncContract.View {

    /**
     * Action codes that the fragments pass to onTriggerActionFromDownload,
     * onTriggerActionFromHistory and onTriggerActionFromStorage. Not every handler accepts every
     * code; the others fall to a default branch that only logs.
     */
    public static final int ACTION_FETCH_HISTORY = 0;
    public static final int ACTION_BACK_POST = 1;
    public static final int ACTION_OPEN_PROFILE = 2;

    /**
     * Event type codes. In the code shown, only TYPE_FETCH_URL is used, passed to
     * onIncreaseClickCounter after a history fetch.
     */
    public static final int TYPE_DOWNLOAD_VIDEO = 0;
    public static final int TYPE_DOWNLOAD_IMAGE = 1;
    public static final int TYPE_PREVIEW_VIDEO = 2;
    public static final int TYPE_OPEN_VIDEO = 3;
    public static final int TYPE_OPEN_IMAGE = 4;
    public static final int TYPE_SHARE_VIDEO = 5;
    public static final int TYPE_SHARE_IMAGE = 6;
    public static final int TYPE_FETCH_URL = 7;

    private static final String TAG = MainFragmentActivity.class.getSimpleName();

    /**
     * Page positions in the ViewPager. They must match the order in ViewPagerAdapter.getItem, the
     * tab titles in pagers and the entries of mFabState, because all three are indexed by the same
     * position.
     */
    private static final int FRAG_HISTORY = 0;
    private static final int FRAG_DOWNLOAD = 1;
    private static final int FRAG_STORAGE = 2;
    /**
     * Holds the activity itself rather than the application context, so the rating action in the
     * update dialog's button launches from the activity.
     */
    private Context mContext = this;
    private ProgressDialog mLoadingAd;
    private ViewPager mViewPager;
    private ProgressBar mGlobalLoading;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean mIsFirebaseCrash;
    private AlertDialog mUpdateDialog;
    private FloatingActionButton mFab;
    /**
     * Button style for each page, indexed by mViewPager.getCurrentItem(). The fab click switches
     * on this value, so the order must follow the FRAG_ constants.
     */
    private int[] mFabState = {
            AnimUtils.FAB_PAGE_HISTORY
            , AnimUtils.FAB_PAGE_DOWNLOAD_OFFICIAL_ICON
            , AnimUtils.FAB_PAGE_STORAGE
    };
    private Menu mMenu;
    /**
     * Created on first need in executeSyncOldData. onDestroy releases it and sets it to null.
     */
    private DataSyncPresenterImpl idsPresenter;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ENCOUNTER_TYPE {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFab = findViewById(R.id.fab);
        // Starts with the download style because the pager opens on FRAG_DOWNLOAD a few lines
        // below.
        AnimUtils.animateFab(mFab, AnimUtils.FAB_PAGE_DOWNLOAD_OFFICIAL_ICON);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0: history page fab, 2: storage page fab, anything else opens Instagram
                switch (mFabState[mViewPager.getCurrentItem()]) {
                    case AnimUtils.FAB_PAGE_HISTORY:
                        triggerHistoryFab();
                        break;
                    case AnimUtils.FAB_PAGE_STORAGE:
                        triggerStorageFab();
                        break;
                    default:
                        // the Download page's login web view is open: the fab closes it
                        DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(mViewPager, FRAG_DOWNLOAD);
                        // The default branch is reached on the download page. It first checks the
                        // download fragment's web view: if the view is visible, the button hides
                        // it and restores the page's button style. Otherwise the button opens the
                        // external app.
                        if (mViewPager.getCurrentItem() == FRAG_DOWNLOAD && fragDownload.isWebViewVisible()) {
                            fragDownload.hideWebView();
                            // Passes the page index as the fab style, as onPageSelected does with
                            // its position.
                            AnimUtils.animateFab(mFab, FRAG_DOWNLOAD);
                        } else {
                            openInstagramWithNotification("ACTION_FAB");
                        }
                }
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this
                , drawer
                , toolbar
                , R.string.navigation_drawer_open
                , R.string.navigation_drawer_close) {
        };
        // Registering the toggle as the drawer listener and then calling syncState keeps the
        // toolbar's drawer icon in step with whether the drawer is open.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // A limit of 3 covers both other pages of the three, so every page stays attached. Then
        // getFragmentInstance finds the live fragment instead of having the adapter build a new
        // one.
        mViewPager.setOffscreenPageLimit(3);
        // Opens on the middle page, the download page, rather than position 0.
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
                // Switches the button style to the new page's style on every page change.
                AnimUtils.animateFab(mFab, position);
                if (position == FRAG_STORAGE) {
                    // Entering the storage page scrolls its list to the top, and entering the
                    // history page asks the history fragment to reload. Moving to the download
                    // page only changes the button.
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
        // Hidden until a fragment reports that loading has started through onShowLoading.
        mGlobalLoading.setVisibility(View.GONE);

        // The crash-log preference also gates the analytics events sent in
        // openInstagramWithNotification.
        mIsFirebaseCrash = SharedPref.getInstance(getApplicationContext()).getFirebaseCrashLog();
        if (mIsFirebaseCrash) {
            Crashlytics.log(String.format("%s | %s"
                    , Utils.getAppVersionName(getApplicationContext())
                    , getString(R.string.log_new_open)
            ));
        }
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Every launch logs an app-open event carrying the app version and the messaging token. It
        // then marks the install as no longer first, and subscribes to the promotion topic.
        Bundle bundle = new Bundle();
        bundle.putString("INFO_APP_VERSION", Utils.getAppVersionName(getApplicationContext()));
        bundle.putString("INFO_FCM_TOKEN", FcmInteractor.getToken(getApplicationContext()));
        mFirebaseAnalytics.logEvent("EVENT_APP_OPEN_40430", bundle);
        SharedPref.getInstance(getApplicationContext()).setNotFirstInstall(true);

        FcmInteractor.subscribeTopicPromotionNotification(getApplicationContext());
    }


    /**
     * Shared path for each hand-off to the external app. When the crash-log preference is set, it
     * logs an analytics event named from a fixed prefix plus hamiEventName, along with the current
     * page number. It then shows the queued notification and launches the app. The analytics
     * instance is fetched again if it is null.
     */
    private void openInstagramWithNotification(String hamiEventName) {
        if (mIsFirebaseCrash) {
            if (mFirebaseAnalytics == null)
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("INFO_FCM_TOKEN", FcmInteractor.getToken(getApplicationContext()));
            bundle.putString("INFO_OPEN_FROM_FRAGMENT", "fragment " + mViewPager.getCurrentItem());
            mFirebaseAnalytics.logEvent("40430" + hamiEventName, bundle);
        }
        NotificationHelper.showNotificationWithQueue(getApplicationContext());
        ActivityUtils.openInstaApp(getApplicationContext());
    }

    /**
     * Both onTriggerSyncOldData, once permission is already granted, and the permission result for
     * request code 2 use this method. The presenter reports back through onDataSyncSuccess or
     * onDataSyncError.
     */
    private void executeSyncOldData() {
        if (idsPresenter == null)
            idsPresenter = new DataSyncPresenterImpl(this);
        AppLog.e(TAG, "executeSyncOldData");
        idsPresenter.syncOldData(getApplicationContext(), "InstaDownloader");
    }

    /**
     * Dismisses the update dialog and the loading dialog while the activity's window is going
     * away. It also tells the presenter to stop and drops the reference, so a later sync result
     * has no view to call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUpdateDialog != null && mUpdateDialog.isShowing())
            mUpdateDialog.dismiss();
        hideLoadingAds();

        if (idsPresenter != null) {
            idsPresenter.onDestroy();
            idsPresenter = null;
        }
    }


    /**
     * Always pairs the inline progress bar with the modal dialog. hideLoading undoes both.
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

    /**
     * A back press first closes an open drawer. Only when the drawer is closed does the default
     * back handling run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Builds the three pages on demand by position. The number of pages comes from the length of
     * pagers, so adding a page means adding a title here, a case in getItem, a FRAG_ constant and
     * an mFabState entry.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public String[] pagers = new String[]{"History", "Download", "Storage"};

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case FRAG_HISTORY:
                    return HistoryFragment.newInstance();
                case FRAG_DOWNLOAD:
                    return DownloadFragment.newInstance();
                case FRAG_STORAGE:
                    return StorageFragment.newInstance();
                default:
                    // Positions are limited to 0..2 by getCount, so the null branch covers only
                    // out-of-range positions.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The new-release menu item is shown or hidden by a stored flag checked against a fixed
        // number. The menu is kept in mMenu.
        if (SharedPref.getInstance(getApplicationContext()).isShownAlertUpdateApp(40430))
            menu.findItem(R.id.action_new_release).setVisible(true);
        else
            menu.findItem(R.id.action_new_release).setVisible(false);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Each handled item returns true to consume the click. Unknown ids go to the superclass.
        if (id == R.id.action_settings_clear_history) {
            clearHistory();
            return true;
        } else if (id == R.id.action_settings_use_queue) {
            openInstagramWithNotification("EVENT_MENU");
            return true;
        } else if (id == R.id.action_new_release) {
            showAlertUpdate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns early while the activity is finishing, so no dialog is attached to a window that is
     * closing. The title, message and button text are read from SharedPref. The dialog is kept in
     * mUpdateDialog so onDestroy can dismiss it.
     */
    private void showAlertUpdate() {
        if (isFinishing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(SharedPref.getInstance(this).getUpdateAlertTitle());
        builder.setMessage(SharedPref.getInstance(this).getUpdateAlertMessage());
        builder.setPositiveButton(SharedPref.getInstance(this).getUpdateAlertButton(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityUtils.openIgetterToRate(mContext);
            }
        });
        builder.setNegativeButton(R.string.action_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        mUpdateDialog = builder.create();
        mUpdateDialog.show();
    }

    /**
     * Each branch runs one drawer action. The drawer then closes whatever the choice was, and true
     * marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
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

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    private void onMenuNavigateInstaApp() {
        ActivityUtils.openInstaApp(getApplicationContext());
    }

    private void onOpenPrivacyPolicy() {
        ActivityUtils.openWebView(getApplicationContext(), "http://policy.example/app_policy");
    }

    private void onMenuNavIgetterPage() {
        // Opens the profile whose account name is stored in SharedPref.
        ActivityUtils.openInstagramProfile(
                getApplicationContext()
                , SharedPref.getInstance(getApplicationContext()).getIGetterAccount());
    }

    private void onMenuNavigateRateApp() {
        ActivityUtils.openIgetterToRate(getApplicationContext());
    }

    private void onMenuNavigateShareApp() {
        // The shared text is the store listing link built from this app's package name, followed
        // by a fixed message. It is sent through a chooser.
        ActivityUtils.shareTextWithChooser(
                MainFragmentActivity.this
                , String.format("%s%s\nCheckout this handy app for grabbing image from Instagram ^_^"
                        , "https://play.google.com/store/apps/details?id="
                        , getPackageName()
                )
        );
    }

    private void onMenuNavigateFeedback() {
        // The mail subject joins a fixed version label and a string resource. The body is a
        // separate string resource. The bug report below uses the same format with other
        // resources.
        ActivityUtils.sendMail(this,
                String.format("[iGetter] v%s%s", "4.4.30-pro-upto-4.3.77-200619-0945-4ce6dba", getString(R.string.feedback_subject_advices))
                , getString(R.string.feedback_content_advices));
    }

    private void onMenuNavigateSendBugReport() {
        ActivityUtils.sendMail(this,
                String.format("[iGetter] v%s%s", "4.4.30-pro-upto-4.3.77-200619-0945-4ce6dba", getString(R.string.feedback_subject_bug))
                , getString(R.string.feedback_content_bug));
    }

    /**
     * The menu's clear-history action is delegated to the history fragment. When no fragment can
     * be found, a Snackbar is shown and nothing is cleared.
     */
    private void clearHistory() {
        HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(mViewPager, FRAG_HISTORY);
        if (fragHistory == null)
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        else {
            fragHistory.clearHistory();
        }
    }

    /**
     * Called by the fab on the history page. It only forwards to the history fragment.
     */
    public void triggerHistoryFab() {
        HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(mViewPager, FRAG_HISTORY);
        if (fragHistory == null)
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        else {
            fragHistory.triggerHistoryFab();
        }
    }

    /**
     * Despite the storage name, this asks the history fragment to reload. It runs when the history
     * page becomes selected.
     */
    private void triggerStorageReloadWhenNewAdded() {
        HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(mViewPager, FRAG_HISTORY);
        if (fragHistory == null)
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        else
            fragHistory.triggerStorageReloadWhenNewAdded();
    }

    /**
     * Called by the fab on the storage page. It forwards to the storage fragment.
     */
    public void triggerStorageFab() {
        StorageFragment fragStorage = (StorageFragment) getFragmentInstance(mViewPager, FRAG_STORAGE);
        if (fragStorage == null)
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        else
            fragStorage.triggerStorageFab();
    }

    /**
     * Runs when the storage page becomes selected, so newly added downloads scroll into view.
     */
    public void triggerStorageScrollTopWhenNewAdded() {
        StorageFragment fragStorage = (StorageFragment) getFragmentInstance(mViewPager, FRAG_STORAGE);
        if (fragStorage == null)
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        else
            fragStorage.triggerStorageScrollTopWhenNewAdded();
    }


    @Override
    public void onTriggerAddingHistoryToList(String postUrl, IG_4_ShortcodeMedia media) {
        HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(mViewPager, FRAG_HISTORY);
        if (fragHistory == null)
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        else {
            HistoryData hd = new HistoryData();
            hd.setPostUrl(postUrl);
            hd.setInstaMedia(media);
            fragHistory.addNewHistory(hd);
        }
    }

    @Override
    public void onTriggerAddingDownloadToList(HistoryData historyData, String filePath) {
        StorageFragment fragStorage = (StorageFragment) getFragmentInstance(mViewPager, FRAG_STORAGE);
        if (fragStorage == null)
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        else
            fragStorage.addNewDownload(historyData, filePath);
    }

    @Override
    public void onDoneFetchingUrl() {
        onHideLoading();
        if (mViewPager.getCurrentItem() != FRAG_DOWNLOAD)
            mViewPager.setCurrentItem(FRAG_DOWNLOAD);
    }

    @Override
    public void onWebViewVisibilityChanged(int visibility) {
        // The Download page's login web view: while it shows, the fab closes it (see its click).
        AnimUtils.animateFab(mFab, visibility == View.VISIBLE
                ? AnimUtils.FAB_CLOSE_WEBVIEW : AnimUtils.FAB_PAGE_DOWNLOAD_OFFICIAL_ICON);
    }

    @Override
    public boolean triggerCheckForPromotionPost() {
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            String promotionPostUrl = bd.getString("notification_post_url");
            if (!TextUtils.isEmpty(promotionPostUrl)) {
                DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(mViewPager, FRAG_DOWNLOAD);
                if (fragDownload == null) {
                    AppLog.e(TAG, "Not able to load DownloadFragment");
                } else {
                    if (!Utils.isNetworkAvailable(getApplicationContext())) {
                        Snackbar.make(mViewPager, getString(R.string.internet_fail), Snackbar.LENGTH_SHORT).show();
                        return false;
                    } else {
                        fragDownload.triggerAutoFetchPromotionPost(promotionPostUrl);
                        return true;
                    }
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
    public void onTriggerActionFromDownload(int action, String value) {
        switch (action) {
            case ACTION_BACK_POST:
                openInstagramWithNotification("ACTION_BACKPOST");
                ActivityUtils.openInstagramUrl(getApplicationContext(), value);
                break;

            case ACTION_OPEN_PROFILE:
                openInstagramWithNotification("ACTION_PROFILE");
                ActivityUtils.openInstagramProfile(getApplicationContext(), value);
                break;

            default:
                AppLog.i(TAG, "unsupported action: " + action);
                break;
        }
    }

    @Override
    public void onIncreaseClickCounter(int action, boolean isSuccess) {
    }

    @Override
    public void onTriggerActionFromHistory(int action, HistoryData historyData) {
        switch (action) {
            case ACTION_FETCH_HISTORY:
                DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(mViewPager, FRAG_DOWNLOAD);
                if (fragDownload == null)
                    Snackbar.make(mViewPager, "Not able to load history", Snackbar.LENGTH_SHORT).show();
                else {
                    AppLog.d("debugtest", historyData.getSavedDate() + " date");
                    AppLog.d("debugtest", Utils.get1HourCacheTimeInSeconds() + " now + 1 hour");
                    long saveTime = historyData.getSavedDate();
                    if (saveTime > 0 && saveTime > Utils.get1HourCacheTimeInSeconds()) {
                        AppLog.i("debugtest", "NO load needed");
                        fragDownload.onTriggerRefetchFromHistory(historyData);
                    } else {
                        AppLog.i("debugtest", "new load needed");
                        fragDownload.executeToCheckUrl(historyData.getPostUrl(), false);
                    }
                    onIncreaseClickCounter(TYPE_FETCH_URL, true);
                }
                break;
            case ACTION_BACK_POST:
                openInstagramWithNotification("ACTION_BACKPOST");
                ActivityUtils.openInstagramUrl(getApplicationContext(), historyData.getPostUrl());
                break;

            case ACTION_OPEN_PROFILE:
                openInstagramWithNotification("ACTION_PROFILE");
                // Reads the username through the media and owner objects without a null check.
                // This differs from the storage handler, which catches the exception.
                ActivityUtils.openInstagramProfile(getApplicationContext(), historyData.getInstaMedia().getOwner().getUsername());
                break;

            default:
                AppLog.i(TAG, "unsupported action: " + action);
                break;
        }
    }


    @Override
    public HistoryData checkToGetUrlFromHistory(String url) {
        HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(mViewPager, FRAG_HISTORY);
        if (fragHistory == null)
            return null;
        return fragHistory.onTriggerFindUrlInHistoryList(url);
    }

    @Override
    public void onTriggerActionFromStorage(int action, HistoryData historyData) {
        switch (action) {
            case ACTION_BACK_POST:
                // A post URL that is null or empty is replaced by the stored promotion post, so
                // the back-post action always has a URL to open.
                String usedPostUrl = historyData.getPostUrl();
                if (usedPostUrl == null || "".equals(usedPostUrl)) {
                    usedPostUrl = SharedPref.getInstance(getApplicationContext()).getPromotionPost();
                }
                openInstagramWithNotification("ACTION_BACKPOST");
                ActivityUtils.openInstagramUrl(getApplicationContext(), usedPostUrl);
                break;

            case ACTION_OPEN_PROFILE:
                try {
                    // The notification and app launch run before the owner chain is read. They
                    // still happen even when that chain throws, and the NullPointerException is
                    // then sent to Crashlytics instead of crashing the activity.
                    openInstagramWithNotification("ACTION_PROFILE");
                    ActivityUtils.openInstagramProfile(getApplicationContext(), historyData.getInstaMedia().getOwner().getUsername());
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    CrashlyticsHelper.report(TAG
                            , "onTriggerActionFromStorage|" + "ACTION_OPEN_PROFILE"
                            , ex.toString());
                }
                break;

            default:
                AppLog.i(TAG, "unsupported action: " + action);
                break;
        }
    }

    @Override
    public void onTriggerSyncOldData() {
        // Request code 2 ties this request to the matching case in onRequestPermissionsResult. If
        // the permission is already granted, the sync runs at once. Otherwise it waits for the
        // user's answer.
        if (PermissionsUtils.checkAndRequest(this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE
                , 2
                , getString(R.string.permission_why_dialog_message)
                , null
        )) {
            executeSyncOldData();
        }
    }

    @Override
    public void onDataSyncError(String message) {
        AppLog.e(TAG, message);
    }

    @Override
    public void onDataSyncSuccess() {
        AppLog.e(TAG, "Done old data sync");
        SharedPref.getInstance(getApplicationContext()).setAlreadySyncOldData(true);
        StorageFragment fragStorage = (StorageFragment) getFragmentInstance(mViewPager, FRAG_STORAGE);
        if (fragStorage == null)
            Snackbar.make(mViewPager, "Not able to recall fragHistory", Snackbar.LENGTH_SHORT).show();
        else
            fragStorage.refreshList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.i(TAG, "requestCode " + requestCode);
        // The action runs only when at least one result came back and the first one is granted. A
        // denial or an empty result, as when the request is interrupted, leaves the action unrun.
        // Code 1 resumes the download fragment's pending save. Code 2 starts the old-data sync.
        switch (requestCode) {
            // storage permission requested for saving the latest download
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(mViewPager, FRAG_DOWNLOAD);
                    if (fragDownload != null) {
                        fragDownload.executeToSaveAfterPermissionGrant();
                    }
                }
                break;
            // storage permission requested for syncing old data
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    executeSyncOldData();
                break;
        }
    }

    private void showLoadingAds() {
        // Each call dismisses a dialog still showing, then builds a new one in the field.
        hideLoadingAds();
        mLoadingAd = new ProgressDialog(this);
        mLoadingAd.setTitle(null);
        mLoadingAd.setMessage("Loading ...");
        mLoadingAd.setIndeterminate(false);
        // The dialog can't be cancelled, so it stays until hideLoading dismisses it.
        mLoadingAd.setCancelable(false);
        mLoadingAd.show();
    }


    private void hideLoadingAds() {
        // The field is cleared only when the dialog was showing. A dialog that was already
        // dismissed stays referenced until showLoadingAds replaces it.
        if (mLoadingAd != null && mLoadingAd.isShowing()) {
            mLoadingAd.dismiss();
            mLoadingAd = null;
        }
    }


    /**
     * Asks the FragmentStatePagerAdapter for the page at a position. The adapter returns the
     * fragment it already holds for that position, or builds one through getItem if it has none.
     * Callers cast the result to the page type that matches the FRAG_ constant they pass.
     * Positions outside 0..2 return null.
     */
    private Fragment getFragmentInstance(ViewPager pager, int position) {
        FragmentStatePagerAdapter adapterViewPager = (FragmentStatePagerAdapter) pager.getAdapter();
        switch (position) {
            case FRAG_HISTORY:
                return (HistoryFragment) adapterViewPager.instantiateItem(mViewPager, FRAG_HISTORY);
            case FRAG_DOWNLOAD:
                return (DownloadFragment) adapterViewPager.instantiateItem(mViewPager, FRAG_DOWNLOAD);
            case FRAG_STORAGE:
                return (StorageFragment) adapterViewPager.instantiateItem(mViewPager, FRAG_STORAGE);
            default:
                return null;
        }
    }

    /**
     * Runs on tab reselect and sends the scroll-to-top request to whichever of the three fragments
     * sits at that position. Other positions are ignored.
     */
    private void smoothScrollListToTop(int position) {
        if (position == FRAG_HISTORY) {
            HistoryFragment fragHistory = (HistoryFragment) getFragmentInstance(mViewPager, position);
            if (fragHistory == null) {
                AppLog.e(TAG, "Not able to load DownloadFragment");
                return;
            }
            fragHistory.triggerScrollTop();
        } else if (FRAG_DOWNLOAD == position) {
            DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(mViewPager, position);
            if (fragDownload == null) {
                AppLog.e(TAG, "Not able to load DownloadFragment");
                return;
            }
            fragDownload.triggerScrollTop();
        } else if (FRAG_STORAGE == position) {
            StorageFragment fragStorage = (StorageFragment) getFragmentInstance(mViewPager, position);
            if (fragStorage == null) {
                AppLog.e(TAG, "Not able to load DownloadFragment");
                return;
            }
            fragStorage.triggerScrollTop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.i(TAG, "onActivityResult: " + requestCode + "/" + resultCode);
        // Only the three request codes defined by DownloadFragment are handled, by passing the
        // result to that fragment. Other codes are logged and dropped here.
        switch (requestCode) {
            // results of screens opened from the download page are forwarded to it
            case DownloadFragment.REQUEST_CODE_CHOOSE_IMAGE_FILE_PATH:
            case DownloadFragment.REQUEST_CODE_CHOOSE_VIDEO_FILE_PATH:
            case DownloadFragment.REQUEST_CODE_CHOOSE_PROFILE_FILE_PATH:
                DownloadFragment fragDownload = (DownloadFragment) getFragmentInstance(mViewPager, FRAG_DOWNLOAD);
                if (fragDownload != null)
                    fragDownload.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
