// Stand-in for the job library's JobManager: keeps scheduled requests, one per tag where the request updates the current one, and runs one as Android's scheduler would.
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

    /**
     * Each call replaces the manager and drops kept requests and creators, while the library's
     * create keeps its first instance.
     */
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
        if (request.isUpdateCurrent()) {
            requests.values().removeIf(kept -> kept.getTag().equals(request.getTag()));
        }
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

    // Runs a kept request as Android's scheduler would: SUCCESS and FAILURE drop it, RESCHEDULE keeps it.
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
