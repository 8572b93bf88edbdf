/*
 * Schedules and runs a background job that re-initializes the SDK. scheduleReconfig stores the app
 * id and placement list as extras under the keys "appID" and "placements" and schedules a request
 * tagged "reconfigJob". The job creator maps that tag back to this class, and onRunJob reads the
 * same keys and passes them to Sdk.init.
 */
package com.vungle.warren.job;

import android.content.Context;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Sdk;

import java.util.Arrays;
import java.util.Collection;

/**
 * Reconfigures the SDK with the app id and placements stored in the job's extras.
 */

public class ReconfigJob extends Job {

    /**
     * An empty placements collection is still scheduled, but the later run then returns FAILURE at
     * the length check.
     */
    public static void scheduleReconfig(long startTime, Collection<String> placements, String appId) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("appID", appId);
        extras.putStringArray("placements", placements.toArray(new String[placements.size()]));

        // The window's end is startTime scaled by 1.1 in float, so 60000 gives 66000.
        new JobRequest.Builder("reconfigJob")
                .setExecutionWindow(startTime, (long) (startTime *1.1F))
                .setUpdateCurrent(true)
                .setExtras(extras)
                .build()
                .schedule();
    }

    @Override
    protected Result onRunJob(final Params params) {
        Context context = getContext().getApplicationContext();
        // Without an application context the run reports SUCCESS, so it is not retried.
        if(context == null) return Result.SUCCESS;

        PersistableBundleCompat extras = params.getExtras();
        String appId = extras.getString("appID", null);
        // A run with no stored app id ends with FAILURE before the SDK is touched.
        if(appId == null) {
            return Result.FAILURE;
        }

        String[] placements = extras.getStringArray("placements");
        if(placements.length <= 0) {
            return Result.FAILURE;
        }

        Sdk.init(Arrays.asList(placements),appId,context, new InitCallback(){
            @Override
            public void onSuccess() {
                Log.v("reconfigJob","Reconfiguraiton Successful");
            }

            @Override
            public void onError(Throwable cause) {
                Log.e("reconfigJob","Failed to reconfigure the SDK. Scheduling another attempt.");
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {

            }
        });
        // SUCCESS is returned whichever callback Sdk.init invokes, so an init error does not by
        // itself make the job retry.
        return Result.SUCCESS;

    }
}
