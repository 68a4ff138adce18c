/*
 * Hosts the app's main screen: a ViewPager of Home, Storage and, optionally, Bookmark pages. The
 * user switches pages with icons on a custom action bar, because the tab strip is hidden. onCreate
 * builds the action bar first and then the pager, and wires the strip's page listener so each page
 * change recolors the bar icons and sends an analytics screen view through the application's
 * tracker. onResume syncs the bookmark icon with the stored setting and handles extras left by a
 * download notification. An overflow menu on the bar opens Instagram, a fixed link, the tutorial
 * dialog or SettingsActivity.
 */
package hami.instavideodownloader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.google.android.gms.analytics.Tracker;
import com.instadownloader.instagetter.R;
import com.widget.actionbar.CustomActionBar;

import hami.util.ActivityLauncher;
import hami.util.AppConstants;
import hami.util.AppLog;
import hami.util.AppState;
import hami.util.NotificationHelper;
import hami.instavideodownloader.data.DatabaseHelper;
import hami.instavideodownloader.ui.DownloadFragment;
import hami.instavideodownloader.ui.GuideDialogFragment;
import hami.instavideodownloader.ui.MainPagerAdapter;
import lab.yahami.igetter.features.queueurl.UrlQueueActivity;

import popup.menu.ActionMenu;
import popup.menu.ActionMenuItem;
import popup.menu.OnActionMenuItemClickListener;

import java.util.ArrayList;

/**
 * Also acts as the DownloadFragment callback, so a fragment can send the user back to the Home
 * page through goHome.
 */
public class MainActivity extends FragmentActivity implements DownloadFragment.Callback {

	private static final String TAG = MainActivity.class.getSimpleName() + AppConstants.TAG_SUFFIXES[0];
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private Resources resources;

	private MainPagerAdapter pagerAdapter;
	private CustomActionBar actionBar;
	private ActionMenu actionMenu;

	private boolean pendingFlag = false;

	/**
	 * The field initializer captures the activity itself, so the listeners below can use context
	 * without writing MainActivity.this.
	 */
	private Context context = this;
	/**
	 * Last notification code read from the launching intent; Integer.MIN_VALUE means none, and
	 * onPause resets it to that value.
	 */
	private int notificationAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must run before the pager is set up, because the page listener and onResume use
		// actionBar, and the action indices 0 to 2 created there stand for pages 0 to 2.
		setupActionBar();

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// The strip stays in the layout only to carry the pager's page-change listener; users
		// switch pages with the action bar icons.
		tabStrip.setVisibility(View.GONE);

		viewPager = (ViewPager) findViewById(R.id.pager);
		resources = getResources();

		String[] titlesWithBookmark = { "Home", "Storage", "Bookmark" };
		String[] titlesWithoutBookmark = { "Home", "Storage" };
		// The title array fixes the page count: two pages when bookmarks are off and three when
		// they are on. It is read only here, so a later change to the setting takes effect only
		// when the activity is recreated.
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
				(!DatabaseHelper.getInstance(context).isBookmarkEnabled()) ? titlesWithoutBookmark : titlesWithBookmark);
		viewPager.setAdapter(pagerAdapter);

		// Converts 4 dp to pixels for the gap between pages; at a density of 2.0 that is 8 px,
		// truncated by the int cast.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
		// A limit of 2 keeps both neighbours of any page alive, so with at most three pages none
		// is destroyed while swiping.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(0);


		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				AppLog.verbose(TAG, "onPageSelected: " + position);
				// Recolors the bar icons and logs a screen view for the newly selected page.
				if (actionBar != null) updateTabsForPage(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				AppLog.verbose(TAG, "onPageScrolled " + position + " " + positionOffset + " " + positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Clears the flag that the overflow menu sets to true, so a new main screen starts with no
		// menu action recorded.
		AppState.setMenuActionTriggered(false);
		DatabaseHelper.getInstance(this).setRunningState(1);

		// Show tutorial for the first time runs the app
		if (DatabaseHelper.getInstance(context).getGuideShownCount() <= 0) {
			try {
				GuideDialogFragment dialogGuide = new GuideDialogFragment();
				// Show Dialog
				dialogGuide.show(getSupportFragmentManager(), GuideDialogFragment.class.getSimpleName());

				Toast.makeText(this,
						"Press Back to skip/close tutorial", Toast.LENGTH_LONG).show();

			} catch (IllegalStateException e) {
				e.printStackTrace();
				AppLog.debug(TAG, "Something wrong with tutorial");
			}
		}

	}

	@Override
	protected void onPause() {
		// Drops the notification code on pause; handleNotificationIntent reads it afresh from the
		// intent on the next resume.
		notificationAction = Integer.MIN_VALUE;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from SettingsActivity shows or hides the bookmark
		// icon at action index 2 straight away. If bookmarks are off while page 2 is showing, the
		// pager falls back to Home.
		if (DatabaseHelper.getInstance(context).isBookmarkEnabled()) {
			actionBar.setActionVisibility(2, View.VISIBLE);
		} else {
			actionBar.setActionVisibility(2, View.GONE);
			if (viewPager.getCurrentItem() == 2) viewPager.setCurrentItem(0);
		}

		if (handleNotificationIntent()) {

		}

	}

	/**
	 * Reacts to extras that a notification put on the launching intent and returns true only when
	 * it opened a URL. getIntent returns the same intent on every resume, so handled extras are
	 * removed to keep them from firing again.
	 */
	private boolean handleNotificationIntent() {
		Intent intent = getIntent();
		String url = "";
		if (intent != null) {
			// Integer.MIN_VALUE is the default when the extra is absent; that value falls into the
			// final else and is only logged.
			notificationAction = intent.getIntExtra("notification_action", Integer.MIN_VALUE);
			// Code 0 shows the Storage page (index 1) and then opens the video URL, if one is
			// present.
			if (notificationAction == 0) {
				// go to download tab
				viewPager.setCurrentItem(1);
				// once: a later resume with the same intent leaves the tab as the user left it
				intent.removeExtra("notification_action");
				try {
					url = intent.getStringExtra("notification_url");
					// If notification_url is missing, url is null, so equals throws and the catch
					// below absorbs the exception; an empty URL only switches the tab.
					if (!url.equals("")) {
						// Comparing with the last opened URL keeps the same video from opening a
						// second time, for example when the activity resumes with an intent that
						// carries that URL again.
						if (!url.equals(DatabaseHelper.getInstance(context).getLastOpenedUrl())) {
							DatabaseHelper.getInstance(context).setLastOpenedUrl(url);
							intent.removeExtra("notification_action");
							intent.removeExtra("notification_url");
							intent.removeExtra("notification_id");
							NotificationHelper.openNotificationUrl(this, url);
							return true;
						} else {
							AppLog.debug(TAG, "same video open once, not anymore");
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (notificationAction == -2) {
				// Code -2 reports a failed download with a short toast; its extras are removed so
				// the toast shows only once.
				AppLog.info("devtest " + TAG, "NOTIFICATION_FAILED");
				Toast.makeText(this, getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT)
						.show();
				intent.removeExtra("notification_action");
				intent.removeExtra("notification_id");

			} else {
				AppLog.info(TAG, "NOTIFICATION code: not handle " + notificationAction);
			}
		}
		return false;

	}

	/**
	 * Adds four actions in order. Indices 0, 1 and 2 jump to the matching pager page and are later
	 * recolored by updateTabsForPage and shown or hidden by onResume, so their order must match
	 * the pager. The fourth action opens the overflow menu.
	 */
	private void setupActionBar() {
		// Get reference to CustomActionBar
		actionBar = (CustomActionBar) findViewById(R.id.customActionBarMain);
		actionBar.setTitle(getResources().getString(R.string.app_icon_name) + "  ");

		actionBar.addAction(new CustomActionBar.ActionItem() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0, true);
			}

			@Override
			public int getIconResId() {
				return R.drawable.ic_frag_home;
			}
		});

		actionBar.addAction(new CustomActionBar.ActionItem() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1, true);
			}

			@Override
			public int getIconResId() {
				return R.drawable.ic_frag_storage_secondary;
			}
		});

		actionBar.addAction(new CustomActionBar.ActionItem() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(2, true);
			}

			@Override
			public int getIconResId() {
				return R.drawable.ic_frag_bookmark_secondary;
			}
		});
		// *** small menu

		actionBar.addAction(new CustomActionBar.ActionItem() {
			@Override
			public void onClick(View v) {
				// The menu is rebuilt on each tap; the order of items added here defines positions
				// 0 to 3, which onItemClick checks below.
				ArrayList<ActionMenuItem> menuItems = new ArrayList<ActionMenuItem>();
				menuItems.add(new ActionMenuItem(resources.getString(R.string.menu_ig), R.drawable.ic_ig));
				menuItems.add(new ActionMenuItem("@AppAccount", R.drawable.ic_instagetter));
				menuItems.add(new ActionMenuItem(resources.getString(R.string.tab_howto),
						android.R.drawable.ic_menu_info_details)); 
				menuItems.add(new ActionMenuItem(resources.getString(R.string.action_settings),
						android.R.drawable.ic_menu_manage));

				actionMenu = ActionMenu.create(context, menuItems, new OnActionMenuItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// Set for any item before dispatch, so AppState records that the user
						// acted from the menu.
						AppState.setMenuActionTriggered(true);
						if (position == 0) { // instagram
							// The Amazon build opens Instagram as a web page and toasts the URL.
							// Other builds open the Instagram app, and the queue screen follows
							// only if that call returned true.
							if (AppConstants.STORE == AppConstants.Store.AMAZON_APPSTORE) {
								NotificationHelper.openUrl(context, "https://instagram.com/instagram");
								Toast.makeText(context, "https://instagram.com/instagram", Toast.LENGTH_SHORT)
										.show();
								// When quick notification is on, UrlQueueActivity is launched next
								// and the database records that the queue was shown.
								if (DatabaseHelper.getInstance(context).isQuickNotificationEnabled()) { // open url queue activity
									ActivityLauncher.launch(MainActivity.this,
											MainActivity.this, UrlQueueActivity.class, 1);
									DatabaseHelper.getInstance(context).markUrlQueueShown();
								}
							} else {
								if (NotificationHelper.openInstagramApp(context)) {
									if (DatabaseHelper.getInstance(context).isQuickNotificationEnabled()) { // open url queue activity
										ActivityLauncher.launch(MainActivity.this,
												MainActivity.this, UrlQueueActivity.class, 1);
										DatabaseHelper.getInstance(context).markUrlQueueShown();
									}
								}
							}

						} else if (position == 1) {
							openInstagramLink();
						} else if (position == 2) {
							try {
								GuideDialogFragment dialogGuide = new GuideDialogFragment();
								// Show Dialog
								dialogGuide.show(getSupportFragmentManager(),
										GuideDialogFragment.class.getSimpleName());

								Toast.makeText(
										MainActivity.this,
										"Press Back to skip/close tutorial",
										Toast.LENGTH_LONG).show();

							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						} else if (position == 3) { // setting
							// Settings may change the bookmark option; onResume updates the
							// bookmark icon when the user comes back.
							startActivity(new Intent(context, SettingsActivity.class));
						}

					}
				});
				actionMenu.show(v);
			}

			@Override
			public int getIconResId() {
				return R.drawable.ic_actionbar_menu;
			}
		});

	}

	/**
	 * The selected page gets the primary icon and the other two get the secondary variant, then a
	 * screen view is sent under a fixed page name. Positions outside 0 to 2 change nothing.
	 */
	protected void updateTabsForPage(int position) {

		switch (position) {
			case 0:
				actionBar.setActionIcon(0, R.drawable.ic_frag_home);
				actionBar.setActionIcon(1, R.drawable.ic_frag_storage_secondary);
				actionBar.setActionIcon(2, R.drawable.ic_frag_bookmark_secondary);
				trackPage("ID_PAGE_DOWNLOAD_PRO");
				break;
			case 1:
				actionBar.setActionIcon(0, R.drawable.ic_frag_home_secondary);
				actionBar.setActionIcon(1, R.drawable.ic_frag_storage);
				actionBar.setActionIcon(2, R.drawable.ic_frag_bookmark_secondary);
				trackPage("ID_PAGE_HISTOR_PRO");
				break;
			case 2:
				actionBar.setActionIcon(0, R.drawable.ic_frag_home_secondary);
				actionBar.setActionIcon(1, R.drawable.ic_frag_storage_secondary);
				actionBar.setActionIcon(2, R.drawable.ic_frag_bookmark);
				trackPage("ID_PAGE_BOOKMARK_PRO");
				break;

			default:
				break;
		}

	}

	/**
	 * Casts the application to AnalyticsForApp, which throws ClassCastException unless the
	 * manifest names that class. It then sends one screen-view hit under pageName through the
	 * shared app tracker.
	 */
	private void trackPage(String pageName) {

		// Get tracker.
		AnalyticsForApp application = (AnalyticsForApp) getApplication();
		Tracker t = application.getTracker(AnalyticsForApp.TrackerType.APP_TRACKER);

		// Set screen name.
		t.setScreenName(pageName);

		// Send a screen view.
		t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Handles the second overflow-menu item by opening a fixed URL through NotificationHelper.
	 */
	private void openInstagramLink() {
		NotificationHelper.openUrl(context, "http://photos.example/p/sample/");
	}

	@Override
	public void goHome() {
		// The null check means a callback that arrives while the pager is unset does nothing.
		if (viewPager != null) viewPager.setCurrentItem(0, true);
	}

}
