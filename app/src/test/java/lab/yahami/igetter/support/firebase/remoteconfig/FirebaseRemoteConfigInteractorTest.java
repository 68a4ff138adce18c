package lab.yahami.igetter.support.firebase.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lab.yahami.utils.SharedPref;

/** Remote config: defaults from res/xml, synced into SharedPref when a fetch completes. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteConfigInteractorTest {

    @Test
    public void completedFetchSyncsConfigValuesIntoSharedPref() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's Firebase start: the manifest's FirebaseInitProvider (Robolectric installs no providers)
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        }
        new FirebaseRemoteConfigInteractor(app).fetch();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        for (int i = 0; i < 200 && config.getString("update_alert_title").isEmpty(); i++) Thread.sleep(25);

        // no server answers here: run what the fetch's completion runs
        new FirebaseRemoteConfigInteractor.FirebaseRemoteConfigAsyncTask(app, config).execute();
        SharedPref pref = SharedPref.getInstance(app);
        for (int i = 0; i < 200 && pref.getUpdateAlertTitle().isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // SharedPref's own defaults for these are ""
        assertEquals("New release", pref.getUpdateAlertTitle());
        assertEquals("A new version of the app is available.", pref.getUpdateAlertMessage());
        assertEquals("Update", pref.getUpdateAlertButton());
    }
}
