/*
 * Forwards analytics calls from native code to the GameAnalytics SDK. initialize reads a version
 * prefix, a game key and a secret key from app string resources, configures the build string,
 * starts the SDK and then sets the static initialized flag. Each annotated method logs its
 * arguments first, and the event methods forward to the SDK only once that flag is set. Events
 * sent before initialize has run are logged and then dropped, not queued, so initialize must come
 * first.
 */
package io.bravaria;

import android.app.Activity;
import android.app.NativeActivity;
import android.util.Log;

import com.foreversaturn.pockettown.R;
import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GameAnalytics;

@xtJNIAccess
public class xtGameAnalytics {

    /**
     * Shared by every entry point; only initialize sets it, and nothing in this class clears it
     * again.
     */
    private static boolean initialized = false;

    @xtJNIAccess
    private static void resume(NativeActivity activity) {
        Log.v("xtGameAnalytics", "into resume");

        if (!initialized) {
            return;
        }
    }

    @xtJNIAccess
    private static void pause() {
        Log.v("xtGameAnalytics", "into pause");

        if (!initialized) {
            return;
        }
    }

    public static void initialize(Activity activity, String appVersion) {
        Log.v("xtGameAnalytics", "into init: appVersion = " + appVersion);
        // The prefix is joined directly to the version with no separator added: a prefix of "p-"
        // and appVersion "3.1" give "p-3.1".
        String buildString = activity.getString(R.string.gameanalytics_version_prefix) + appVersion;
        String gameKey = activity.getString(R.string.gameanalytics_game_key);
        String secretKey = activity.getString(R.string.gameanalytics_secret_key);
        // The build is configured before the SDK starts. The flag is set only after both calls
        // return, so if either throws, events stay disabled.
        GameAnalytics.configureBuild(buildString);
        Log.v("xtGameAnalytics", "initializeWithGameKey: gameKey " + gameKey);
        GameAnalytics.initializeWithGameKey(activity, gameKey, secretKey);
        initialized = true;
    }

    @xtJNIAccess
    private static void designEventWithValue(String eventName, float value) {
        Log.v("xtGameAnalytics", "into designEventWithValue: eventId = " + eventName);
        Log.v("xtGameAnalytics", "into designEventWithValue: value = " + value);

        if (!initialized) {
            return;
        }
        GameAnalytics.addDesignEventWithEventId(eventName, value);
    }

    @xtJNIAccess
    private static void designEvent(String eventName) {
        Log.v("xtGameAnalytics", "into designEvent: eventId = " + eventName);

        if (!initialized) {
            return;
        }
        GameAnalytics.addDesignEventWithEventId(eventName);
    }

    @xtJNIAccess
    private static void businessEvent(String currency, int amount, String itemType, String itemId, String cartType, String receipt, String signature) {
        Log.v("xtGameAnalytics", "into businessEvent: currency = " + currency);
        Log.v("xtGameAnalytics", "into businessEvent: amountCents = " + amount);
        Log.v("xtGameAnalytics", "into businessEvent: itemType = " + itemType);
        Log.v("xtGameAnalytics", "into businessEvent: itemId = " + itemId);
        Log.v("xtGameAnalytics", "into businessEvent: purchaseLocation = " + cartType);
        Log.v("xtGameAnalytics", "into businessEvent: receipt = " + receipt);
        Log.v("xtGameAnalytics", "into businessEvent: signature = " + signature);

        if (!initialized) {
            return;
        }
        // The amount passes through unchanged, and the log labels it in cents. The store argument
        // is always "google_play", and cartType fills the SDK's cart-type slot (the log calls it
        // purchase location).
        GameAnalytics.addBusinessEventWithCurrency(currency, amount, itemType, itemId, cartType, receipt, "google_play", signature);
    }

    @xtJNIAccess
    private static void progressionCompleteEvent(String name) {
        Log.v("xtGameAnalytics", "progression complete event: progression=" + name);

        if (!initialized) {
            return;
        }
        // Only the Complete status is ever sent, with the single progression name given.
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, name);
    }

}
