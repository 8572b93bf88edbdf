/*
 * Exercises local and push notifications under Robolectric. xtNotificationService schedules
 * records into the schedules SharedPreferences and sets AlarmManager alarms; alarms fire into the
 * service; boot broadcasts reschedule; cancelAll clears everything; and Firebase push messages and
 * tokens reach the engine. Records are JSON objects keyed by the notification id as a string,
 * holding Time in epoch milliseconds, Message and Call. Because the service does its work on
 * background tasks, runStartedService runs the service the app asked for, and waitFor spins the
 * main looper until that service stops itself.
 */
package io.bravaria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences schedules = app.getSharedPreferences("schedules", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Runs the service Android was asked to start: resolved from the manifest, created, given the intent. */
    private Service runStartedService() throws Exception {
        // Takes the oldest pending startService request, so each call handles one start, in order.
        Intent intent = shadowOf(app).getNextStartedService();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        // The class comes from the manifest entry that matches the intent, so the test runs
        // whatever service the manifest routes that action to.
        Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // create followed by startCommand with flags 0 and start id 1 follows Android's start
        // sequence for a started service.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** The service's tasks run on AsyncTask's pool; waits for them, running the main looper. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 5 ms for up to 5 s, idling the main looper each round so results posted back
        // from background tasks can run; fails with "timed out" once the deadline passes.
        for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Firing the alarm makes the app start the service, which is then run and awaited until it
     * stops itself.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarms.fireAlarm(alarm);
        final Service service = runStartedService();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        xtActivity activity = TestApp.launch();
        long before = System.currentTimeMillis();
        // The delay 90 is in seconds: the record's Time must fall between before + 90000 and now +
        // 90000 milliseconds.
        xtNotificationService.scheduleNotification(activity, 90, "Crops are ready", "harvest", 7);

        JSONObject record = new JSONObject(schedules.getString("7", null));
        long time = record.getLong("Time");
        assertTrue(time >= before + 90000 && time <= System.currentTimeMillis() + 90000);
        assertEquals("Crops are ready", record.getString("Message"));
        assertEquals("harvest", record.getString("Call"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // An RTC_WAKEUP alarm at exactly the stored Time ties the alarm to the record.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(time, alarm.triggerAtTime);

        fire(alarm);
        Notification shown = shadowOf(notifications).getNotification(7);
        // The notification goes on the default channel, its title is the app label and its text
        // the record's Message, and the record is deleted once shown.
        assertEquals("default", shown.getChannelId());
        assertEquals(app.getString(app.getApplicationInfo().labelRes),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Crops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(schedules.contains("7"));
    }

    @Test
    public void aNewScheduleOrBootRecordForAnIdPostsItsOwnMessage() throws Exception {
        xtActivity activity = TestApp.launch();
        // Id 8 is scheduled twice; whichever alarm fires next, the notification shown must carry
        // the latest message, new.
        xtNotificationService.scheduleNotification(activity, 60, "old", "c", 8);
        xtNotificationService.scheduleNotification(activity, 90, "new", "c", 8);
        fire(alarms.peekNextScheduledAlarm());
        assertEquals("new", shadowOf(notifications).getNotification(8)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        xtNotificationService.scheduleNotification(activity, 60, "old", "c", 8);
        long later = System.currentTimeMillis() + 60000;
        // Overwrites record 8 directly and reboots, so the alarm set from the boot record must
        // show boot, not the message scheduled just before.
        schedules.edit().putString("8", "{\"Time\":" + later + ",\"Message\":\"boot\",\"Call\":\"c\"}").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        fire(alarms.peekNextScheduledAlarm());
        assertEquals("boot", shadowOf(notifications).getNotification(8)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cancelAllClearsRecordsAlarmsAndShownNotifications() throws Exception {
        xtActivity activity = TestApp.launch();
        xtNotificationService.scheduleNotification(activity, 60, "a", "c", 3);
        xtNotificationService.scheduleNotification(activity, 120, "b", "c", 4);
        // showNotification posts at once under id 5, with no record; cancelAll must remove it too.
        xtNotificationService.showNotification(activity, "shown", 5);

        xtNotificationService.cancelAll(activity);
        // cancelAll does its work through a started service, so that service is run and awaited
        // before the checks.
        final Service service = runStartedService();
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        assertTrue(schedules.getAll().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootSetsFutureAlarmsAgainAndDropsPastOnes() throws Exception {
        // Record 8 is due a minute ahead; record 9 has Time 1000, one second after the epoch, so
        // it is long past.
        long later = System.currentTimeMillis() + 60000;
        schedules.edit()
                .putString("8", "{\"Time\":" + later + ",\"Message\":\"m8\",\"Call\":\"c8\"}")
                .putString("9", "{\"Time\":1000,\"Message\":\"m9\",\"Call\":\"c9\"}")
                .commit();

        // The boot broadcast is handled on the main looper, which is idled before the checks.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The past record is deleted and gets no alarm; the future one gets a single alarm at its
        // stored Time.
        assertFalse(schedules.contains("9"));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(later, set.get(0).triggerAtTime);
        // the alarm set again shows its notification when it fires
        fire(set.get(0));
        assertEquals("m8", shadowOf(notifications).getNotification(8)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void errorPathsLeaveStateAlone() throws Exception {
        // a record that is not JSON is kept and the others still handled
        schedules.edit().putString("10", "not json")
                .putString("11", "{\"Time\":1000,\"Message\":\"m\",\"Call\":\"c\"}").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The unparseable record 10 is left as it was, while the past record 11 beside it is still
        // dropped, so one bad entry does not stop the others being handled.
        assertEquals("not json", schedules.getString("10", null));
        assertFalse(schedules.contains("11"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // a restart with a null intent does nothing and does not ask to be restarted
        xtNotificationService service = Robolectric.buildService(xtNotificationService.class).create().get();
        // START_NOT_STICKY keeps Android from restarting the service again, and nothing is read,
        // deleted or shown.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(schedules.contains("10"));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Builds a MESSAGING_EVENT intent for this package: gcm.notification.body carries a
     * displayable body and message a data field, and a null argument leaves that extra out.
     */
    private Intent push(String from, String body, String message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        intent.putExtra("from", from);
        if (body != null) {
            intent.putExtra("gcm.notification.body", body);
        }
        if (message != null) {
            intent.putExtra("message", message);
        }
        return intent;
    }

    @Test
    public void pushMessagesAreShownOrHandedToTheEngine() throws Exception {
        TestApp.launch();
        // A push with a notification body is shown under id 0 and is not passed to the engine.
        app.startService(push("sender1", "Hello", null));
        runStartedService();
        assertEquals("Hello", shadowOf(notifications).getNotification(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(TestApp.engineCalls().toString().contains("handleRemoteMessage"));

        notifications.cancelAll();
        // A data-only push shows nothing and reaches the engine as handleRemoteMessage followed by
        // the sender and the message.
        app.startService(push("sender2", null, "gift"));
        runStartedService();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(TestApp.engineCalls().contains("handleRemoteMessage sender2 gift"));

    }

    @Test
    public void notificationTokenReachesTheEngine() throws Exception {
        xtActivity activity = TestApp.launch();
        // The token this instance hands out; both the refresh service and the activity's getter
        // must report this same value.
        String token = FirebaseInstanceId.getInstance().getToken();

        // INSTANCE_ID_EVENT starts the token-refresh service, which passes the token to the
        // engine.
        app.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()));
        runStartedService();
        assertTrue(TestApp.engineCalls().contains("handleTokenRefresh " + token));
        assertEquals(token, activity.FirebaseGetRemoteNotificationToken());

        // a token that comes after the short wait: the instance is held busy past it
        final String late;
        // Holding the instance's monitor keeps the activity's token fetch busy past its short
        // wait, so the getter returns null; once the lock is released the fetch completes and the
        // token reaches the engine a second time.
        synchronized (FirebaseInstanceId.getInstance()) {
            late = activity.FirebaseGetRemoteNotificationToken();
        }
        assertNull(late);
        // A count rather than contains, because the first refresh already logged this same line.
        waitFor(() -> count(TestApp.engineCalls(), "handleTokenRefresh " + token) == 2);

        // the same for a refresh: the late token still reaches the engine
        synchronized (FirebaseInstanceId.getInstance()) {
            // The refresh service runs while the instance is held, so its token also arrives late,
            // as a third line.
            app.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()));
            runStartedService();
        }
        waitFor(() -> count(TestApp.engineCalls(), "handleTokenRefresh " + token) == 3);
    }

    /**
     * Exact-match count of a line among the engine calls; 0 when it is absent.
     */
    private static int count(List<String> lines, String line) {
        int n = 0;
        for (String l : lines) {
            n += l.equals(line) ? 1 : 0;
        }
        return n;
    }
}
