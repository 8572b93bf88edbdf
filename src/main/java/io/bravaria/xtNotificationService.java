/*
 * Schedules local notifications and shows them for native code. scheduleNotification writes each
 * entry as JSON to the "schedules" preferences under its id, then sets a wake-up alarm that starts
 * this service with set=true; cancelAll starts the service with set=false. For each start, the
 * service holds a partial wake lock, counts the running task and runs either ShowNotificationTask
 * or CancelAllTask on the thread pool. When the count falls to zero the service stops itself, and
 * onDestroy releases the lock. The "schedules" file links scheduling and cancelling, since its
 * keys are the alarm request codes.
 */
package io.bravaria;

import android.app.AlarmManager;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.foreversaturn.pockettown.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@xtJNIAccess
public class xtNotificationService extends Service {

    /**
     * Created on the first intent and held until onDestroy, so the device stays awake while a task
     * runs; the last running task calls stopSelf when done.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Raised in handleIntent and lowered in onPostExecute. Both run on the main thread, so no
     * other thread touches it.
     */
    private int runningTasks = 0;

    /**
     * Bundles the context and intent because AsyncTask takes a single argument type.
     */
    private class TaskArgs {
        public final Context context;
        public final Intent intent;

        TaskArgs(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }
    }

    private class ShowNotificationTask extends AsyncTask<TaskArgs, Void, Void> {

        protected Void doInBackground(TaskArgs... args) {
            TaskArgs taskArgs = args[0];
            Context context = taskArgs.context;
            Intent intent = taskArgs.intent;

            //-- read input data
            int id = intent.getIntExtra("id", 0xd00d);
            String msg = intent.getStringExtra("msg");
            String call = intent.getStringExtra("call");

            //-- remove the scheduled event

            SharedPreferences schedules = getSharedPreferences("schedules", Context.MODE_PRIVATE);
            // The key is the decimal id, the same form scheduleNotification writes, so the entry
            // shown is the one removed.
            schedules.edit().remove("" + id).apply();

            //-- post to tray
            showNotification(context, msg, id);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Runs on the main thread after posting; once no task runs, onDestroy releases the
            // wake lock.
            stopAfterShow();
        }

        protected void stopAfterShow() {
            // Each finished task lowers the count. With two overlapping intents the count goes 2,
            // then 1, then 0, and only the last task calls stopSelf.
            if (--runningTasks == 0) stopSelf();
        }
    }

    private class CancelAllTask extends AsyncTask<TaskArgs, Void, Void> {

        @Override
        protected Void doInBackground(TaskArgs... args) {
            TaskArgs taskArgs = args[0];
            Context context = taskArgs.context;

            SharedPreferences schedules = getSharedPreferences("schedules", Context.MODE_PRIVATE);
            // The keys are copied before clear, because they are still needed to find each alarm.
            Map<String, ?> events = schedules.getAll();
            schedules.edit().clear().apply();

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent cancelIntent = new Intent(context, xtNotificationService.class);
            PendingIntent alarmIntent;
            for (String key : events.keySet()) {
                // Integer.decode turns key "42" back into request code 42. FLAG_NO_CREATE returns
                // null when no matching PendingIntent exists. Intent matching ignores extras, so
                // this extra-less intent still finds the alarm that was scheduled with extras.
                alarmIntent = PendingIntent.getService(context, Integer.decode(key), cancelIntent, PendingIntent.FLAG_NO_CREATE);
                if (alarmIntent != null) {
                    try {
                        alarmMgr.cancel(alarmIntent);
                    } catch (SecurityException e) {
                    }
                }
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {
                // Removes every notification this app has posted, not just the scheduled ones.
                notificationManager.cancelAll();
            } catch (SecurityException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            stopAfterCancel();
        }

        protected void stopAfterCancel() {
            if (--runningTasks == 0) stopSelf();
        }
    }

    private void handleIntent(Intent intent) {
        // The lock is acquired once, on the first intent; later intents reuse it until onDestroy.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xtNotificationService");
            wakeLock.acquire();
        }

        TaskArgs taskArgs = new TaskArgs(this, intent);
        runningTasks++;

        // A missing "set" extra reads as false, so any intent without it cancels everything.
        if (intent.getBooleanExtra("set", false)) {
            // Tasks run in parallel on the shared pool rather than on AsyncTask's default serial
            // executor.
            new ShowNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskArgs);
        } else {
            new CancelAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskArgs);
        }
    }

    /**
     * Static, so it can be called without a service instance. Tapping the notification opens
     * xtActivity as the launcher entry, and auto-cancel removes it from the tray. The title is the
     * app's label.
     */
    public static void showNotification(Context context, String message, int id) {
        Intent mainIntent = new Intent(context, xtActivity.class);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NotificationChannelHelper.getChannelId(context))
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // id allows updating the notification later on.
        notificationManager.notify(id, builder.build());
    }

    @xtJNIAccess
    static void scheduleNotification(NativeActivity gameActivity, int seconds, String message, String call, int id) {
        long currentTime = System.currentTimeMillis();
        // The 1000L makes the multiplication long, so large second counts don't overflow int: 90
        // seconds gives now + 90000 ms.
        long scheduledTime = currentTime + (seconds * 1000L);

        //-- write scheduled events
        JSONObject jsonValues = new JSONObject();
        try {
            jsonValues.put("Time", scheduledTime);
            jsonValues.put("Message", message);
            jsonValues.put("Call", call);

            SharedPreferences schedules = gameActivity.getSharedPreferences("schedules", Context.MODE_PRIVATE);
            // Scheduling the same id again overwrites its entry, just as the alarm below replaces
            // the earlier one.
            schedules.edit().putString("" + id, jsonValues.toString()).apply();

            AlarmManager alarmMgr = (AlarmManager) gameActivity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(gameActivity, xtNotificationService.class);
            intent.putExtra("set", true);
            intent.putExtra("id", id);
            intent.putExtra("msg", message);
            intent.putExtra("call", call);

            // The request code is the id, so one alarm exists per id. cancel before set drops an
            // earlier alarm for the same id; FLAG_UPDATE_CURRENT gives it the new extras.
            PendingIntent pendingIntent = PendingIntent.getService(gameActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                alarmMgr.cancel(pendingIntent);
                // RTC_WAKEUP uses wall-clock time and wakes the device. If either alarm call
                // throws SecurityException, the exception is ignored and the preferences entry
                // written above remains.
                alarmMgr.set(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
            } catch (SecurityException e) {
            }
        } catch (JSONException ex) {
            // Any JSONException skips both the preferences write and the alarm.
            Log.e("xtNotificationService", "JSONException", ex);
        }
    }

    @xtJNIAccess
    static void cancelAll(NativeActivity gameActivity) {
        Intent intent = new Intent(gameActivity, xtNotificationService.class);
        intent.putExtra("set", false);
        try {
            // If starting the service throws either exception, the exception is swallowed and no
            // cancellation happens.
            gameActivity.startService(intent);
        } catch (IllegalStateException e) {
        } catch (SecurityException e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY is returned on both paths, so after the process is killed the system
        // does not restart the service; only new intents, such as pending alarms, start it again.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        handleIntent(intent);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Runs after the last task's stopSelf, so the lock is held for as long as any task runs.
        super.onDestroy();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}
