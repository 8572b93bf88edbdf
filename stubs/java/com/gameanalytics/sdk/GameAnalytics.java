// Stand-in for the GameAnalytics SDK: logs the build, the game key and each event with its fields; sends nothing.
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    public static void configureBuild(String build) {
        Log.i(TAG, "build " + build);
    }

    public static void initializeWithGameKey(Activity activity, String gameKey, String secretKey) {
        Log.i(TAG, "initialize " + gameKey);
    }

    /**
     * Events are logged here even before initializeWithGameKey and with no check of the event id,
     * whereas GameAnalytics drops events sent before it is initialized.
     */
    public static void addDesignEventWithEventId(String eventId) {
        Log.i(TAG, "design " + eventId);
    }

    public static void addDesignEventWithEventId(String eventId, double value) {
        Log.i(TAG, "design " + eventId + " " + value);
    }

    public static void addBusinessEventWithCurrency(String currency, int amount, String itemType,
            String itemId, String cartType, String receipt, String store, String signature) {
        Log.i(TAG, "business " + currency + " " + amount + " " + itemType + " " + itemId + " "
                + cartType + " " + receipt + " " + store + " " + signature);
    }

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status,
            String progression) {
        Log.i(TAG, "progression " + status + " " + progression);
    }
}
