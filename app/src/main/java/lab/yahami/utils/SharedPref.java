/*
 * Wraps one private preferences file in a per-application singleton with typed getters and setters
 * per key. Most setters write with apply, while the download lists and the URL queue use commit.
 * The URL queue is stored as one JSON array. Each queue method parses it afresh through
 * getListQueueUrl, changes that copy and writes it back whole, under the instance lock so calls on
 * the same instance do not interleave. The copied-link domain setting is kept as raw text and
 * parsed on every read, and one flag, mAskLastUrl, lives only in memory.
 */
package lab.yahami.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's settings and small stored lists, kept in one SharedPreferences file of the
 * application context. Remote config values are written here by FirebaseRemoteConfigInteractor;
 * until the first sync the getters answer with the defaults below.
 */
public class SharedPref {
    /**
     * Name of the preferences file; a different name would start from empty settings, without the
     * stored queues and flags.
     */
    private static final String PREF_NAME = "igetter_shared_pref";

    // Defaults used until remote config has synced a value.
    static final String DEFAULT_IGETTER_ACCOUNT = "instagram";
    static final String DEFAULT_IGETTER_NAME = "iGetter";
    /**
     * Goes through the same parser as the stored value, so it could hold several comma-separated
     * domains.
     */
    static final String DEFAULT_COPIED_PASTE_DOMAINS = "instagram.com";

    // Queue items: {"Url": String, "Checked": Boolean}
    private static final String QUEUE_URL = "Url";
    private static final String QUEUE_CHECKED = "Checked";

    private static final String KEY_LIST_DOWNLOAD_DONE = "list_download_done";
    private static final String KEY_LIST_DOWNLOAD_BACKGROUND = "list_download_background";
    private static final String KEY_LIST_QUEUE_URL = "list_queue_url";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_FIREBASE_CRASH_LOG = "firebase_crash_log";
    private static final String KEY_FIREBASE_REPORT_LOG = "firebase_report_log";
    private static final String KEY_NOT_FIRST_INSTALL = "not_first_install";
    private static final String KEY_UPDATE_ALERT_ENABLE = "update_alert_enable";
    private static final String KEY_UPDATE_VERSION_CODE = "update_version_code";
    private static final String KEY_UPDATE_ALERT_TITLE = "update_alert_title";
    private static final String KEY_UPDATE_ALERT_MESSAGE = "update_alert_message";
    private static final String KEY_UPDATE_ALERT_BUTTON = "update_alert_positive_button";
    private static final String KEY_IGETTER_ACCOUNT = "igetter_account_name";
    private static final String KEY_IGETTER_NAME = "igeter_show_name";
    private static final String KEY_PROMOTION_POST = "igetter_promotion_post";
    private static final String KEY_DEFAULT_DEMO_URL = "url_demo_default";
    private static final String KEY_METHOD_SCAN_GALLERY = "method_scan_gallery";
    private static final String KEY_COPIED_PASTE_DOMAINS = "key_domains_copied_paste_list";
    private static final String KEY_THRESHOLD_CLICK_ADS = "max_click_ads";
    private static final String KEY_SHOW_AD_ON_LAUNCHING = "show_ads_launching";
    private static final String KEY_FIRST_ADS_BEFORE_POST = "admob_native_over_banner_before_post";
    private static final String KEY_NATIVE_OVER_BANNER = "admob_native_over_banner";
    private static final String KEY_NATIVE_OVER_BANNER_HISTORY = "admob_native_over_banner_history";
    private static final String KEY_BLOCK_AD_MINUTE = "admob_interstitial_block_minutes";
    private static final String KEY_RATE_BANNER_ADD_NATIVE = "number_insert_banner_ads_download";
    private static final String KEY_ADS_PARTY_INTERSTITIAL = "ads_party";
    private static final String KEY_ADS_PARTY_BANNER_1 = "ads_party_banner_1";
    private static final String KEY_ADS_PARTY_BANNER_2 = "ads_party_banner_2";
    private static final String KEY_ALREADY_SYNC_OLD_DATA = "already_sync_old_data";
    private static final String KEY_ON_RESUME_STILL_IN_APP = "on_resume_but_still_in_app";
    private static final String KEY_LAST_POST_URL = "last_post_url";
    private static final String KEY_PATH_STORAGE = "path_storage";

    private static SharedPref sInstance;

    private final SharedPreferences mPrefs;
    /**
     * "Already asked to reload the last post": kept for the running process only, so the prompt
     * comes back after the app is started again.
     */
    private boolean mAskLastUrl;

    /**
     * Compared by identity in getInstance to tell whether the cached instance belongs to the
     * current application.
     */
    private final Context mAppContext;

    private SharedPref(Context appContext) {
        mAppContext = appContext;
        mPrefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The one instance of the application (a new application, as in each test, gets its own).
     */
    public static synchronized SharedPref getInstance(Context context) {
        // Holding the application context means an activity passed in is not kept alive by the
        // static instance.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            // When getApplicationContext gives null, the given context itself is kept and compared
            // below.
            appContext = context;
        }
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new SharedPref(appContext);
        }
        return sInstance;
    }

    /**
     * def is returned only when the key is absent; a stored empty string comes back as is.
     */
    private String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a get
     * right after already sees the new value.
     */
    private void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    // ---- download lists (JSON strings written by the data interactors) ----

    public String getListDownloadDone() {
        return getString(KEY_LIST_DOWNLOAD_DONE, "");
    }

    public void setListDownloadDone(String json) {
        // commit: the downloader's threads read the list back right after writing it
        mPrefs.edit().putString(KEY_LIST_DOWNLOAD_DONE, json).commit();
    }

    public String getListDownloadBackground() {
        return getString(KEY_LIST_DOWNLOAD_BACKGROUND, "");
    }

    public void setListDownloadBackground(String json) {
        mPrefs.edit().putString(KEY_LIST_DOWNLOAD_BACKGROUND, json).commit();
    }

    // ---- URL queue ----

    /**
     * The queued URLs in the order they were added, each {"Url": String, "Checked": Boolean}.
     * Empty when nothing is queued.
     */
    public synchronized List<HashMap<String, Object>> getListQueueUrl() {
        // Returns a new list on each call; changes to it persist only through saveListQueueUrl.
        List<HashMap<String, Object>> list = null;
        String json = getString(KEY_LIST_QUEUE_URL, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                list = new Gson().fromJson(json,
                        new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType());
            } catch (JsonParseException e) {
                // Unparseable JSON reads as an empty queue; the stored text stays until the next
                // save replaces it.
                list = null;
            }
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        for (HashMap<String, Object> item : list) {
            // Items without a Boolean "Checked" read as unchecked: [{"Url":"a"}] returns a with
            // Checked false. This is written back only when a later method saves the list.
            if (!(item.get(QUEUE_CHECKED) instanceof Boolean)) {
                item.put(QUEUE_CHECKED, Boolean.FALSE);
            }
        }
        return list;
    }

    private void saveListQueueUrl(List<HashMap<String, Object>> list) {
        // commit writes to disk before returning, and the whole list replaces the stored JSON.
        mPrefs.edit().putString(KEY_LIST_QUEUE_URL, new Gson().toJson(list)).commit();
    }

    /**
     * Queues the URL unchecked (a URL already in the queue is not added twice) and returns the
     * URLs now in the queue.
     */
    public synchronized List<String> addUrlToList(String url) {
        // Example: with queue [a, b], url b returns [a, b] and saves nothing; url c appends c
        // unchecked, saves, and returns [a, b, c].
        List<HashMap<String, Object>> list = getListQueueUrl();
        boolean found = false;
        List<String> urls = new ArrayList<>();
        for (HashMap<String, Object> item : list) {
            // An item stored without "Url" adds a null entry to the returned list.
            String itemUrl = (String) item.get(QUEUE_URL);
            if (url.equals(itemUrl)) {
                found = true;
            }
            urls.add(itemUrl);
        }
        // Only a new URL causes a write; the returned list keeps queue order with the new URL
        // last.
        if (!found) {
            HashMap<String, Object> item = new HashMap<>();
            item.put(QUEUE_URL, url);
            item.put(QUEUE_CHECKED, Boolean.FALSE);
            list.add(item);
            urls.add(url);
            saveListQueueUrl(list);
        }
        return urls;
    }

    /**
     * Sets "Checked" of the queued item with this URL.
     */
    public synchronized void updateUrlInList(String url, boolean checked) {
        List<HashMap<String, Object>> list = getListQueueUrl();
        boolean changed = false;
        for (HashMap<String, Object> item : list) {
            // Every item with this URL is updated and a null url matches none; nothing is saved
            // when no item matched.
            if (url != null && url.equals(item.get(QUEUE_URL))) {
                item.put(QUEUE_CHECKED, checked);
                changed = true;
            }
        }
        if (changed) {
            saveListQueueUrl(list);
        }
    }

    public synchronized void clearListOfUrl() {
        // Removing the key makes the next read find "" and return an empty list.
        mPrefs.edit().remove(KEY_LIST_QUEUE_URL).commit();
    }

    /**
     * Drops the queued item with this URL.
     */
    public synchronized void removeUrlFromList(String url) {
        List<HashMap<String, Object>> list = getListQueueUrl();
        // Walking backwards keeps the indices still to visit valid after each remove, so all
        // duplicates of the URL are dropped.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (url != null && url.equals(list.get(i).get(QUEUE_URL))) {
                list.remove(i);
            }
        }
        // Saved even when nothing was removed, which also stores any Checked values defaulted
        // during the read.
        saveListQueueUrl(list);
    }

    // ---- FCM ----

    public String getFcmToken() {
        return getString(KEY_FCM_TOKEN, "");
    }

    public void setFcmToken(String token) {
        putString(KEY_FCM_TOKEN, token);
    }

    // ---- remote config ----

    public boolean getFirebaseCrashLog() {
        // false until remote config has stored a value.
        return mPrefs.getBoolean(KEY_FIREBASE_CRASH_LOG, false);
    }

    public void setFirebaseCrashLog(boolean enabled) {
        putBoolean(KEY_FIREBASE_CRASH_LOG, enabled);
    }

    public boolean getFirebaseReportLog() {
        return mPrefs.getBoolean(KEY_FIREBASE_REPORT_LOG, false);
    }

    public void setFirebaseReportLog(boolean enabled) {
        putBoolean(KEY_FIREBASE_REPORT_LOG, enabled);
    }

    /**
     * True when remote config announces a release newer than the running version code.
     */
    public boolean isShownAlertUpdateApp(int currentVersionCode) {
        // Example: alert enabled, stored code 42 and running 41 gives true; running 42 gives
        // false. With no stored code the default 0 never exceeds a positive version code.
        return mPrefs.getBoolean(KEY_UPDATE_ALERT_ENABLE, false)
                && mPrefs.getInt(KEY_UPDATE_VERSION_CODE, 0) > currentVersionCode;
    }

    public void setUpdateAlertEnable(boolean enabled) {
        putBoolean(KEY_UPDATE_ALERT_ENABLE, enabled);
    }

    public void setUpdateVersionCode(int versionCode) {
        putInt(KEY_UPDATE_VERSION_CODE, versionCode);
    }

    public String getUpdateAlertTitle() {
        return getString(KEY_UPDATE_ALERT_TITLE, "");
    }

    public void setUpdateAlertTitle(String title) {
        putString(KEY_UPDATE_ALERT_TITLE, title);
    }

    public String getUpdateAlertMessage() {
        return getString(KEY_UPDATE_ALERT_MESSAGE, "");
    }

    public void setUpdateAlertMessage(String message) {
        putString(KEY_UPDATE_ALERT_MESSAGE, message);
    }

    public String getUpdateAlertButton() {
        return getString(KEY_UPDATE_ALERT_BUTTON, "");
    }

    public void setUpdateAlertButton(String button) {
        putString(KEY_UPDATE_ALERT_BUTTON, button);
    }

    public String getIGetterAccount() {
        return getString(KEY_IGETTER_ACCOUNT, DEFAULT_IGETTER_ACCOUNT);
    }

    public void setIGetterAccount(String account) {
        putString(KEY_IGETTER_ACCOUNT, account);
    }

    public String getIGetterName() {
        return getString(KEY_IGETTER_NAME, DEFAULT_IGETTER_NAME);
    }

    public void setIGetterName(String name) {
        putString(KEY_IGETTER_NAME, name);
    }

    public String getPromotionPost() {
        return getString(KEY_PROMOTION_POST, "");
    }

    public void setPromotionPost(String postUrl) {
        putString(KEY_PROMOTION_POST, postUrl);
    }

    public String getDefaultDemoUrl() {
        return getString(KEY_DEFAULT_DEMO_URL, "");
    }

    public void setDefaultDemoUrl(String url) {
        putString(KEY_DEFAULT_DEMO_URL, url);
    }

    /**
     * 0: scan-file broadcast, otherwise SingleMediaScanner.
     */
    public int getMethodScanGallery() {
        return mPrefs.getInt(KEY_METHOD_SCAN_GALLERY, 0);
    }

    public void setMethodScanGallery(int method) {
        putInt(KEY_METHOD_SCAN_GALLERY, method);
    }

    /**
     * Domains whose copied links are fetched automatically. The stored remote value is a
     * comma-separated list or a JSON array of strings; blank entries are dropped (a "" entry
     * would match any text), and a blank value falls back to the default domains.
     */
    public List<String> getCopiedPastAllowanceDomains() {
        String raw = getString(KEY_COPIED_PASTE_DOMAINS, "");
        // Example: a stored "" or a value of only separators parses to nothing, so "instagram.com"
        // is returned.
        List<String> domains = parseDomains(raw);
        if (domains.isEmpty()) {
            domains = parseDomains(DEFAULT_COPIED_PASTE_DOMAINS);
        }
        return domains;
    }

    public void setCopiedPastAllowanceDomains(String domains) {
        putString(KEY_COPIED_PASTE_DOMAINS, domains);
    }

    private static List<String> parseDomains(String raw) {
        List<String> result = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) {
            return result;
        }
        String[] parts;
        String value = raw.trim();
        // A leading bracket is read as a JSON array of strings: ["a.com","b.com"] gives a.com and
        // b.com.
        if (value.startsWith("[")) {
            try {
                parts = new Gson().fromJson(value, String[].class);
            } catch (JsonParseException e) {
                // Text Gson cannot read as a string array has its brackets and quotes stripped and
                // is split on commas only.
                parts = value.replace("[", "").replace("]", "").replace("\"", "").split(",");
            }
        } else {
            // Plain text splits on runs of commas, semicolons and white space: "a.com,
            // b.com;c.com" gives three domains.
            parts = value.split("[,;\\s]+");
        }
        if (parts == null) {
            return result;
        }
        for (String part : parts) {
            // Null elements from a JSON array and blank pieces are skipped; kept pieces are
            // trimmed.
            if (part != null && !part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    // Ad settings from remote config (stored for the ad code of other versions).

    public void setThreadsholdClickOfAds(int clicks) {
        putInt(KEY_THRESHOLD_CLICK_ADS, clicks);
    }

    public void setShowAdOnLaunching(boolean show) {
        putBoolean(KEY_SHOW_AD_ON_LAUNCHING, show);
    }

    public void setFirstAdsBeforePost(boolean first) {
        putBoolean(KEY_FIRST_ADS_BEFORE_POST, first);
    }

    public void setNativeOverBannerAdmob(boolean nativeOverBanner) {
        putBoolean(KEY_NATIVE_OVER_BANNER, nativeOverBanner);
    }

    public void setNativeOverBannerAdmobHistory(boolean nativeOverBanner) {
        putBoolean(KEY_NATIVE_OVER_BANNER_HISTORY, nativeOverBanner);
    }

    public void setBlockAdMinute(int minutes) {
        putInt(KEY_BLOCK_AD_MINUTE, minutes);
    }

    public void setRateBannerAddNative(int rate) {
        putInt(KEY_RATE_BANNER_ADD_NATIVE, rate);
    }

    public void setAdsPartyInterstitial(String party) {
        putString(KEY_ADS_PARTY_INTERSTITIAL, party);
    }

    public void setAdsPartyBanner1(String party) {
        putString(KEY_ADS_PARTY_BANNER_1, party);
    }

    public void setAdsPartyBanner2(String party) {
        putString(KEY_ADS_PARTY_BANNER_2, party);
    }

    // ---- app state ----

    public boolean isNotFirstInstall() {
        // false until setNotFirstInstall(true) has been stored, as on a fresh install or after app
        // data is cleared.
        return mPrefs.getBoolean(KEY_NOT_FIRST_INSTALL, false);
    }

    public void setNotFirstInstall(boolean notFirstInstall) {
        putBoolean(KEY_NOT_FIRST_INSTALL, notFirstInstall);
    }

    public boolean getAlreadySyncOldData() {
        return mPrefs.getBoolean(KEY_ALREADY_SYNC_OLD_DATA, false);
    }

    public void setAlreadySyncOldData(boolean done) {
        putBoolean(KEY_ALREADY_SYNC_OLD_DATA, done);
    }

    public boolean isOnResumeButStillInApp() {
        return mPrefs.getBoolean(KEY_ON_RESUME_STILL_IN_APP, false);
    }

    public void setOnResumeButStillInapp(boolean stillInApp) {
        putBoolean(KEY_ON_RESUME_STILL_IN_APP, stillInApp);
    }

    public boolean getAskLastUrl() {
        // Not stored in preferences; a new instance from getInstance starts at false.
        return mAskLastUrl;
    }

    public void setAskLastUrl(boolean asked) {
        mAskLastUrl = asked;
    }

    public String getLastPostUrl() {
        return getString(KEY_LAST_POST_URL, "");
    }

    public void setLastPostUrl(String url) {
        putString(KEY_LAST_POST_URL, url);
    }

    public String getPathStorage() {
        // Empty string while no storage path has been saved.
        return getString(KEY_PATH_STORAGE, "");
    }

    public void setPathStorage(String path) {
        putString(KEY_PATH_STORAGE, path);
    }
}
