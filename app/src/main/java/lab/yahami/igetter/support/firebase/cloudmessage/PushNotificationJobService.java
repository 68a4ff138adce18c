/*
 * Runs the job that FcmMessagingService schedules for each data message. It reads the notif_*
 * extras back and hands them to NotificationWithImageLoader, which builds and shows the
 * notification.
 */
package lab.yahami.igetter.support.firebase.cloudmessage;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import lab.yahami.igetter.features.notification.NotificationWithImageLoader;
import lab.yahami.igetter.utils.AppLog;

/**
 *
 * This class receive job scheduled by FcmMessagingService which received notification messages
 *
 * */
public class PushNotificationJobService extends JobService {
    private static final String TAG = PushNotificationJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters job) {
        AppLog.d(TAG, "Performing long running task in scheduled job");
        Bundle extras = job.getExtras();
        // A job scheduled without extras does nothing and ends.
        if (extras != null) {
            String title = extras.getString("notif_title");
            String body = extras.getString("notif_body");
            String post = extras.getString("notif_post");
            String image = extras.getString("notif_image");
            String sound = extras.getString("notif_sound");
            // execute() starts the loader on its own, and this method returns without waiting for
            // it.
            new NotificationWithImageLoader(getApplicationContext(), title, body, post, image, sound).execute();
        }

        // Returning false marks the job as done as soon as this returns, so the dispatcher does
        // not wait for jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning false asks the dispatcher not to reschedule a job that was stopped.
        return false;
    }
}
