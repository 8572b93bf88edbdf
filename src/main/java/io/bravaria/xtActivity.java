/*
 * Hosts the native game inside a NativeActivity and bridges platform services to it in both
 * directions. Methods marked for JNI access let native code start Facebook login and photo loads,
 * Play Games achievements and avatar fetches, AppsFlyer events and referral links, and consent
 * changes. Static native methods carry each result back. onCreate loads the native library, sets
 * up Facebook login and messaging, and re-creates Google Play sign-in only if a stored preference
 * says an earlier consent call enabled it; it then starts AppsFlyer and asks for the consent
 * result. Immersive full-screen mode is reapplied on focus, configuration, volume-key, resume and
 * UI-visibility changes.
 */
package io.bravaria;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.consent.core.api.UserConsent;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievements;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native activity hosting the game; bridges platform services to the native library.
 */
@xtJNIAccess
public class xtActivity extends NativeActivity {
    /**
     * Set by recreate() and read in onDestroy; nothing here clears it, and being static it
     * outlives the instance that set it.
     */
    static boolean recreating;
    /**
     * Assigned first thing in onCreate, so it holds the most recently created instance as a static
     * Context.
     */
    public static Context activity;

    private AppEventsLogger appEventsLogger = null;
    private boolean analyticsEnabled = false;
    private Object messagingHandle = null;
    private Method reflectedMethod = null;
    private static boolean started;

    // MoPub-related fields
    private boolean mopubEnabled = false;
    private MoPubInterstitial interstitial = null;
    private String interstitialAdUnitId = null;

    // This flag notes whether we have sent platform details back to the native lib.
    private boolean platformDetailsSent = false;

    // Player/user info
    private static String userId, userName;

    // Sign-in-related objects
    private GooglePlaySignIn googlePlaySignIn;
    /**
     * Created in onCreate, so FBAttemptLogin and FBDoLogout depend on onCreate having run; they do
     * not null-check it.
     */
    private FacebookLogin facebookLogin;

    private static void validateUserInfo() {
        if (userId == null) {
            return;     // not able to check anything
        }
    }

    /**
     * With on true the sticky immersive flag is used, so bars swiped into view hide again by
     * themselves; with false the plain immersive flag is used. In both cases the layout stays
     * stable and extends under the hidden navigation and status bars. Below API 19 the window is
     * left untouched.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setImmersiveMode(boolean on) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;     // not supported
        }

        getWindow().getDecorView().setSystemUiVisibility(
                (on ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE) |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a thread that has
     * one, as the lifecycle and key callbacks here do; sticky immersive mode is applied 500 ms
     * later.
     */
    private void scheduleImmersiveMode() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setImmersiveMode(true);
            }
        }, 500);
    }

    /** Adds a UI listener to ensure we return to immersive mode at a later time if it gets
     * cancelled by the OS. */
    public void installUiVisibilityListener() {
        // Below API 19 no listener is installed, so nothing restores immersive mode when the
        // system clears it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;     // not supported
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int flags) {
                        // A cleared fullscreen flag means the system bars came back, for example
                        // after a swipe; sticky immersive mode is set again at once.
                        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            setImmersiveMode(true);
                        }
                    }
                });
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Published before any other step so that static code reached from the steps below can
        // already find the activity.
        activity = this;

        final Context context = this;

        // readVersionName returns null if the package lookup fails, and that null is what
        // analytics receives.
        xtGameAnalytics.initialize(this, readVersionName(context));

        // Preload classes
        try {
            // Class.forName loads and initializes the class on the main thread now; any Throwable
            // is swallowed so startup goes on.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable t) {
            // ignored this error.
        }

        // All four names share one try, so the first one that fails skips the ones after it.
        try {
            Class.forName("io.bravaria.xtSystem");
            Class.forName("io.bravaria.xtPurchase");
            Class.forName("io.bravaria.xtNotificationService");
            Class.forName("io.bravaria.xtSSLStream");
        } catch (Throwable t) {
            // ignored this error.
        }

        Log.d("xtActivity", "onCreate() thread: " + Thread.currentThread().getId());

        // immersive mode
        setImmersiveMode(true);
        installUiVisibilityListener();

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        try {
            // The listeners set up below forward to static native methods, which need this library
            // loaded first. When this ABI has no build, the error is logged and rethrown, so the
            // activity does not start.
            System.loadLibrary("tradetown-native");
        } catch (UnsatisfiedLinkError e) {
            Log.d("xtActivity", "CRITICAL! No native lib for this ABI.", e);
            throw e;
        }

        // Initialize Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        initFacebookLogin();
        initFirebaseMessaging();

        // Initialize Google Play Sign-In only if it was enabled earlier.
        initGooglePlaySignIn(false);

        // Runs after the Java helpers above exist, so once NativeActivity starts the native code
        // it can already call into them.
        super.onCreate(savedInstanceState);

        // AppsFlyer tracking starts with IMEI and Android ID collection turned off, then deep link
        // data from the launch is sent.
        startAppsFlyer();

        AppsFlyerLib.getInstance().sendDeepLinkData(xtActivity.this);

        // Requested last; its listener reports to native code and may set consentGiven.
        initUserConsent();
    }

    void initFacebookAnalytics() {
        Log.d("xtActivity", "initFacebookAnalytics(analyticsEnabled=" + analyticsEnabled + ")");
    }

    /**
     * Each listener method forwards the helper's result unchanged to the matching static native
     * callback: success with id, name and token, logout, error, or cancel. Login results also rely
     * on onActivityResult routing them to facebookLogin.
     */
    void initFacebookLogin() {
        FacebookLogin.FacebookLoginListener listener = new FacebookLogin.FacebookLoginListener() {
            @Override
            public void onLoginSuccess(String userId, String userName, String accessToken) {
                FBLoginCallbackOnLoginSuccess(userId, userName, accessToken);
            }

            @Override
            public void onLogout() {
                FBLoginCallbackOnLogout();
            }

            @Override
            public void onLoginError(String errorDesc) {
                FBLoginCallbackOnLoginError(errorDesc);
            }

            @Override
            public void onLoginCancelled(String errorDesc) {
                FBLoginCallbackOnLoginCancelled(errorDesc);
            }
        };

        // Instantiate facebook login helper object, which communicates the results to the
        // native side.
        facebookLogin = new FacebookLogin(xtActivity.this, listener);

        Log.d("xtActivity", "FacebookLogin initialized");
    }

    void initFirebaseAnalytics() {
        Log.d("xtActivity", "initFirebaseAnalytics(enabled=" + analyticsEnabled + ")");
    }

    /**
     * Fetches the messaging token with false, while FirebaseGetRemoteNotificationToken passes
     * true. It logs the token, then makes sure the notification channel exists.
     */
    void initFirebaseMessaging() {
        // Obtain and display the Firebase token
        String token = xtFirebaseInstanceIdService.fetchToken(false);
        Log.d("xtActivity", "initFirebaseMessaging(token=" + token + ")");

        NotificationChannelHelper.ensureChannel(this);
    }

    private void startAppsFlyer() {
        Log.d("xtActivity", "startAppsFlyer(enabled=true)");
        // Both identifiers are switched off before startTracking, so the session starts with them
        // already disabled.
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        AppsFlyerLib.getInstance().startTracking(getApplication());
    }

    private void initMoPub() {
        Log.d("xtActivity", "initMoPub(enabled=" + mopubEnabled + ")");
    }

    /**
     * The listener hands the raw result to native code first; only a true result sets
     * consentGiven, and a false one leaves an earlier true in place.
     */
    void initUserConsent() {
        // Consult user consent options
        UserConsent.requestInitialResult(xtActivity.this, new UserConsent.ResultListener() {
            @Override
            public void onResult(boolean result) {
                UserConsentInitialResultAvailable(result);

                if (result) {
                    markConsentGranted();
                }
            }
        });
    }

    void markConsentGranted() {
        consentGiven = true;
    }

    /**
     * Static, set only by markConsentGranted and never cleared in this class.
     */
    private static boolean consentGiven;
    private static boolean sdkInitialized;
    private static boolean adsEnabled;

    /**
     * Reads from the consent library on every call; nothing is cached here.
     */
    @xtJNIAccess
    boolean UserConsentIsExplicitConsentRequired() {
        return UserConsent.isExplicitConsentRequired(xtActivity.this);
    }

    @xtJNIAccess
    boolean UserConsentGetIBAConsent() {
        return UserConsent.getIBAConsent(xtActivity.this);
    }

    /**
     * Only the consent library's stored choice changes; local flags such as consentGiven are not
     * touched.
     */
    @xtJNIAccess
    void UserConsentSetIBAConsent(boolean isAgreed) {
        Log.d("xtActivity", "UserConsentSetIBAConsent(isAgreed=" + isAgreed + ")");
        UserConsent.setIBAConsent(xtActivity.this, isAgreed);
    }

    /**
     * Passing true to initGooglePlaySignIn creates the helper and stores the preference, so later
     * launches create it again in onCreate. runOnUiThread runs the connect at once if already on
     * the UI thread and posts it otherwise. The null check is repeated inside the Runnable for the
     * posted case.
     */
    @xtJNIAccess
    void UserConsentInitializeOptionals() {
        Log.d("xtActivity", "UserConsentInitializeOptionals()");
        initFacebookAnalytics();
        initFirebaseAnalytics();
        initGooglePlaySignIn(true);

        if (googlePlaySignIn != null) {
            // Google Play sign-in
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (googlePlaySignIn != null) {
                        googlePlaySignIn.connect(xtActivity.this);
                    }
                }
            });
        }

        initMoPub();
    }

    /**
     * Returns at once if the helper exists, so a repeat call ends before touching the preference.
     * With false, as from onCreate, it continues only if an earlier consent call stored the
     * preference, so a fresh install never creates the helper at startup. With true it stores the
     * preference first, then creates the helper.
     */
    void initGooglePlaySignIn(boolean bCalledByUserConsent) {
        // Has it been initialized already?
        if (googlePlaySignIn != null) {
            return;
        }

        // Initialize when requested now, or when it was enabled earlier
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // apply() writes asynchronously; the helper is created in this call whether or not the
        // write has finished.
        if (bCalledByUserConsent) {
            settings.edit().putBoolean("xt_init_googleplaysignin_at_init", true).apply();
        } else {
            // A missing key reads as false, so without an earlier consent call nothing is created.
            if (!settings.getBoolean("xt_init_googleplaysignin_at_init", false)) {
                return;
            }
        }

        GooglePlaySignIn.GooglePlaySignInListener listener = new GooglePlaySignIn.GooglePlaySignInListener() {
            @Override
            public void onLoginSuccess(String userId, String userName, String accessToken) {
                GPGSConnectionSucceeded(userId, userName, accessToken);
            }

            @Override
            public void onDisconnected() {
                GPGSConnectionLogout();
            }

            @Override
            public void onSignInCancelled() {
                GPGSConnectionCancel();
            }

            @Override
            public void onError(String errorDesc) {
                GPGSConnectionError(errorDesc);
            }
        };

        // Initialize Google Play game login
        googlePlaySignIn = new GooglePlaySignIn(xtActivity.this,
                "WEB_CLIENT_ID.apps.googleusercontent.com", listener);

        Log.d("xtActivity", "GooglePlaySignIn initialized");

        // Only a start triggered by consent tells native code about the 1000 ms pause; a start
        // from onCreate does not.
        if (bCalledByUserConsent) {
            XTSetSpeculativeActivityPauseForDuration(1000);
        }
    }

    /**
     * Sends display density and audio output details to native code once per instance; any value
     * that cannot be read stays 0.
     */
    private void setupPlatformDetails() {
        if (platformDetailsSent) {
            return;     // already sent it
        }

        Resources res = getResources();

        float pixelsPerMeterX = 0.0f, pixelsPerMeterY = 0.0f;
        int sampleRate = 0, framesPerBuffer = 0;

        if (res != null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            if (metrics != null) {
                // xdpi is pixels per inch and an inch is 0.0254 m, so 320 dpi gives 320 / 0.0254 ≈
                // 12598 pixels per meter.
                pixelsPerMeterX = metrics.xdpi / 0.0254f;
                pixelsPerMeterY = metrics.ydpi / 0.0254f;
            }
        }

        // The outer catches turn a missing getProperty method or a link error into the zero
        // defaults instead of a crash.
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            String sampleRateProperty = null, framesPerBufferProperty = null;

            if (am != null) {
                // Both properties are strings that may be null or non-numeric; each failed parse
                // leaves its value at 0, so "48000" gives 48000 but "abc" stays 0.
                sampleRateProperty = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                framesPerBufferProperty = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

                if (sampleRateProperty != null) {
                    try {
                        sampleRate = Integer.parseInt(sampleRateProperty);
                    } catch (NumberFormatException e) {
                        // not a number
                    }
                }

                if (framesPerBufferProperty != null) {
                    try {
                        framesPerBuffer = Integer.parseInt(framesPerBufferProperty);
                    } catch (NumberFormatException e) {
                        // not a number
                    } catch (UnsatisfiedLinkError e) {
                        // ignored
                    } catch (NoSuchMethodError e) {
                        // ignored
                    }
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // audio properties not available on this device
        } catch (NoSuchMethodError e) {
            // audio properties not available on this device
        }

        // The flag is set only after the native call, so details go out at most once per instance;
        // a re-created instance sends them again.
        XTSetupPlatformDetails(pixelsPerMeterX, pixelsPerMeterY, sampleRate, framesPerBuffer);
        platformDetailsSent = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Paired with disconnect in onStop, so the sign-in connection exists only between start and
     * stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (googlePlaySignIn != null) {
            googlePlaySignIn.connect(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (googlePlaySignIn != null) {
            googlePlaySignIn.disconnect();
        }
    }

    /**
     * Both steps run before super.onResume, so native code has the platform details before
     * NativeActivity passes the resume on.
     */
    @Override
    protected void onResume() {
        // request Android to enter immersive mode after a delay
        scheduleImmersiveMode();

        // setup any platform details we haven't set yet
        setupPlatformDetails();

        // continue
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Losing focus switches to the non-sticky flag; regaining focus restores sticky mode.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        setImmersiveMode(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setImmersiveMode(true);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only volume up and down reschedule immersive mode; every key still goes on to
        // NativeActivity.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            scheduleImmersiveMode();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * super.recreate runs first, then the flag is set; from then on onDestroy ends the process
     * with System.exit(0).
     */
    @Override
    @xtJNIAccess
    public void recreate() {
        super.recreate();
        recreating = true;
    }

    @Override
    @xtJNIAccess
    public void finish() {
        Log.d("xtActivity", "finish");
        super.finish();
    }

    @Override
    public void onDestroy() {
        Log.d("xtActivity", "onDestroy");
        super.onDestroy();

        // With recreating set, System.exit(0) ends the whole process right after the base
        // onDestroy.
        if (recreating) {
            System.exit(0);
        }
    }

    /**
     * Handlers are asked in order, purchases, then Google Play sign-in, then Facebook; the first
     * that claims the result ends the chain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle purchase activities
        if (xtPurchase.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // Is this a Google Play sign-in result?
        if (googlePlaySignIn != null && googlePlaySignIn.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // Is this a Facebook result?
        if (facebookLogin != null && facebookLogin.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Without a helper, enabling reports an error to native code through GPGSConnectionError,
     * while disabling does nothing.
     */
    @xtJNIAccess
    public void setGPGSLogin(boolean login) {
        if (googlePlaySignIn != null) {
            googlePlaySignIn.setLoginEnabled(login);
        } else if (login) {
            GPGSConnectionError("Google Play Games login client is not initialized.");
        }
    }

    /**
     * With no helper or API client, native code gets a failure at once; otherwise the result
     * arrives later. Status code 0 counts as success. reverseNS and callbackData go back to
     * unlockCallback unchanged, so native code can match the reply to its request.
     */
    @xtJNIAccess
    public void unlockAchievement(String reverseNS, long callbackData) {
        GoogleApiClient client = null;

        if (googlePlaySignIn != null) {
            client = googlePlaySignIn.getApiClient();
        }

        if (client != null) {
            // The SelfRemovingCallback wrapper keeps the callback reachable until the result
            // arrives and releases the result after it is handled.
            Games.Achievements.unlockImmediate(client, reverseNS).setResultCallback(
                    new SelfRemovingCallback<Achievements.UpdateAchievementResult>(
                    new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(Achievements.UpdateAchievementResult result) {
                            boolean bSuccess = (result.getStatus().getStatusCode() == 0);
                            unlockCallback(bSuccess, reverseNS, callbackData);
                        }
                    }));
        } else {
            unlockCallback(false, reverseNS, callbackData);
        }
    }

    /**
     * Reports through the same unlockCallback as unlockAchievement, so native code gets one reply
     * per request whether or not a client exists.
     */
    @xtJNIAccess
    public void setAchievementSteps(String reverseNS, int steps, long callbackData) {
        GoogleApiClient client = null;

        if (googlePlaySignIn != null) {
            client = googlePlaySignIn.getApiClient();
        }

        if (client != null) {
            Games.Achievements.setStepsImmediate(client, reverseNS, steps).setResultCallback(
                    new SelfRemovingCallback<Achievements.UpdateAchievementResult>(
                    new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(Achievements.UpdateAchievementResult result) {
                            int statusCode = result.getStatus().getStatusCode();
                            // An achievement already unlocked is treated as success, just like 0.
                            boolean bSuccess = statusCode == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED || statusCode == 0;
                            unlockCallback(bSuccess, reverseNS, callbackData);
                        }
                    }));
        } else {
            unlockCallback(false, reverseNS, callbackData);
        }
    }

    /**
     * Does nothing when no API client exists; the achievements screen's result returns through
     * onActivityResult.
     */
    @xtJNIAccess
    public void showAchievements() {
        GoogleApiClient client = null;

        if (googlePlaySignIn != null) {
            client = googlePlaySignIn.getApiClient();
        }

        if (client != null) {
            // The request code 3227993 is what onActivityResult receives when this screen closes.
            startActivityForResult(Games.Achievements.getAchievementsIntent(client), 3227993);
        }
    }

    /**
     * Returns "" when the package lookup fails, whereas readVersionName returns null.
     */
    @xtJNIAccess
    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    @xtJNIAccess
    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * facebookLogin is set in onCreate and is not null-checked here.
     */
    @xtJNIAccess
    public void FBAttemptLogin() {
        facebookLogin.attemptLogin();
    }

    @xtJNIAccess
    public void FBDoLogout() {
        facebookLogin.logout();
    }

    /**
     * Hands the background result to the UI thread; width and height are those of the downloaded
     * bitmap, which is not resized.
     */
    private static class PhotoData {
        public int width, height;
        public byte[] data;
    }

    /**
     * doInBackground downloads and encodes on a worker thread, and onPostExecute reports on the UI
     * thread, where null means failure. Being a static nested class, it holds no reference to the
     * activity.
     */
    private static class PhotoFetchTask extends AsyncTask<Void, Void, PhotoData> {
        private final URL photoUrl;
        private final String callbackId;

        public PhotoFetchTask(URL photoUrl, String callbackId) {
            this.photoUrl = photoUrl;
            this.callbackId = callbackId;
        }

        /**
         * An IO error, undecodable data, a side over 240 pixels, or a failed JPEG encode all give
         * null; for example 200x200 passes and 241x100 is rejected.
         */
        protected PhotoData decodePhoto(Void... useless) {
            // Download the image
            Bitmap b = null;

            // try-with-resources closes the stream even if decoding throws; an IOException is
            // swallowed, leaving b null.
            try (InputStream in = photoUrl.openConnection().getInputStream()) {
                b = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // ignored
            }

            if (b == null) {
                return null;
            }

            // The size limit is checked before encoding, so oversized images are never compressed.
            if (b.getWidth() > 240 || b.getHeight() > 240) {
                return null;
            }

            int width = b.getWidth();
            int height = b.getHeight();

            // Encode as JPEG
            byte[] pixels = encodeToJpeg(b);

            if (pixels == null) {
                return null;
            }

            // Success.
            PhotoData pd = new PhotoData();
            pd.width = width;
            pd.height = height;
            pd.data = pixels;
            return pd;
        }

        /**
         * Both outcomes echo callbackId, so native code can match the reply to its request.
         */
        protected void deliverPhoto(PhotoData pd) {
            if (pd == null) {
                FBLoginCallbackOnPhotoLoadFailed(callbackId);
            } else {
                FBLoginCallbackOnPhotoLoadSuccess(callbackId, pd.data, pd.width, pd.height);
            }
        }

        @Override
        protected PhotoData doInBackground(Void[] useless) {
            return decodePhoto(useless);
        }

        @Override
        protected void onPostExecute(PhotoData pd) {
            deliverPhoto(pd);
        }
    }

    /**
     * callbackId also forms the Graph path "/" + callbackId + "/picture". With no current access
     * token, failure is reported at once. Each path in this code ends in one native report, either
     * here, in completeCb, or from PhotoFetchTask.
     */
    @xtJNIAccess
    public void FBLoadPhoto(final String callbackId) {
        if (AccessToken.getCurrentAccessToken() == null) {
            // not logged in
            FBLoginCallbackOnPhotoLoadFailed(callbackId);
            return;
        }

        // Start the async process
        Bundle params = new Bundle();
        // A 120x120 picture is requested; redirect false makes the reply JSON carrying data.url
        // rather than the image itself.
        params.putInt("width", 120);
        params.putInt("height", 120);
        params.putBoolean("redirect", false);

        GraphRequest.Callback completeCb = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // do/while(false) lets each check break to the shared failure report below; only
                // starting the fetch task returns early.
                do {
                    if (response.getError() != null) {
                        break;
                    }

                    JSONObject json = response.getJSONObject();
                    if (json == null) {
                        break;
                    }

                    JSONObject data = json.optJSONObject("data");
                    // is_silhouette defaults to true when absent, so a missing flag counts as no
                    // photo, just like a default silhouette.
                    if (data == null || data.optBoolean("is_silhouette", true)
                            || !data.has("url") || data.optString("url") == null
                            || data.optString("url").length() == 0) {
                        break;
                    }

                    String urlStr = null;
                    try {
                        urlStr = data.getString("url");
                    } catch (JSONException e) {
                        // ignored
                    }

                    if (urlStr == null) {
                        break;
                    }

                    // Give it the photo from the URL
                    URL url = null;

                    try {
                        url = new URL(urlStr);
                    } catch (MalformedURLException e) {
                        break;
                    }

                    // We are good. Load the photo.
                    new PhotoFetchTask(url, callbackId).execute();
                    return;
                } while (false);

                // We failed fetching the photo URL.
                FBLoginCallbackOnPhotoLoadFailed(callbackId);
            }
        };

        GraphRequest photoReq = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/" + callbackId + "/picture", params, HttpMethod.GET, completeCb);
        photoReq.executeAsync();
    }

    @xtJNIAccess
    public void FirebaseLogEvent(String key, Bundle data) {
    }

    public static native void FBLoginCallbackOnLoginSuccess(String userId,
                                                            String userName, String accessToken);

    public static native void FBLoginCallbackOnLogout();

    public static native void FBLoginCallbackOnLoginError(String errorDesc);

    public static native void FBLoginCallbackOnLoginCancelled(String errorDesc);

    public static native void FBLoginCallbackOnPhotoLoadSuccess(String callbackId, byte[] jpegContent, int width, int height);

    public static native void FBLoginCallbackOnPhotoLoadFailed(String callbackId);

    @xtJNIAccess
    public void FBLogEvent(String eventName, double valueToSum, Bundle parameters) {
    }

    @xtJNIAccess
    public void FBLogPurchase(float amount, String currency, Bundle parameters) {
    }

    /**
     * Passes true to fetchToken, unlike the false used during onCreate.
     */
    @xtJNIAccess
    public String FirebaseGetRemoteNotificationToken() {
        return xtFirebaseInstanceIdService.fetchToken(true);
    }

    /**
     * eventProperties goes to AppsFlyer trackEvent as given, with this activity as the context.
     */
    @xtJNIAccess
    public void AppsFlyerLogEvent(String eventName, Map<String, Object> eventProperties) {
        AppsFlyerLib.getInstance().trackEvent(this, eventName, eventProperties);
    }

    /**
     * Every path shown reports AppsFlyerReferralLinkGenerationComplete with the refreshToken and
     * lastCampaignId it was given. The link is null when the invite link id resource is empty or
     * generation fails. The token travels as the xt_af_rtoken link parameter.
     */
    @xtJNIAccess
    public void AppsFlyerBeginCreateReferralLink(final String refreshToken, final String lastCampaignId) {
        // begin creating a referral link for the given refresh token
        String inviteLinkId = getString(com.foreversaturn.pockettown.R.string.appsflyer_referral_invite_link_id);
        // An empty resource means no invite link id is configured, so the link goes back as null
        // without any network call.
        if (inviteLinkId == null || "".equals(inviteLinkId)) {
            // the link id is not configured
            AppsFlyerReferralLinkGenerationComplete(refreshToken, lastCampaignId, null);
            return;
        }

        AppsFlyerLib.getInstance().setAppInviteOneLink(inviteLinkId);

        final LinkGenerator linkGen = ShareInviteHelper.generateInviteUrl(this);
        // The campaign is set only when lastCampaignId is not null.
        linkGen.addParameter("xt_af_rtoken", refreshToken);
        if (lastCampaignId != null) {
            linkGen.setCampaign(lastCampaignId);
        }

        linkGen.generateLink(this, new CreateOneLinkHttpTask.ResponseListener() {
            @Override
            public void onResponse(String link) {
                // Successfully created a referral link
                AppsFlyerReferralLinkGenerationComplete(refreshToken, lastCampaignId, link);
            }

            @Override
            public void onResponseError(String error) {
                // Failed to create a referral link
                AppsFlyerReferralLinkGenerationComplete(refreshToken, lastCampaignId, null);
            }
        });
    }

    /**
     * Called once per activity instance from setupPlatformDetails; a 0 means the value could not
     * be read.
     */
    public static native void XTSetupPlatformDetails(float pixelsPerMeterX, float pixelsPerMeterY,
                                                     int outputSampleRate, int framesPerBuffer);

    /**
     * Receives the raw boolean from the consent library's initial result.
     */
    public static native void UserConsentInitialResultAvailable(boolean isUserConsentRequired);

    @xtJNIAccess
    public void MoPubBeginLoadAd(int templateId) {
    }

    @xtJNIAccess
    public boolean MoPubBeginShowAd(int templateId) {
        return false;
    }

    /**
     * referralLink is null for both an unconfigured link id and a generation error.
     */
    public static native void AppsFlyerReferralLinkGenerationComplete(String refreshToken,
                                                                      String lastCampaignId,
                                                                      String referralLink);

    @xtJNIAccess
    public static void XTPreValidateIAPReceipt(String s, String s1, String s2, String s3) {
    }


    /**
     * Wraps a Play Games callback so it stays strongly reachable while the request is pending. If
     * the delegate throws, the wrapper stays in the set and the result is not released.
     */
    public static class SelfRemovingCallback<R extends Result> implements ResultCallback<R> {
        /**
         * Static and synchronized: each wrapper is added in its constructor and removed in
         * onResult.
         */
        private static Set<SelfRemovingCallback> pendingCallbacks = Collections.synchronizedSet(new HashSet<>());

        private final ResultCallback<R> delegate;

        public SelfRemovingCallback(ResultCallback<R> delegate) {
            this.delegate = delegate;
            pendingCallbacks.add(this);
        }

        /**
         * Order matters: the delegate handles the result first, then the wrapper drops out of the
         * set.
         */
        @Override
        public void onResult(R result) {
            delegate.onResult(result);
            pendingCallbacks.remove(this);

            // Runs after the delegate, so the delegate still sees the result before it is released.
            if (result instanceof Releasable) {
                ((Releasable) result).release();
            }
        }
    }

    /**
     * Shared by unlockAchievement and setAchievementSteps; callbackData comes back exactly as
     * native code passed it.
     */
    public static native void unlockCallback(boolean success, String reverseNS, long callbackData);

    public static native void GPGSConnectionSucceeded(String userId,
                                                      String userName, String accessToken);

    public static native void GPGSConnectionLogout();

    public static native void GPGSConnectionError(String errorDesc);

    public static native void GPGSConnectionCancel();

    /**
     * On failure data is null and w and h are 0; on success they give the JPEG and its pixel size.
     */
    public static native void GPGSAvatarFetchCallback(String smallAvatarURL,
                                                      boolean success, byte[] data, int w, int h);

    public static native void XTSetSpeculativeActivityPauseForDuration(int pauseDurationMs);

    /**
     * Compresses at quality 70 of 100; returns null when compress reports false. The bytes form a
     * whole JPEG file, so callers pass the size separately.
     */
    private static byte[] encodeToJpeg(Bitmap src) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Any Bitmap config can be compressed here, including the ARGB_8888 bitmaps from avatars
        // and the decoded Facebook photos.
        if (!src.compress(Bitmap.CompressFormat.JPEG, 70, os)) {
            Log.d("xtActivity", "encodeToJPEG, compress failed");
            return null;
        }

        return os.toByteArray();
    }

    /**
     * Turns a loaded avatar drawable into a 250x250 JPEG sent through GPGSAvatarFetchCallback,
     * keyed by smallAvatarURL.
     */
    public static class AvatarImageListener implements ImageManager.OnImageLoadedListener {
        private final String smallAvatarURL;
        /**
         * Holds each listener from construction until onImageLoaded, so it stays reachable while
         * ImageManager loads the image.
         */
        private static Set<AvatarImageListener> pendingAvatars = new HashSet<>();

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // release the reference held while the image loads
            pendingAvatars.remove(this);

            // isRequestedDrawable false means the drawable is not the image for the requested URI,
            // so it counts as a failure.
            if (!isRequestedDrawable) {
                notifyAvatarFetchFailed(smallAvatarURL);
                return;
            }

            // Extract the bitmap from the drawable
            Bitmap bmp = extractBitmap(drawable);

            if (bmp == null) {
                notifyAvatarFetchFailed(smallAvatarURL);
                return;
            }

            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // Resize the bitmap to 250x250
            int newWidth = 250, newHeight = 250;

            // Calculate the scaling factors
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // Scale is 250 divided by each side: 100x50 gives 2.5 and 5.0, so non-square avatars
            // are stretched to 250x250. filter true smooths the scaling.
            Bitmap resized = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);

            // Encode it as JPEG
            byte[] data = null;

            if (bmp == null || resized == null || (data = encodeToJpeg(resized)) == null) {
                // failed converting the bitmap
                notifyAvatarFetchFailed(smallAvatarURL);
                return;
            }

            // Success: deliver data to the backend
            GPGSAvatarFetchCallback(smallAvatarURL, true, data, resized.getWidth(), resized.getHeight());
        }

        /**
         * Only a BitmapDrawable whose bitmap is ARGB_8888 is accepted; any other config or
         * drawable type gives null, which the caller reports as a failure.
         */
        Bitmap extractBitmap(Drawable drawable) {
            // Does it have an underlying bitmap associated?
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;

                if (bd.getBitmap().getConfig() == Bitmap.Config.ARGB_8888) {
                    return bd.getBitmap();
                }
            }

            return null;
        }

        public AvatarImageListener(String smallAvatarURL) {
            pendingAvatars.add(this);
            this.smallAvatarURL = smallAvatarURL;
        }
    }

    /**
     * smallAvatarURL is both the key echoed in every report and the input to resolvePlayerId,
     * whose result is passed to loadPlayer. A missing helper, missing client, or unresolved id
     * reports failure before any request starts.
     */
    @xtJNIAccess
    public void GPGSBeginFetchPlayerAvatar(final String smallAvatarURL) {
        // Fetches the player avatar as a bitmap, returning a JPEG-encoded buffer via JNI. The
        // bitmap returned is scaled to 250x250 pixels.
        if (googlePlaySignIn == null) {
            // Play games not initialized
            notifyAvatarFetchFailed(smallAvatarURL);
            return;
        }

        GoogleApiClient client = googlePlaySignIn.getApiClient();

        if (client == null) {
            // not logged in
            notifyAvatarFetchFailed(smallAvatarURL);
            return;
        }

        String avatarURL = googlePlaySignIn.resolvePlayerId(smallAvatarURL);
        if (avatarURL == null) {
            notifyAvatarFetchFailed(smallAvatarURL);
            return;
        }

        // The application context is given to ImageManager so the image load does not hold this
        // activity.
        final Context context = getApplicationContext();

        // The same SelfRemovingCallback wrapper keeps this callback alive until the result comes
        // back.
        Games.Players.loadPlayer(client, avatarURL).setResultCallback(
                new SelfRemovingCallback<Players.LoadPlayersResult>(new ResultCallback<Players.LoadPlayersResult>() {
            @Override
            public void onResult(Players.LoadPlayersResult r) {
                PlayerBuffer players = r.getPlayers();
                Player player = null;

                do {
                    // Only a success status with exactly one non-null player goes on; zero or
                    // several players count as failure.
                    if (!r.getStatus().isSuccess() || players == null || players.getCount() < 1 ||
                            players.get(0) == null || players.getCount() > 1) {
                        break;
                    }

                    // Success. Fetch the URI of the avatar.
                    player = players.get(0);
                    Uri uri = (player != null ? player.getIconImageUri() : null);
                    if (uri == null) {
                        break;
                    }

                    // players.release() runs exactly once on each path where players is non-null:
                    // here before the image load starts, or below before the failure is reported.
                    players.release();

                    // We are good. Load the image content.
                    ImageManager.create(context).loadImage(new AvatarImageListener(smallAvatarURL), uri);
                    return;
                } while (false);

                if (players != null) {
                    players.release();
                }

                // Fail the avatar request
                notifyAvatarFetchFailed(smallAvatarURL);
            }
        }));
    }

    /**
     * Reports failure with null data and a 0x0 size, keyed by the same smallAvatarURL.
     */
    private static void notifyAvatarFetchFailed(String smallAvatarURL) {
        GPGSAvatarFetchCallback(smallAvatarURL, false, null, 0, 0);
    }

    @xtJNIAccess
    public void HSStartConversation(String metadata, int userLevel, String userDisplayName) {
        if (!((xtApplication) getApplication()).getInitialized()) {
            // can't do anything at this point
            return;
        }

    }

    /**
     * Stores id and name in static fields shared by every instance; the email is not kept.
     */
    @xtJNIAccess
    public void XTSetUserInfo(String inUserId, String inUserName, String inUserEmail) {
        userId = inUserId;
        userName = inUserName;

        validateUserInfo();
    }

    /**
     * Static, so onCreate can call it before any other setup; synchronized on the class. Any
     * exception prints a stack trace and returns null, unlike getVersionName, which returns "".
     */
    public static synchronized String readVersionName(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
