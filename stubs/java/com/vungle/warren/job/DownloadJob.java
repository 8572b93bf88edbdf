// Stand-in for the Vungle ad SDK's ad download job: no ad service is reached, so it has nothing to fetch.
package com.vungle.warren.job;

import com.evernote.android.job.Job;

public class DownloadJob extends Job {

    @Override
    protected Result onRunJob(Params params) {
        return Result.SUCCESS;
    }
}
