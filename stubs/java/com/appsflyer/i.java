// Stand-in for the AppsFlyer attribution SDK: keeps key, listener and invite link id, logs events, hands over the conversion data once.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class i {
    private static final i INSTANCE = new i();
    private static volatile Map<String, String> installConversionData;

    private String devKey;
    private g listener;
    private boolean delivered;
    private String oneLinkId;

    public static void setConversionData(Map<String, String> data) {
        installConversionData = data;
    }

    public static i c() {
        return INSTANCE;
    }

    public synchronized void a(String key, g conversionListener, Context context) {
        devKey = key;
        listener = conversionListener;
        delivered = false;
        Log.i("AppsFlyer", "init " + key);
    }

    public synchronized void a(Application application) {
        Log.i("AppsFlyer", "startTracking " + devKey);
        if (listener == null || delivered) {
            return;
        }
        delivered = true;
        final g target = listener;
        final Map<String, String> data = installConversionData != null
                ? new HashMap<String, String>(installConversionData) : new HashMap<String, String>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.a(data);
            }
        });
    }

    public void a(Activity activity) {
        Log.i("AppsFlyer", "activity " + activity.getClass().getName());
    }

    public void a(boolean collect) {
        Log.i("AppsFlyer", "a " + collect);
    }

    public void b(boolean collect) {
        Log.i("AppsFlyer", "b " + collect);
    }

    public void a(Context context, String eventName, Map<String, Object> properties) {
        Log.i("AppsFlyer", "event " + eventName + " " + properties);
    }

    public synchronized void a(String id) {
        oneLinkId = id;
    }

    public synchronized String oneLinkId() {
        return oneLinkId;
    }
}
