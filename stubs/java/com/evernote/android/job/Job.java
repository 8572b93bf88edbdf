// Stand-in for the job library's Job: the work a request runs, given the app context and its extras.
package com.evernote.android.job;

import android.content.Context;

import com.evernote.android.job.util.support.PersistableBundleCompat;

public abstract class Job {

    public enum Result {
        SUCCESS, FAILURE, RESCHEDULE
    }

    public static final class Params {
        private final JobRequest request;

        Params(JobRequest request) {
            this.request = request;
        }

        public PersistableBundleCompat getExtras() {
            return request.getExtras();
        }
    }

    private Context context;

    protected final Context getContext() {
        return context;
    }

    final Result run(Context context, JobRequest request) {
        this.context = context;
        return onRunJob(new Params(request));
    }

    protected abstract Result onRunJob(Params params);
}
