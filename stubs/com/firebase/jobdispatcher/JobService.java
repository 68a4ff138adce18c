// Stand-in for com.firebase.jobdispatcher.JobService (firebase-jobdispatcher is not served by any
// registry): a Service that runs each job GooglePlayDriver starts it with, by calling onStartJob on
// the main thread. A job that returns false is done and the service stops itself for it.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction())) {
            final Bundle extras = intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS);
            boolean moreWork = onStartJob(new JobParameters() {
                @Override
                public Bundle getExtras() {
                    return extras;
                }
            });
            if (!moreWork) {
                stopSelf(startId);
            }
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
