// Stand-in for com.firebase.jobdispatcher.JobParameters (firebase-jobdispatcher is not served by any
// registry): what a JobService is handed when its job runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    Bundle getExtras();
}
