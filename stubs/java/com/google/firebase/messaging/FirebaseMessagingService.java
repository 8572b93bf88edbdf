// Stand-in for Firebase Cloud Messaging's service: each start intent ("from", "gcm.notification.body", data extras) becomes a RemoteMessage for onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    static final String EXTRA_FROM = "from";
    static final String EXTRA_BODY = "gcm.notification.body";

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Map<String, String> data = new HashMap<String, String>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    if (!key.equals(EXTRA_FROM) && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                        data.put(key, String.valueOf(extras.get(key)));
                    }
                }
            }
            // Every start calls onMessageReceived, notification or not, while FCM itself shows a
            // notification message when the app is in the background.
            onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_FROM), data, intent.getStringExtra(EXTRA_BODY)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
