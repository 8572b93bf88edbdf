// Stand-in for the job library's JobRequest: what a request was given; schedule() hands it to the JobManager.
package com.evernote.android.job;

import com.evernote.android.job.util.support.PersistableBundleCompat;

public final class JobRequest {

    /**
     * The library also offers LINEAR.
     */
    public enum BackoffPolicy {
        EXPONENTIAL
    }

    /**
     * The library has more network types, such as UNMETERED.
     */
    public enum NetworkType {
        ANY, CONNECTED
    }

    public static final class Builder {
        private final String tag;
        private long startMs = -1;
        private long endMs = -1;
        private boolean startNow;
        private boolean updateCurrent;
        private boolean requirementsEnforced;
        /**
         * Backoff defaults to 0 and a null policy here, while the library defaults to 30 seconds
         * and EXPONENTIAL.
         */
        private long backoffMs;
        private BackoffPolicy backoffPolicy;
        private NetworkType networkType = NetworkType.ANY;
        private PersistableBundleCompat extras = new PersistableBundleCompat();

        public Builder(String tag) {
            if (tag == null || tag.isEmpty()) throw new IllegalArgumentException("tag is empty");
            this.tag = tag;
        }

        public Builder setExecutionWindow(long startMs, long endMs) {
            if (startMs < 0 || endMs < startMs) {
                throw new IllegalArgumentException("bad window " + startMs + ".." + endMs);
            }
            this.startMs = startMs;
            this.endMs = endMs;
            return this;
        }

        public Builder startNow() {
            startNow = true;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setRequirementsEnforced(boolean requirementsEnforced) {
            this.requirementsEnforced = requirementsEnforced;
            return this;
        }

        public Builder setExtras(PersistableBundleCompat extras) {
            this.extras = extras == null ? new PersistableBundleCompat() : extras;
            return this;
        }

        public Builder setBackoffCriteria(long backoffMs, BackoffPolicy policy) {
            this.backoffMs = backoffMs;
            this.backoffPolicy = policy;
            return this;
        }

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        public JobRequest build() {
            if (!startNow && startMs < 0) throw new IllegalStateException("no window and not start-now");
            return new JobRequest(this);
        }
    }

    private final Builder b;
    private int jobId;

    private JobRequest(Builder builder) {
        b = builder;
    }

    public int schedule() {
        jobId = JobManager.instance().schedule(this);
        return jobId;
    }

    public int getJobId() { return jobId; }
    public String getTag() { return b.tag; }
    public long getStartMs() { return b.startMs; }
    public long getEndMs() { return b.endMs; }
    public boolean isStartNow() { return b.startNow; }
    public boolean isUpdateCurrent() { return b.updateCurrent; }
    public boolean requirementsEnforced() { return b.requirementsEnforced; }
    public long getBackoffMs() { return b.backoffMs; }
    public BackoffPolicy getBackoffPolicy() { return b.backoffPolicy; }
    public NetworkType requiredNetworkType() { return b.networkType; }
    public PersistableBundleCompat getExtras() { return b.extras; }
}
