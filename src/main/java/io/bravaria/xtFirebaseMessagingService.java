/*
 * Handles incoming push messages. A notification payload is shown as a system notification that
 * opens xtActivity, and a "message" entry in the data payload is passed with the sender id to
 * native code. One message can take both paths.
 */
package io.bravaria;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.foreversaturn.pockettown.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class xtFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("xtFirebaseMsgService", "onMessageReceived: from=" + remoteMessage.getFrom());

        // log the data payload
        Log.d("xtFirebaseMsgService", "Payload: " + remoteMessage.getData());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("xtFirebaseMsgService", "Notification body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody());
        }

        Map<String, String> payload = remoteMessage.getData();
        String msg;
        // The assignment inside the condition means a data payload without a "message" key passes
        // nothing to native code.
        if (payload != null && (msg = payload.get("message")) != null) {
            handleRemoteMessage(remoteMessage.getFrom(), msg);
        }
    }

    private void showNotification(String body) {
        Intent intent = new Intent(this, xtActivity.class);
        // CLEAR_TOP reuses an xtActivity already in the task by closing the activities above it,
        // rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes the intent usable once, so a second use of the same pending intent
        // does nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = NotificationChannelHelper.getChannelId(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        builder.setSmallIcon(R.drawable.notification_icon);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(largeIcon);

        builder.setContentTitle("Pocket Town")
            .setContentText(body)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
            .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each new notification replaces one still shown instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, builder.build());
    }




    /**
     * Implemented in native code; calling it before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void handleRemoteMessage(String fromId, String msg);


}
