// Stand-in for com.firebase.jobdispatcher.Job (firebase-jobdispatcher is not served by any
// registry): the JobService class to run, a tag and the extras handed to it.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job implements JobParameters {
    private final String mService;
    private final String mTag;
    private final Bundle mExtras;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mExtras = builder.mExtras;
    }

    String getService() {
        return mService;
    }

    String getTag() {
        return mTag;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    public static class Builder {
        private String mService;
        private String mTag;
        private Bundle mExtras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        /**
         * This stub's build() checks nothing, unlike the library's builder, which validates the
         * job and throws when the service or tag is missing.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
