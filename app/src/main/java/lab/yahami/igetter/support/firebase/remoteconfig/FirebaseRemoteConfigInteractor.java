/*
 * Pulls app settings from Firebase Remote Config and copies them into SharedPref. fetch() applies
 * settings and the bundled XML defaults, then fetches within a 12-hour cache window. On success it
 * starts FirebaseRemoteConfigAsyncTask, which activates the fetched values on a background thread
 * and then writes each key to SharedPref on the main thread. A failed fetch is only logged and
 * leaves SharedPref untouched. A failed activation still syncs the values that are currently
 * active.
 */
package lab.yahami.igetter.support.firebase.remoteconfig;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;

import lab.yahami.igetter.R;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.utils.SharedPref;

/**
 * Using Firebase to fetch data remote
 */
public class FirebaseRemoteConfigInteractor {
    private static final String TAG = FirebaseRemoteConfigInteractor.class.getSimpleName();
    /**
     * Kept for the interactor's lifetime and handed on to the async task, which holds it only
     * weakly.
     */
    private Context mContext;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    public FirebaseRemoteConfigInteractor(Context context) {
        mContext = context;
    }

    public void fetch() {
        fetchFirebaseRemoteConfig();
    }

    private void fetchFirebaseRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


        // Developer mode off: the served settings keep their default minimum fetch interval.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // These defaults are what the getters return for keys missing from the active config.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);

        // 12 × 60 × 60 = 43200 seconds. A fetch inside that window after the last successful one
        // is served from cache.
        long cacheExpiration = 12 * 60 * 60; // 12 hours in seconds.
        // A zero minimum fetch interval in the current settings drops the window to 0, so every
        // fetch goes to the server. Otherwise 43200 stands.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds() == 0) {
            cacheExpiration = 0;
        }
        // Task listeners run on the main thread by default, and Tasks.await may not be called
        // there, so activation is moved into an AsyncTask.
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    AppLog.i(TAG, "Fetch Succeeded");
                    new FirebaseRemoteConfigAsyncTask(mContext, mFirebaseRemoteConfig).execute();
                } else {
                    AppLog.e(TAG, "Fetch failed");
                }
            }
        });
    }

    /**
     * Holding the context and config weakly means a pending task does not keep them alive. Both
     * references are checked before use.
     */
    static class FirebaseRemoteConfigAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> context;
        private WeakReference<FirebaseRemoteConfig> remoteConfig;

        FirebaseRemoteConfigAsyncTask(Context ctx, FirebaseRemoteConfig firebaseRemoteConfig) {
            context = new WeakReference<>(ctx);
            remoteConfig = new WeakReference<>(firebaseRemoteConfig);
        }

        @Override
        protected Void doInBackground(Void... params) {
            FirebaseRemoteConfig config = remoteConfig.get();
            if (config != null) {
                try {
                    // Blocks this background thread until activation ends. Catching the exception
                    // lets onPostExecute still sync whatever values are active, bundled defaults
                    // included.
                    Tasks.await(config.activate());
                } catch (Exception e) {
                    AppLog.e(TAG, "Activate failed " + e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Sync is skipped if either referent has been cleared.
            if (remoteConfig.get() != null && context.get() != null) {
                syncDataWithSharePrefs(remoteConfig.get(), context.get());
            }
        }

        /**
         * Reads every key, then writes. Remote Config returns "", 0 or false for a key with
         * neither a fetched nor a default value.
         */
        private void syncDataWithSharePrefs(FirebaseRemoteConfig config, Context ctx) {
            String promotionPost = config.getString("igetter_promotion_post");
            String demoUrl = config.getString("url_demo_default");
            String iGetterAccountName = config.getString("igetter_account_name");
            String iGetterShowName = config.getString("igeter_show_name");
            // The long is narrowed to int by the cast, so large values wrap: 4294967297 becomes 1.
            // The same holds for the other getLong casts.
            int clickMaxToShowAds = (int) config.getLong("max_click_ads");
            boolean showAdsOnLaunching = config.getBoolean("show_ads_launching");
            boolean firebaseCrashLog = config.getBoolean("firebase_crash_log");
            boolean firebaseReportLog = config.getBoolean("firebase_report_log");
            boolean admobNativeBannerBeforePost = config.getBoolean("admob_native_over_banner_before_post");
            boolean admobNativeOverBanner = config.getBoolean("admob_native_over_banner");
            boolean admobNativeOverBannerHistory = config.getBoolean("admob_native_over_banner_history");
            int methodScanGallery = (int) config.getLong("method_scan_gallery");
            int blockAdMinute = (int) config.getLong("admob_interstitial_block_minutes");
            int rateAddBannerNative = (int) config.getLong("number_insert_banner_ads_download");


            boolean updateAlertEnable = config.getBoolean("update_alert_enable");
            int updateVersionCode = (int) config.getLong("update_version_code");
            String updateAlertTitle = config.getString("update_alert_title");
            String updateAlertMessage = config.getString("update_alert_message");
            String updateAlertButton = config.getString("update_alert_positive_button");

            String adsPartyInterstitial = config.getString("ads_party");
            String adsPartyBanner1 = config.getString("ads_party_banner_1");
            String adsPartyBanner2 = config.getString("ads_party_banner_2");

            String copiedPastAllowanceDomains = config.getString("key_domains_copied_paste_list");


            AppLog.e(TAG, String.format("Remote config sync account = %s, name = %s, post = %s", iGetterAccountName, iGetterShowName, promotionPost));
            AppLog.e(TAG, String.format("(cont.) config clickMaxToShowAds = %d, showAdsOnLaunching = %s, firebaseCrashLog = %s", clickMaxToShowAds, showAdsOnLaunching, firebaseCrashLog));

            SharedPref sharedPref = SharedPref.getInstance(ctx);

            // An empty account name keeps the stored one. The show name below is written even when
            // empty.
            if (!iGetterAccountName.isEmpty()) {
                sharedPref.setIGetterAccount(iGetterAccountName);
            }

            sharedPref.setIGetterName(iGetterShowName);

            if (!promotionPost.isEmpty()) {
                sharedPref.setPromotionPost(promotionPost);
            }

            if (!demoUrl.isEmpty()) {
                sharedPref.setDefaultDemoUrl(demoUrl);
            }

            // A value below 1, including the 0 from a missing key, keeps the stored threshold. For
            // example, 5 replaces it, but 0 or -3 do not.
            if (clickMaxToShowAds >= 1) {
                sharedPref.setThreadsholdClickOfAds(clickMaxToShowAds);
            }

            // From here on every value is written unconditionally, so a key missing everywhere
            // overwrites its setting with false, 0 or "".
            sharedPref.setShowAdOnLaunching(showAdsOnLaunching);
            sharedPref.setFirebaseCrashLog(firebaseCrashLog);
            sharedPref.setFirebaseReportLog(firebaseReportLog);

            sharedPref.setFirstAdsBeforePost(admobNativeBannerBeforePost);
            sharedPref.setNativeOverBannerAdmob(admobNativeOverBanner);
            sharedPref.setNativeOverBannerAdmobHistory(admobNativeOverBannerHistory);

            sharedPref.setMethodScanGallery(methodScanGallery);
            sharedPref.setBlockAdMinute(blockAdMinute);

            sharedPref.setRateBannerAddNative(rateAddBannerNative);


            sharedPref.setUpdateAlertEnable(updateAlertEnable);
            sharedPref.setUpdateVersionCode(updateVersionCode);
            sharedPref.setUpdateAlertTitle(updateAlertTitle);
            sharedPref.setUpdateAlertMessage(updateAlertMessage);
            sharedPref.setUpdateAlertButton(updateAlertButton);

            sharedPref.setAdsPartyInterstitial(adsPartyInterstitial);
            sharedPref.setAdsPartyBanner1(adsPartyBanner1);
            sharedPref.setAdsPartyBanner2(adsPartyBanner2);

            sharedPref.setCopiedPastAllowanceDomains(copiedPastAllowanceDomains);


        }
    }
}
