package lab.yahami.igetter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README (not part of the test run; surefire excludes it unless asked
 * with -Dtest=StartApp). Robolectric is the host: the launcher's activity (SplashActivity) starts,
 * its 500 ms pass, the activity it starts (HomeActivity) comes up. Writes a PNG of each screen
 * into the build folder (app/target/start-splash.png, app/target/start-screen.png) and prints the
 * texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = AppHost.startProviders();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> first =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(first, launch).setup().get();
        show(splash, "start-splash.png");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(first.getSimpleName() + " started no activity within 500 ms");
        }
        Class<? extends Activity> second =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(second, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        show(home, "start-screen.png");
    }

    private static void show(Activity activity, String pngName) throws Exception {
        View decor = activity.getWindow().getDecorView();
        File out = new File(buildDir(), pngName);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("==== " + activity.getClass().getSimpleName() + " ("
                + decor.getWidth() + "x" + decor.getHeight() + " px) -> " + out.getPath());
        printTexts(decor);
    }

    /** Texts of the visible TextViews (hints of empty fields in brackets), in view-tree order. */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (!TextUtils.isEmpty(tv.getText())) {
                System.out.println("  " + tv.getText());
            } else if (!TextUtils.isEmpty(tv.getHint())) {
                System.out.println("  [" + tv.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** The build folder (app/target): the parent of the test-classes folder. */
    private static File buildDir() throws Exception {
        String self = StartApp.class.getName().replace('.', '/') + ".class";
        File classFile = new File(ClassLoader.getSystemClassLoader().getResource(self).toURI());
        File dir = classFile;
        for (int i = 0; i < self.split("/").length + 1; i++) {
            dir = dir.getParentFile();
        }
        return dir;
    }
}
