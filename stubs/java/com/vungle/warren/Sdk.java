// Stand-in for the Vungle ad SDK's entry point: init logs the app id and placements it is given and answers the callback.
package com.vungle.warren;

import android.content.Context;
import android.util.Log;

import java.util.Collection;

public final class Sdk {

    private Sdk() {
    }

    public static void init(Collection<String> placements, String appId, Context context, InitCallback callback) {
        Log.i("Vungle", "init " + appId + " " + placements);
        if (appId == null || appId.isEmpty() || placements == null || placements.isEmpty() || context == null) {
            callback.onError(new IllegalArgumentException("app id, placements and context are required"));
        } else {
            callback.onSuccess();
        }
    }
}
