// Stand-in for the consent SDK: the IBA consent answer kept in shared preferences; explicit consent required until one is kept.
package com.consent.core.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class UserConsent {
    private static final String KEY = "iba_consent";

    public interface ResultListener {
        void onResult(boolean result);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user_consent", Context.MODE_PRIVATE);
    }

    public static boolean isExplicitConsentRequired(Context context) {
        return !prefs(context).contains(KEY);
    }

    public static boolean getIBAConsent(Context context) {
        return prefs(context).getBoolean(KEY, false);
    }

    public static void setIBAConsent(Context context, boolean agreed) {
        prefs(context).edit().putBoolean(KEY, agreed).apply();
    }

    public static void requestInitialResult(Context context, final ResultListener listener) {
        final boolean required = isExplicitConsentRequired(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(required);
            }
        });
    }
}
