/*
 * Follows the queue notification's +1 action end to end. NotificationHelper posts the
 * notification, and the action's intent opens UrlQueueActivity, which starts UrlQueueService. The
 * service reads the clipboard, appends a valid link to the queue kept in SharedPref and reports
 * the new size in a toast, and QueuePresenterImpl then reads the same queue back. The second test
 * first runs the service with an empty clipboard and expects a rejection and no change. It then
 * starts the same service instance again after a link is copied.
 */
package lab.yahami.igetter.features.queueurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import lab.yahami.igetter.features.notification.NotificationHelper;
import lab.yahami.igetter.mvp.queue.QueueContract;
import lab.yahami.igetter.mvp.queue.QueuePresenterImpl;
import lab.yahami.utils.SharedPref;

/** The queue notification's "+1" action: UrlQueueActivity, UrlQueueService, the queue in SharedPref. */
@RunWith(RobolectricTestRunner.class)
public class UrlQueueServiceTest {
    private static final String URL = "https://www.instagram.com/p/QUEUED1/";

    @Before
    public void startFirebase() {
        // the app's Firebase start: the manifest's FirebaseInitProvider (Robolectric installs no providers)
        Application app = RuntimeEnvironment.getApplication();
        // Registers Firebase's init provider only while no FirebaseApp exists, so a setup that
        // runs again in the same process does not initialise it twice.
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        }
    }

    @Test
    public void plusOneQueuesTheCopiedLinkAndThePresenterShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPref pref = SharedPref.getInstance(app);
        // The queue size before the test. Later counts are compared against it rather than against
        // zero.
        int queued = pref.getListQueueUrl().size();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", URL));

        NotificationHelper.showNotificationWithQueue(app);
        // The queue notification is read under id 1100, and actions[0] is taken as its +1 action.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1100);
        // The PendingIntent is never sent. The intent Robolectric saved in it is launched by hand
        // instead.
        Intent plusOne = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(UrlQueueActivity.class, plusOne).setup();

        // The activity is expected to have started UrlQueueService, and that same intent is then
        // used to run the service.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(UrlQueueService.class.getName(), serviceIntent.getComponent().getClassName());
        // No flags, start id 1.
        Robolectric.buildService(UrlQueueService.class, serviceIntent).create().startCommand(0, 1);

        // The service answers asynchronously. Polls up to 200 times at 25 ms, about 5 s, idling
        // the main looper so the toast can be shown.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Copied URLs in queue: " + (queued + 1), ShadowToast.getTextOfLatestToast());

        final List<HashMap<String, Object>>[] shown = new List[1];
        new QueuePresenterImpl(new QueueContract.View() {
            @Override public void onQueueLoaded(List<HashMap<String, Object>> data) { shown[0] = data; }
            @Override public void onQueueNoData() { }
        }).loadQueueUrlList(pref);
        // The new link is appended, so it sits at the index equal to the old size, with its URL
        // under the Url key.
        assertEquals(URL, shown[0].get(queued).get("Url"));
    }

    @Test
    public void emptyClipboardQueuesNothingAndALaterStartOfTheSameServiceQueuesTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int queued = SharedPref.getInstance(app).getListQueueUrl().size();
        // Built without an intent, while the clipboard is still empty.
        ServiceController<UrlQueueService> service = Robolectric.buildService(UrlQueueService.class).create();
        service.startCommand(0, 1);

        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid copied content"));
        assertEquals(queued, SharedPref.getInstance(app).getListQueueUrl().size());

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", URL));
        // Start id 2 on the same controller: a second command to a service that has already
        // handled one.
        service.startCommand(0, 2);
        // getTextOfLatestToast is no longer null after the first toast, so this loop waits on the
        // toast count reaching two instead.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Copied URLs in queue: " + (queued + 1), ShadowToast.getTextOfLatestToast());
    }
}
