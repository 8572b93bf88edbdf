/*
 * Builds job instances from the tags the SDK schedules them under, and throws
 * IllegalArgumentException for any other tag. The storage dependencies sit in static fields set
 * through instance setters, so every creator shares them. They must be set before a cleanup or
 * report job is created, or those jobs receive null.
 */
package com.vungle.warren.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.vungle.warren.storage.ConfigRepository;
import com.vungle.warren.storage.ReportStorage;

/**
 * Creates the SDK's jobs from their tags.
 */

public class SdkJobCreator implements JobCreator {
    /**
     * Static, so the last value set through any instance applies to all creators.
     */
    private static ReportStorage reportStorage;
    private static ConfigRepository configRepository;

    public SdkJobCreator() {
    }

    public void setReportStorage(ReportStorage reportStorage) {
        SdkJobCreator.reportStorage = reportStorage;
    }

    public void setConfigRepository(ConfigRepository configRepository) {
        SdkJobCreator.configRepository = configRepository;
    }

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "cleanupJob":
                return new CleanupJob(configRepository, reportStorage);
            case "downloadJob":
                return new DownloadJob();
            case "sendReportsJob":
                return new SendReportsJob(reportStorage);
            case "reconfigJob":
                return new ReconfigJob();
            default:
                throw new IllegalArgumentException("Unknown Job Type " + tag);
        }
    }
}
