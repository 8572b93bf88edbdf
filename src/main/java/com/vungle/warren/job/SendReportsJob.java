package com.vungle.warren.job;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.vungle.warren.model.ReportRecord;
import com.vungle.warren.network.ReportSender;
import com.vungle.warren.storage.ReportStorage;
import com.vungle.warren.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * A job that submits all {@link ReportRecord} instances currently
 * stored as serialized files. Each record whose submission is answered
 * with 200 OK is deleted so that it is not sent again.
 */

public class SendReportsJob extends Job {

    private ReportStorage reportStorage;

    SendReportsJob(ReportStorage reportStorage) {
        this.reportStorage = reportStorage;
    }

    /**
     * Schedules a report submission, either started now with exponential
     * backoff or within ten minutes once a network connection is available.
     */
    public static int scheduleSendReports(boolean shouldIncludeWifiConstraint) {
        // Without the flag, the first retry is delayed by 30,000 ms and later retries grow
        // exponentially. With it, the window's end is 10 * 60 * 1000 = 600,000 ms, and
        // a network connection is required.
        JobRequest.Builder builder = !shouldIncludeWifiConstraint
                ? new JobRequest.Builder("sendReportsJob")
                .startNow()
                .setBackoffCriteria(30_000L, JobRequest.BackoffPolicy.EXPONENTIAL)
                .setUpdateCurrent(true)
                : new JobRequest.Builder("sendReportsJob")
                .setExecutionWindow(0L, 10 * 60 * 1000L)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true);
        return builder.build().schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        File reportFileDirectory = reportStorage.getReportDirectory();
        Log.d("Vungle", "SendReportsJob: Current directory snapshot");
        FileUtil.printDirectory(reportFileDirectory);
        File[] reportRecordFiles = reportFileDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only files whose names end in "ReportRecord" are sent. Each accepted file is
                // logged.
                if (name.endsWith(ReportRecord.class.getSimpleName())) {
                    Log.v("Vungle", String.format(Locale.ENGLISH, "Reporting %s", name));
                    return true;
                }

                return false;
            }
        });

        // With no matching files, the job succeeds without loading anything.
        if (reportRecordFiles.length == 0) {
            return Result.SUCCESS;
        }

        for (ReportRecord record : reportStorage.loadAll(reportRecordFiles, ReportRecord.class)) {
            try {
                // A response other than 200 keeps the record on disk, so a later run sends it
                // again.
                int responseCode = ReportSender.send(record.getPayload()).execute().code();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reportStorage.delete(record);
                }

            } catch (IOException e) {
                e.printStackTrace();
                return Result.RESCHEDULE;
            }
        }

        Log.d("Vungle", "SendReportsJob SUCCESS. Directory Snapshot:");
        FileUtil.printDirectory(reportFileDirectory);

        // SUCCESS is returned even when some records got a response other than 200 and remain on
        // disk.
        return Result.SUCCESS;
    }
}
