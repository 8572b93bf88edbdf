// Stand-in for the job library's JobManager: keeps scheduled requests and runs one as Android's scheduler would.
package com.evernote.android.job;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JobManager {

    private static JobManager instance;

    private final Context context;
    private final List<JobCreator> creators = new ArrayList<>();
    private final Map<Integer, JobRequest> requests = new LinkedHashMap<>();
    private int lastId;

    private JobManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Called once at application start; a new call starts afresh. */
    public static synchronized JobManager create(Context context) {
        instance = new JobManager(context);
        return instance;
    }

    public static synchronized JobManager instance() {
        if (instance == null) throw new IllegalStateException("JobManager.create was not called");
        return instance;
    }

    public synchronized void addJobCreator(JobCreator creator) {
        creators.add(creator);
    }

    synchronized int schedule(JobRequest request) {
        requests.put(++lastId, request);
        return lastId;
    }

    public synchronized JobRequest getJobRequest(int jobId) {
        return requests.get(jobId);
    }

    public synchronized List<JobRequest> getAllJobRequestsForTag(String tag) {
        List<JobRequest> found = new ArrayList<>();
        for (JobRequest request : requests.values()) {
            if (request.getTag().equals(tag)) found.add(request);
        }
        return found;
    }

    /**
     * Runs the kept request with this id, as when Android's scheduler fires it: the first creator
     * that makes a job for its tag gives the job, which runs with the application context and the
     * request's extras. A job that throws, or that no creator makes, ends as FAILURE. A request that
     * ends as SUCCESS or FAILURE is done and dropped; one that asks for RESCHEDULE stays kept.
     */
    public Job.Result runJob(int jobId) {
        JobRequest request;
        List<JobCreator> known;
        synchronized (this) {
            request = requests.get(jobId);
            known = new ArrayList<>(creators);
        }
        if (request == null) throw new IllegalArgumentException("no job request " + jobId);
        Job.Result result = Job.Result.FAILURE;
        try {
            Job job = null;
            for (int i = 0; i < known.size() && job == null; i++) {
                job = known.get(i).create(request.getTag());
            }
            if (job == null) {
                Log.w("JobManager", "no creator made a job for " + request.getTag());
            } else {
                result = job.run(context, request);
            }
        } catch (RuntimeException e) {
            Log.e("JobManager", "job " + request.getTag() + " failed", e);
        }
        if (result != Job.Result.RESCHEDULE) {
            synchronized (this) {
                requests.remove(jobId);
            }
        }
        return result;
    }
}
