// Stand-in for Tencent Bugly's crash reporter: keeps the app id; sends nothing, as no run may reach its server.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static String appId;

    public static void initCrashReport(Context context, String id, boolean debug) {
        appId = id;
        Log.i("CrashReport", "initCrashReport " + id + " " + debug);
    }
}
