package lab.yahami.igetter;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import lab.yahami.igetter.support.firebase.remoteconfig.FirebaseConfigService;

/**
 * The part of the app's start that the device does and Robolectric does not: the content
 * providers of the (merged) manifest are created before any activity, highest initOrder first.
 * FirebaseInitProvider among them starts Firebase from the app's resource values. A new process
 * also starts with FileProvider's static cache of roots empty (each test has its own storage folder).
 */
public final class AppHost {
    private AppHost() {
    }

    public static Application startProviders() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field config = FirebaseConfigService.class.getDeclaredField("mInstance");
        config.setAccessible(true);
        config.set(null, null);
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
