/*
 * Builds the settings screen from three groups of rows. The first holds toggles for the video
 * action and auto-bookmark. The second holds general options: bookmark, quick notification, a
 * storage scan, and the default image and video folders. The third holds links for rating,
 * feedback and more apps. Every row tap and checkbox change is routed by its id to
 * onMenuItemSelected, which flips a stored DatabaseHelper value and mirrors it on the row, or else
 * opens a file manager, a store page or the feedback sender. Folder and scan choices come back
 * through onActivityResult, keyed by request codes 9997, 9998 and 9999, and each action is logged
 * as an analytics event.
 */
package hami.instavideodownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.instadownloader.instagetter.R;
import com.widget.filemanager.FileManagerActivity;
import com.widget.settingpage.CheckBoxMenuItem;
import com.widget.settingpage.LabelMenuItem;
import com.widget.settingpage.MenuGroupLayout;
import com.widget.settingpage.MenuItem;
import com.widget.settingpage.MenuOption;

import hami.util.AppConstants;
import hami.util.AppLog;
import hami.util.NotificationHelper;
import hami.instavideodownloader.callback.TaskCallback;
import hami.instavideodownloader.data.DatabaseHelper;
import hami.instavideodownloader.task.StorageScanTask;
import lab.yahami.igetter.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

	protected static final String TAG = SettingsActivity.class.getSimpleName() + AppConstants.TAG_SUFFIXES[0];

	private Resources resources;
	private DatabaseHelper settings;
	/**
	 * Holds the rows of the first two groups in insertion order. onMenuItemSelected and
	 * onActivityResult index this list by item id, so ids 0 to 6 must equal their position here;
	 * the information rows are not stored.
	 */
	private List<MenuItem> menuItems;
	private Context context = this;
	/**
	 * Current default save folders. They are shown as row descriptions and used as the file
	 * manager's start path, and both fall back to the app folder when nothing is stored.
	 */
	private String imageFolder, videoFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		com.widget.actionbar.CustomActionBar actionSettings = (com.widget.actionbar.CustomActionBar) findViewById(R.id.headerSettings);

		resources = getResources();
		settings = DatabaseHelper.getInstance(this);

		actionSettings.setTitle(resources.getString(R.string.action_settings));

		actionSettings.setDisplayHomeBackEnabled(true);
		actionSettings.setMenuAction(new com.widget.actionbar.CustomActionBar.ActionItem() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

			@Override
			public int getIconResId() {
				return R.drawable.ic_frag_home;
			}
		});
		TextView version = (TextView) findViewById(R.id.textSettingsVersion);
		version.setText(resources.getString(R.string.app_name) +  " v"
				+ Utils.getAppVersionName(context));

		// Each option's value is one of these labels. A row shows as checked when its value is
		// anything other than TXT_OFF, and an empty value makes a label row with no checkbox.
		String TXT_ON = resources.getString(R.string.setting_on);
		String TXT_OFF = resources.getString(R.string.setting_off);

		// Setting
		MenuOption[] actionOptions = {
				new MenuOption(0, resources.getString(
						R.string.setting_action_video),
						"", (settings.isVideoActionEnabled()) ? TXT_ON : TXT_OFF, true),
				new MenuOption(
						1,
						resources
								.getString(R.string.setting_action_bookmark),
						"", (settings.isAutoBookmarkEnabled()) ? TXT_ON : TXT_OFF, false), };

		MenuGroupLayout menuGroup1 = (MenuGroupLayout) findViewById(R.id.settingGroup1);
		menuGroup1.settHeaderText(resources.getString(R.string.setting_action));

		menuItems = new ArrayList<MenuItem>();

		// Adds ids 0 and 1 first, so they occupy indices 0 and 1 of menuItems.
		for (MenuOption option : actionOptions) {
			menuItems.add(menuGroup1.addCheckBoxItem(option.getId(),
					option.getTitle(), option.getDescription(), !option.getValue().equals(TXT_OFF),
					option.hasDivider(), menuItemListener));
		}

		// Row taps here, and checkbox changes through menuItemListener, both end in
		// onMenuItemSelected with the row id.
		menuGroup1.setOnMenuItemClick(new com.widget.settingpage.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemID) {
				AppLog.debug(TAG, "itemID: " + itemID);
				onMenuItemSelected(itemID);

			}
		});

		// settings page 2
		String defaultPath = new File(
				android.os.Environment.getExternalStorageDirectory(), "/"
						+ AppConstants.APP_FOLDERS[0]).toString();
		// An empty stored folder is replaced by the app folder on external storage, and the row
		// description then shows that default path.
		imageFolder = DatabaseHelper.getInstance(context).getImageFolder();
		imageFolder = (imageFolder.isEmpty()) ? defaultPath : imageFolder;

		videoFolder = DatabaseHelper.getInstance(context).getVideoFolder();
		videoFolder = (!videoFolder.isEmpty()) ? videoFolder : defaultPath;

		MenuOption[] generalOptions = {
				new MenuOption(2, resources.getString(
						R.string.setting_hide_bookmark),
						"", (settings.isBookmarkEnabled()) ? TXT_ON : TXT_OFF, true),
				new MenuOption(3,
						resources.getString(R.string.setting_action_notification),
						"", (settings.isQuickNotificationEnabled()) ? TXT_ON : TXT_OFF, true),
				new MenuOption(
						4,
						resources
								.getString(R.string.setting_action_update_storage),
						resources
								.getString(R.string.setting_action_hint_storage),
						"", true),
				new MenuOption(5,
						resources.getString(R.string.setting_default_folder_image),
						(imageFolder.equals("")) ? "..."
								: String.format("(%s)", imageFolder),
						"", true),
				new MenuOption(6,
						resources.getString(R.string.setting_default_folder_video),
						(videoFolder.equals("")) ? "..."
								: String.format("(%s)", videoFolder),
						"", false)
		};

		MenuGroupLayout menuGroup3 = (MenuGroupLayout) findViewById(R.id.settingGroup3);
		menuGroup3.settHeaderText(resources.getString(R.string.setting_general));
		// Ids 2 and 3 carry ON/OFF values and become checkbox rows at indices 2 and 3. Ids 4, 5
		// and 6 have empty values and become label rows at indices 4 to 6, which onActivityResult
		// later casts to LabelMenuItem.
		for (int i = 0; i < generalOptions.length; i++) {
			MenuOption option = generalOptions[i];
			if (option.getValue().equals("")) {
				menuItems.add(menuGroup3.addLabelItem(option.getId(),
						option.getTitle(), option.getDescription(), "", option.hasDivider()));
			} else {
				menuItems.add(menuGroup3.addCheckBoxItem(option.getId(),
						option.getTitle(), option.getDescription(),
						!option.getValue().equals(TXT_OFF), option.hasDivider(),
						menuItemListener));
			}

		}
		menuGroup3.setOnMenuItemClick(new com.widget.settingpage.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemID) {
				AppLog.debug(TAG, "itemID: " + itemID);
				onMenuItemSelected(itemID);

			}
		});

		// settings page 3
		MenuOption[] informationOptions = {
				new MenuOption(14, "Rate app", R.drawable.ic_star),
				new MenuOption(13, "Feedback", R.drawable.ic_feedback),   
				new MenuOption(12, "More apps", R.drawable.ic_infor)  };

		MenuGroupLayout menuGroup2 = (MenuGroupLayout) findViewById(R.id.settingGroup2);
		menuGroup2
				.settHeaderText(resources.getString(R.string.setting_information));
		// Information rows use ids 12 to 14 and are not added to menuItems, so the cases for them
		// in onMenuItemSelected must not index that list.
		for (MenuOption option : informationOptions) {
			menuGroup2.addIconItem(option.getId(), option.getTitle(),
					option.getIcon(), option.hasDivider());
		}
		menuGroup2.setOnMenuItemClick(new com.widget.settingpage.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemID) {
				AppLog.debug(TAG, "itemID: " + itemID);
				onMenuItemSelected(itemID);

			}
		});

		// Logs one event each time the screen is created.
		trackEvent(TAG + "PRO");

	}

	/**
	 * Dispatches by row id. For toggles 0 to 3, the value the DatabaseHelper toggle method returns
	 * is written to the checkbox at menuItems index itemID, and the follow-up event reads the
	 * stored flag to log ON or OFF.
	 */
	private void onMenuItemSelected(int itemID) {
		switch (itemID) {
		case 0:
			// video
			if (settings == null) {
				settings = DatabaseHelper.getInstance(this);
			}
			((CheckBoxMenuItem) menuItems.get(itemID)).setCheckBox(settings.toggleVideoAction());
			break;

		case 1:
			if (settings == null) {
				settings = DatabaseHelper.getInstance(this);
			}
			((CheckBoxMenuItem) menuItems.get(itemID)).setCheckBox(settings.toggleAutoBookmark());

			trackEvent((settings.isAutoBookmarkEnabled()) ? "SETTING_ADD_BOOKMARK ON"
					: "SETTING_ADD_BOOKMARK OFF");
			break;
		case 2:
			if (settings == null) {
				settings = DatabaseHelper.getInstance(this);
			}
			((CheckBoxMenuItem) menuItems.get(itemID)).setCheckBox(settings.toggleBookmarkEnabled());

			trackEvent((settings.isBookmarkEnabled()) ? "SETTING_HIDE_BOOKMARK ON"
					: "SETTING_HIDE_BOOKMARK OFF");
			// MainActivity reads the bookmark setting only when it builds its pager in onCreate,
			// so the page list changes only after a relaunch.
			Toast.makeText(
					context,
					"Re-launch app for applying Bookmark setting",
					Toast.LENGTH_SHORT).show();
			break;
		case 3:
			if (settings == null) {
				settings = DatabaseHelper.getInstance(this);
			}
			((CheckBoxMenuItem) menuItems.get(itemID)).setCheckBox(settings.toggleQuickNotification());

			trackEvent((settings.isQuickNotificationEnabled()) ? "SETTING_QUICK_NOTIFICATION ON"
					: "SETTING_QUICK_NOTIFICATION OFF");
			break;
		case 4:
			
			trackEvent("SETTING_SCAN_DOWNLOADED_FILES");
			// The folder the user picks for scanning comes back under request code 9999.
			openFileManager();

			break;
		case 5:
			trackEvent("SETTING_NEW_DAFAULT_VIDEO_FOLDER");
			// Starts the picker at the current image folder; request code 9998 routes the result
			// to the image branch of onActivityResult.
			openFolderPicker(imageFolder, 9998);
			break;
		case 6:
			trackEvent("SETTING_NEW_DAFAULT_VIDEO_FOLDER");
			// Request code 9997 routes the chosen path to the video branch of onActivityResult.
			openFolderPicker(videoFolder, 9997);
			break;

		case 12:
			trackEvent("SETTING_MORE_APPS");
			openMoreApps();
			break;
		case 13:
			trackEvent("SETTING_FEEDBACK");
			// The subject reads "[<app_name>] <versionName> Feedback", with " Amazon" inserted
			// before Feedback on the Amazon build.
			String prefix = "";
			if (AppConstants.STORE == AppConstants.Store.AMAZON_APPSTORE) {
				prefix = " Amazon";
			}
			NotificationHelper.sendFeedback(context,
					"Feedback", "[" + resources.getString(R.string.app_name) + "] "+ Utils.getAppVersionName(context)
							+ prefix + " Feedback");
			break;
		case 14:
			trackEvent("SETTING_RATE_APP");
			rateApp();
			break;

		default:
			break;
		}

	}

	/**
	 * Sends one event hit with this activity's TAG as category and eventName as action. The cast
	 * needs AnalyticsForApp to be the manifest's application class.
	 */
	private void trackEvent(String eventName) {
		AnalyticsForApp application = (AnalyticsForApp) getApplication();
		Tracker t = application.getTracker(AnalyticsForApp.TrackerType.APP_TRACKER);
		t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
				.setCategory(TAG).setAction(eventName)
				.build());
	}

	/**
	 * The Amazon build opens the first configured more-apps URL; other builds ask
	 * NotificationHelper and show a toast if that call throws.
	 */
	private void openMoreApps() {
		if (AppConstants.STORE == AppConstants.Store.AMAZON_APPSTORE) {
			NotificationHelper.openUrl(this, AppConstants.MORE_APPS_URLS[0]);
		} else {
			try {
				NotificationHelper.openMoreApps(context);
			} catch (Exception e) {
				Toast.makeText(context, "Unavailable GooglePlay", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Assigned when the object is constructed, before onCreate runs, so it is already set when
	 * passed to addCheckBoxItem. The reported checkbox state is ignored; the id alone drives the
	 * toggle.
	 */
	MenuGroupLayout.OnMenuItemListener menuItemListener = new MenuGroupLayout.OnMenuItemListener() {
		@Override
		public void onItemChanged(int itemID, boolean ckBox) {
			onMenuItemSelected(itemID);

		}
	};

	/**
	 * Opens the rating page for this package on the build's store. A toast follows either way,
	 * with a thank-you text when the call throws.
	 */
	protected void rateApp() {
		if (AppConstants.STORE == AppConstants.Store.AMAZON_APPSTORE) {
			// Amazon
			try {
				NotificationHelper.rateOnAmazon(context,
						context.getPackageName());
				Toast.makeText(context, "Your rating definitely helps us!", Toast.LENGTH_SHORT).show();

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "Thanks for using!", Toast.LENGTH_SHORT).show();
			}
		} else {
			// GooglePlay
			try {
				NotificationHelper.rateOnGooglePlay(context,
						context.getPackageName());
				Toast.makeText(context, "Your rating definitely helps us!", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "Thanks for using!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Opens the file manager at the app folder, not at the configured save folders; the chosen
	 * path comes back as save_path under request code 9999.
	 */
	private void openFileManager() {
		String path = new File(
				android.os.Environment.getExternalStorageDirectory(), "/"
						+ AppConstants.APP_FOLDERS[0]).toString();
		Intent intent = new Intent(SettingsActivity.this,
				FileManagerActivity.class);
		intent.putExtra("input_path", path);
		startActivityForResult(intent,
				9999);

	}

	/**
	 * Each branch acts only on RESULT_OK and reads the chosen folder from the save_path extra, so
	 * a cancelled picker changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		boolean isOk = false;
		String newPath = "";
		if (resultCode == Activity.RESULT_OK) {
			isOk = true;
		}

		if (requestCode == 9999) {
			if (isOk) {

				if (data != null) {
					newPath = data.getExtras().getString("save_path");
					String historyFilePath = DatabaseHelper.getInstance(this).getHistoryFilePath();
					AppLog.info(TAG, "historyFilePath: " + historyFilePath);
					AppLog.info(TAG, "appFolder: " + newPath);
					// Runs the scan task on newPath against the history file; only a successful
					// scan marks storage as updated, and a failure does nothing.
					new StorageScanTask(
							this, historyFilePath, newPath,
							new TaskCallback() {

								@Override
								public void onSuccess(String path) {
									DatabaseHelper.getInstance(SettingsActivity.this).setStorageUpdated(
											true);
								}

								@Override
								public void onFailure(String path) {

								}
							}).execute();
				} else {
					Toast.makeText(this, "Failed to get new path",
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (requestCode == 9998) {
			if (isOk) {

				if (data != null) {
					newPath = data.getExtras().getString("save_path");

					// An unchanged or empty path only shows a toast. Otherwise the folder is
					// stored and the label row at index 5 gets the new path in parentheses.
					if (newPath.equals(imageFolder) || newPath.equals("")) { // no change
						Toast.makeText(context,
								"Default saving folder does not change",
								Toast.LENGTH_LONG).show();
					} else {
						imageFolder = newPath;
						AppLog.debug(TAG, "new " + imageFolder);
						DatabaseHelper.getInstance(context).setImageFolder(
								imageFolder);

						if (menuItems != null) {
							((LabelMenuItem) menuItems.get(5))
									.setLabelDescription(String.format("(%s)", imageFolder));
						}
					}

				} else {
					Toast.makeText(
							context,
							"Failed to get new path, use the last path \""
									+ imageFolder + "\"",
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (requestCode == 9997) {
			if (isOk) {

				if (data != null) {
					newPath = data.getExtras().getString("save_path");

					// Same flow as the image branch, for the video folder and row index 6.
					if (newPath.equals(videoFolder) || newPath.equals("")) { // no change
						Toast.makeText(context,
								"Default saving video folder does not change",
								Toast.LENGTH_LONG).show();
					} else {
						videoFolder = newPath;
						AppLog.debug(TAG, "new " + videoFolder);
						DatabaseHelper.getInstance(context).setVideoFolder(videoFolder);

						if (menuItems != null) {
							((LabelMenuItem) menuItems.get(6))
									.setLabelDescription(String.format("(%s)", videoFolder));
						}
					}

				} else {
					Toast.makeText(
							context,
							"Failed to get new path, use the last path \""
									+ videoFolder + "\"",
							Toast.LENGTH_LONG).show();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the file manager at folder; requestCode selects which branch of onActivityResult
	 * stores the result.
	 */
	private void openFolderPicker(String folder, int requestCode) {
		Intent intent = new Intent(context, FileManagerActivity.class);
		intent.putExtra("input_path", folder);
		startActivityForResult(intent, requestCode);
	}

}
