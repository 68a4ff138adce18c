package lab.yahami.igetter;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;
import java.util.Comparator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The part of the app's start that the device does and Robolectric does not: the content
 * providers of the (merged) manifest are created before any activity, highest initOrder first.
 * FirebaseInitProvider among them starts Firebase from the app's resource values.
 */
public final class AppHost {
    private AppHost() {
    }

    public static Application startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo p : providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class))
                        .create(p);
            }
        }
        return app;
    }
}
