/*
 * Launch screen: it starts a remote-config fetch and, on the first launch only, marks the install
 * as seen and puts a stored demo URL on the clipboard. After a short delay it hands off to
 * HomeActivity. The Handler field carries that delayed hand-off, and onDestroy clears it.
 */
package lab.yahami.igetter.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import lab.yahami.igetter.R;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.support.firebase.remoteconfig.FirebaseRemoteConfigInteractor;
import lab.yahami.utils.SharedPref;

public class SplashActivity extends AppCompatActivity {
    private final static String TAG = SplashActivity.class.getSimpleName();
    /**
     * Created while the activity is constructed on the main thread, so the callbacks it runs
     * execute on the UI thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_pro_activity);
        new FirebaseRemoteConfigInteractor(getApplicationContext()).fetch();

        // The flag is saved before the clipboard copy, so the demo URL is offered at most once,
        // even if the copy below throws.
        if (!SharedPref.getInstance(getApplicationContext()).isNotFirstInstall()) {
            SharedPref.getInstance(getApplicationContext()).setNotFirstInstall(true);
            try {
                String defaultUrl = SharedPref.getInstance(getApplicationContext()).getDefaultDemoUrl();
                // A null or empty stored URL leaves the clipboard untouched.
                if (!TextUtils.isEmpty(defaultUrl)) {
                    ClipData clip = ClipData.newPlainText("text", defaultUrl);
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (null != clipboard) {
                        clipboard.setPrimaryClip(clip);
                    }
                }
            } catch (Exception e) {
                // Any failure in the copy is only printed and reported, and the delayed hand-off
                // below is still scheduled.
                e.printStackTrace();
                CrashlyticsHelper.report(TAG, "copyClipboard", e.getMessage());
            }
        }
        // Waits 500 ms. openMainActivity finishes this activity, so Back from HomeActivity does
        // not return to the splash. onDestroy drops a wait still pending, so only a live splash
        // opens HomeActivity.
        mHandler.postDelayed(this::openMainActivity, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, including the
        // delayed openMainActivity.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // Called right after startActivity so that the fade animations apply to this transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
