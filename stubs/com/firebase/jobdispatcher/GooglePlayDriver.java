// Stand-in for com.firebase.jobdispatcher.GooglePlayDriver (firebase-jobdispatcher is not served by
// any registry): runs a job at once by starting the job's JobService with the job's extras.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.extras";

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    void schedule(Job job) {
        Intent intent = new Intent(ACTION_EXECUTE);
        intent.setClassName(mContext, job.getService());
        intent.putExtra(EXTRA_EXTRAS, job.getExtras());
        mContext.startService(intent);
    }
}
