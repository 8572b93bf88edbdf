// Stand-in for the Vungle ad SDK's cleanup job: a job over the SDK's stores that has nothing to clean here.
package com.vungle.warren.job;

import com.evernote.android.job.Job;
import com.vungle.warren.storage.ConfigRepository;
import com.vungle.warren.storage.ReportStorage;

public class CleanupJob extends Job {

    private final ConfigRepository configRepository;
    private final ReportStorage reportStorage;

    CleanupJob(ConfigRepository configRepository, ReportStorage reportStorage) {
        this.configRepository = configRepository;
        this.reportStorage = reportStorage;
    }

    @Override
    protected Result onRunJob(Params params) {
        return Result.SUCCESS;
    }
}
