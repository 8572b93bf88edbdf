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

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static volatile Map<String, String> installConversionData;

    private String devKey;
    private AppsFlyerConversionListener listener;
    private boolean delivered;
    private String oneLinkId;

    public static void setConversionData(Map<String, String> data) {
        installConversionData = data;
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized void init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        listener = conversionListener;
        delivered = false;
        Log.i("AppsFlyer", "init " + key);
    }

    public synchronized void startTracking(Application application) {
        Log.i("AppsFlyer", "startTracking " + devKey);
        if (listener == null || delivered) {
            return;
        }
        // The conversion data come from setConversionData, not from a server, and no failure or
        // app-open callback is ever made.
        delivered = true;
        final AppsFlyerConversionListener target = listener;
        final Map<String, String> data = installConversionData != null
                ? new HashMap<String, String>(installConversionData) : new HashMap<String, String>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onInstallConversionDataLoaded(data);
            }
        });
    }

    public void sendDeepLinkData(Activity activity) {
        Log.i("AppsFlyer", "activity " + activity.getClass().getName());
    }

    public void setCollectAndroidID(boolean collect) {
        Log.i("AppsFlyer", "collectAndroidID " + collect);
    }

    public void setCollectIMEI(boolean collect) {
        Log.i("AppsFlyer", "collectIMEI " + collect);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> properties) {
        // Events are only logged here, never sent as the real SDK sends them.
        Log.i("AppsFlyer", "event " + eventName + " " + properties);
    }

    public synchronized void setAppInviteOneLink(String id) {
        oneLinkId = id;
    }

    public synchronized String oneLinkId() {
        return oneLinkId;
    }
}
