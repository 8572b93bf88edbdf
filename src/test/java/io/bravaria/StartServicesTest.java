/*
 * Checks what the app sets up at start: CrashReport, AppsFlyer and GameAnalytics init logs,
 * version info, the install-referrer token, the AppsFlyer referral-token query, user consent, Play
 * sign-in on later starts, attribution events, referral links and GameAnalytics event forwarding.
 * newProcess rebuilds the manifest's application class the way a new process does, against a store
 * install-referrer service registered through the shadow package manager; newInstall first wipes
 * the settings preferences. Those settings hold the referrer token, the consent answer and the
 * sign-in flag across launches. Conversion data is static on AppsFlyerLib and is cleared after
 * every test.
 */
package io.bravaria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.foreversaturn.pockettown.R;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {

    @After
    public void noStoreData() {
        // tokenAnswers sets static conversion data on AppsFlyerLib, so it is cleared here or it
        // would leak into the next test.
        AppsFlyerLib.setConversionData(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The Play Store with its install-referrer service, which answers with this referrer or none. */
    private static void playStoreReferrer(final String referrer) {
        // The component a referrer client binds to: the store's GetInstallReferrerService,
        // reachable through the BIND_GET_INSTALL_REFERRER_SERVICE action.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        packages.getInternalMutablePackageInfo(service.getPackageName()).versionCode = 80837300;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle getInstallReferrer(Bundle request) {
                        Bundle details = new Bundle();
                        // A null referrer still puts the key, with a null value.
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    /**
     * A new process of this install with the store's referrer: the manifest's application class
     * made, attached and started as Android does, and made the process's application.
     */
    private static void newProcess(String referrer) throws Exception {
        playStoreReferrer(referrer);
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        // Creates a new instance of the manifest's application class attached to the current base
        // context, then runs its onCreate, which starts the referrer check.
        Application app = Instrumentation.newApplication(
                Class.forName(base.getApplicationInfo().className), base);
        new Instrumentation().callApplicationOnCreate(app);
        // Later code that reads RuntimeEnvironment.application gets the new instance.
        RuntimeEnvironment.application = app;
        // Idling lets the referrer answer, which arrives through a service binding, be handled
        // before the test reads settings.
        idle();
    }

    /** A fresh install: the first start's own referrer check done, then its record wiped. */
    private static void newInstall(String referrer) throws Exception {
        // Lets the earlier start finish its own referrer check first, so its write cannot land
        // after the wipe.
        idle();
        settings().edit().clear().commit();
        newProcess(referrer);
    }

    @Test
    public void startSetsUpTheServices() {
        xtActivity activity = TestApp.launch();
        assertTrue(TestApp.logs("CrashReport").contains("initCrashReport YOUR_BUGLY_APP_ID false"));
        assertTrue(TestApp.logs("AppsFlyer").contains("init " + activity.getString(R.string.appsflyer_developer_key)));
        assertTrue(TestApp.logs("AppsFlyer").contains("startTracking " + activity.getString(R.string.appsflyer_developer_key)));
        // the manifest's versionName and versionCode
        assertEquals("1.0", activity.getVersionName());
        assertEquals(1, activity.getVersionCode());
        assertEquals(Arrays.asList("build android " + activity.getVersionName(),
                "initialize " + activity.getString(R.string.gameanalytics_game_key)), TestApp.logs("GameAnalytics"));
    }

    @Test
    public void installReferrerTokenIsKeptOncePerInstall() throws Exception {
        idle();
        // the manifest's application started with no referrer from the store
        assertEquals("<none>", settings().getString("xt_rtoken", null));

        // The xt_af_rtoken parameter is URL-decoded, so ab%2Bc is stored as ab+c, and other
        // parameters are ignored.
        newInstall("utm_source=x&xt_af_rtoken=ab%2Bc");
        assertEquals("ab+c", settings().getString("xt_rtoken", null));
        // A later process of the same install keeps the first token and ignores the new referrer.
        newProcess("xt_af_rtoken=other");
        assertEquals("ab+c", settings().getString("xt_rtoken", null));

        newInstall("utm_source=x&xt_af_rtoken=%zz&xt_af_rtoken=ok");
        assertEquals("<none>", settings().getString("xt_rtoken", null));
    }

    /** Starts the launcher activity; the engine asks for the referral token while it is created. */
    private static List<String> tokenAnswers(Map<String, String> conversionData) throws Exception {
        // The conversion data AppsFlyerLib reports for this run; null means none.
        AppsFlyerLib.setConversionData(conversionData);
        ShadowLog.clear();
        ActivityController<xtActivity> start = Robolectric.buildActivity(xtActivity.class).create();
        TestApp.call(xtSystem.class, "init", start.get());
        // Asked after create and init but before start, while no conversion data has come, so it
        // gets no answer yet.
        TestApp.call(xtSystem.class, "appsFlyerBeginQueryReferralToken");
        assertFalse(TestApp.engineCalls().toString().contains("appsFlyerReferralTokenQueryComplete"));
        // Starting and resuming lets the conversion data arrive, and the pending query is answered
        // then.
        start.start().resume().visible();
        idle();
        // a query after the data came is answered at once
        TestApp.call(xtSystem.class, "appsFlyerBeginQueryReferralToken");
        List<String> answers = new ArrayList<>();
        for (String call : TestApp.engineCalls()) {
            if (call.startsWith("appsFlyerReferralTokenQueryComplete")) {
                answers.add(call);
            }
        }
        return answers;
    }

    @Test
    public void referralTokenComesOnceConversionDataHasArrived() throws Exception {
        // The conversion data's own xt_af_rtoken, conv, wins over the referrer's ref.
        List<String> expected = Collections.nCopies(2, "appsFlyerReferralTokenQueryComplete conv");
        newInstall("xt_af_rtoken=ref");
        assertEquals(expected, tokenAnswers(Collections.singletonMap("xt_af_rtoken", "conv")));

        newInstall("xt_af_rtoken=ref");
        // With no conversion data, the stored referrer token ref is the answer.
        expected = Collections.nCopies(2, "appsFlyerReferralTokenQueryComplete ref");
        assertEquals(expected, tokenAnswers(null));

        newInstall(null);
        // Organic conversion data and no referrer give the literal answer null.
        expected = Collections.nCopies(2, "appsFlyerReferralTokenQueryComplete null");
        assertEquals(expected, tokenAnswers(Collections.singletonMap("af_status", "Organic")));
    }

    @Test
    public void consentIsAskedUntilAnsweredAndKeptAcrossStarts() {
        xtActivity first = TestApp.launch();
        // true on the first launch: with no stored answer, explicit consent is required.
        assertTrue(TestApp.engineCalls().contains("UserConsentInitialResultAvailable true"));
        assertTrue(first.UserConsentIsExplicitConsentRequired());
        // Any answer, even false, ends the requirement; the last value set, true, is the one the
        // second launch reads.
        first.UserConsentSetIBAConsent(false);
        assertFalse(first.UserConsentIsExplicitConsentRequired());
        assertFalse(first.UserConsentGetIBAConsent());
        first.UserConsentSetIBAConsent(true);

        ShadowLog.clear();
        xtActivity second = TestApp.launch();
        // The stored answer is found at start, so the initial result is false.
        assertTrue(TestApp.engineCalls().contains("UserConsentInitialResultAvailable false"));
        assertFalse(second.UserConsentIsExplicitConsentRequired());
        assertTrue(second.UserConsentGetIBAConsent());
    }

    /** The Play sign-in screen the connected client opens for a player not yet signed in. */
    private static boolean signInShown(xtActivity activity) {
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // Only an activity started for a result with the GOOGLE_SIGN_IN action counts, and the
        // lookup consumes the entry.
        return shown != null && "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(shown.intent.getAction());
    }

    @Test
    public void consentOptionalsEnablePlaySignInNowAndOnLaterStarts() {
        xtActivity activity = TestApp.launch();
        assertFalse(signInShown(activity));
        // Consent to optionals opens sign-in now and stores xt_init_googleplaysignin_at_init, so
        // the next launch opens it too; the engine is also asked for a speculative pause of 1000.
        activity.UserConsentInitializeOptionals();
        idle();
        assertTrue(signInShown(activity));
        assertTrue(settings().getBoolean("xt_init_googleplaysignin_at_init", false));
        assertTrue(TestApp.engineCalls().contains("XTSetSpeculativeActivityPauseForDuration 1000"));

        assertTrue(signInShown(TestApp.launch()));
    }

    @Test
    public void attributionEventsAndReferralLinks() {
        xtActivity activity = TestApp.launch();
        Map<String, Object> properties = new HashMap<>();
        properties.put("level", 3);
        // Properties appear in the log as the map's toString.
        activity.AppsFlyerLogEvent("level_up", properties);
        assertTrue(TestApp.logs("AppsFlyer").contains("event level_up {level=3}"));

        // The completion line ends with the link; Uri decodes its query, which carries the token
        // as xt_af_rtoken and the second argument as c.
        activity.AppsFlyerBeginCreateReferralLink("tok+1", "spring");
        List<String> calls = TestApp.engineCalls();
        String prefix = "AppsFlyerReferralLinkGenerationComplete tok+1 spring ";
        // Checked with no idling, so the link is reported before AppsFlyerBeginCreateReferralLink
        // returns and is the last engine line.
        assertTrue(calls.get(calls.size() - 1).startsWith(prefix));
        Uri link = Uri.parse(calls.get(calls.size() - 1).substring(prefix.length()));
        assertEquals("tok+1", link.getQueryParameter("xt_af_rtoken"));
        assertEquals("spring", link.getQueryParameter("c"));
    }

    @Test
    public void analyticsGetsEventsOnlyAfterInitialize() throws Exception {
        // a fresh process: the bridge has not been initialized yet
        Field initialized = TestApp.field(xtGameAnalytics.class, "initialized");
        // initialized is static, and a launch in an earlier test may have set it, so it is reset
        // to match a fresh process.
        initialized.setBoolean(null, false);
        TestApp.call(xtGameAnalytics.class, "designEvent", "early");
        TestApp.call(xtGameAnalytics.class, "progressionCompleteEvent", "early");
        // Events sent before initialize produce no GameAnalytics log lines.
        assertTrue(TestApp.logs("GameAnalytics").isEmpty());

        TestApp.launch();
        ShadowLog.clear();
        TestApp.call(xtGameAnalytics.class, "designEvent", "tutorial:done");
        TestApp.call(xtGameAnalytics.class, "designEventWithValue", "coins", 12.5f);
        // The business event adds google_play between the receipt and the signature, and the
        // amount 199 passes through unchanged.
        TestApp.call(xtGameAnalytics.class, "businessEvent", "USD", 199, "gems", "gems_100", "shop", "rcpt", "sig");
        TestApp.call(xtGameAnalytics.class, "progressionCompleteEvent", "level_3");
        // Exactly these four lines, in call order; progressionCompleteEvent logs with status
        // Complete.
        assertEquals(Arrays.asList("design tutorial:done", "design coins 12.5",
                "business USD 199 gems gems_100 shop rcpt google_play sig",
                "progression Complete level_3"), TestApp.logs("GameAnalytics"));
    }
}
