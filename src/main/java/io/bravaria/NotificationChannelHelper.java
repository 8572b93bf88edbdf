/*
 * Registers the app's single "default" notification channel once per process on Android O and
 * later and returns its id; older versions get the same fixed id without any channel. The channel
 * is cached in a static field under a lock, so concurrent first calls create it only once.
 */
package io.bravaria;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

class NotificationChannelHelper {
    private static final Object LOCK = new Object();
    private static NotificationChannel defaultChannel = null;

    public static String getChannelId(Context context) {
        // NotificationChannel exists only from API level 26, so older devices never reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createDefaultChannel(context).getId();
        } else {
            return "default";
        }
    }

    public static void ensureChannel(Context context) {
        getChannelId(context);
    }

    /**
     * The channel is cached even when registration throws, so a failed registration is not retried
     * on later calls.
     */
    private static NotificationChannel createDefaultChannel(Context context) {
        synchronized (LOCK) {
            if (defaultChannel == null) {
                defaultChannel = new NotificationChannel("default", "Notifications", NotificationManager.IMPORTANCE_HIGH);
                defaultChannel.setDescription("Game Notifications");
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    notificationManager.createNotificationChannel(defaultChannel);
                } catch (RuntimeException e) {
                    // Failures are ignored.
                }
            }
        }
        return defaultChannel;
    }

}
