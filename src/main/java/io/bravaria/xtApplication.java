/*
 * Sets up the process for crash reporting and install attribution, and makes a refresh token from
 * the install campaign available to callers. On first launch the install referrer is queried once,
 * and its xt_af_rtoken parameter is cached in the "settings" preferences so later launches read it
 * back instead of querying again. When the attribution library delivers conversion data, its own
 * xt_af_rtoken wins over the cached one, the chosen value is published, and every callback queued
 * through runWhenConverted runs. conversionReady and pendingCallbacks are guarded by lock.
 */
package io.bravaria;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.support.multidex.MultiDex;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.foreversaturn.pockettown.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class xtApplication extends Application {
    private boolean initialized = false;
    /**
     * Becomes true once conversion data has loaded and is never reset, so from then on
     * runWhenConverted runs callbacks at once.
     */
    private boolean conversionReady = false;
    private String afRefreshToken = null;
    /**
     * Null whenever no callback is waiting; it is created on the first queued callback and dropped
     * after the queue is drained.
     */
    private ArrayList<Runnable> pendingCallbacks = null;
    private final Object lock = new Object();
    private InstallReferrerClient installReferrerClient = null;
    private String storedRefreshToken = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts first so that failures in the following steps are captured; the
        // resource check comes before initTracking, which reads the developer key from resources.
        initCrashReport();
        killIfResourcesMissing();
        initTracking();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any class they contain is loaded.
        MultiDex.install(this);
    }

    public boolean getInitialized() {
        return initialized;
    }

    private void initCrashReport() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    private void initTracking() {
        final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // if we already checked a referrer
        final String checkedReferrer = prefs.getString("xt_rtoken", null);
        if (checkedReferrer != null) {
            if ("<none>".equals(checkedReferrer)) {
                storedRefreshToken = null;
            } else {
                storedRefreshToken = checkedReferrer;
            }
        } else {
            try {
                this.installReferrerClient = InstallReferrerClient.newBuilder(this).build();
                installReferrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        String rtoken = null;
                        // only OK and FEATURE_NOT_SUPPORTED store a result; the others leave the
                        // referrer unchecked
                        switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails referrerDetails = installReferrerClient.getInstallReferrer();
                                if (referrerDetails == null) {
                                    break;
                                }
                                rtoken = parseRefreshToken(referrerDetails.getInstallReferrer());
                            } catch (RemoteException ex) {
                                // Returning without writing the preference leaves the key unset,
                                // so the referrer is queried again on the next launch.
                                return;
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            return;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            break;
                        default:
                            return;
                        }

                        storedRefreshToken = rtoken;
                        String rtokenNonNull = rtoken != null ? rtoken : "<none>";
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("xt_rtoken", rtokenNonNull);
                        e.apply();
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        // service disconnected
                    }
                });
            } catch (SecurityException ex) {
            }
        }

        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // The attribution data's own token takes priority; only when it is absent does
                // storedRefreshToken, as set at this moment, take its place.
                String rToken = conversionData != null ? conversionData.get("xt_af_rtoken") : null;
                if (rToken == null) {
                    rToken = storedRefreshToken;
                }
                // Setting the token and the flag and draining the queue under one lock means a
                // concurrent runWhenConverted either queues before the drain or sees the flag and
                // runs directly; queued callbacks run on this callback's thread with lock held.
                synchronized (lock) {
                    afRefreshToken = rToken;
                    conversionReady = true;
                    if (pendingCallbacks != null) {
                        for (Iterator<Runnable> it = pendingCallbacks.iterator(); it.hasNext();) {
                            Runnable r = it.next();
                            r.run();
                        }
                        pendingCallbacks = null;
                    }
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_developer_key), conversionDataListener,
                getApplicationContext());
    }

    /**
     * Runs onConverted on the caller's thread if conversion data is already in, otherwise queues
     * it to run later, in arrival order, on the thread that delivers the data.
     */
    public void runWhenConverted(Runnable onConverted) {
        synchronized (lock) {
            if (conversionReady) {
                onConverted.run();
            } else {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new ArrayList<Runnable>();
                }
                pendingCallbacks.add(onConverted);
            }
        }
    }

    public String getAfRefreshToken() {
        // Null until conversion data has loaded, and also afterwards when neither source had a
        // token.
        return afRefreshToken;
    }

    private void killIfResourcesMissing() {
        if (getResources() == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Returns the URL-decoded value of the first xt_af_rtoken pair in an &-separated string, or
     * null. For "a=1&xt_af_rtoken=ab%20c" the first pair is skipped by name and the second yields
     * "ab c"; a pair with no '=' is ignored.
     */
    private static String parseRefreshToken(String campaignData) {
        String rtoken = null;
        if (campaignData != null) {
            String[] params = campaignData.split("&");
            for (String param : params) {
                int i = param.indexOf("=");
                if (i == -1)
                    continue;
                String name = param.substring(0, i);
                if (!"xt_af_rtoken".equals(urlDecode(name))) {
                    continue;
                }
                String value = param.substring(i + 1);
                // A value whose decoding fails gives null and still ends the search, so later
                // pairs are not tried.
                rtoken = urlDecode(value);
                break;
            }
        }
        return rtoken;
    }

    /**
     * Decodes as UTF-8, turning '+' into a space; malformed escapes such as "%zz" make it return
     * null instead of throwing.
     */
    private static String urlDecode(String u) {
        String r = null;
        try {
            r = URLDecoder.decode(u, "UTF-8");
        } catch (IllegalArgumentException e) {
        } catch (UnsupportedEncodingException e2) {
        }
        return r;
    }

}
