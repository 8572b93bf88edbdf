package io.bravaria;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// re-registers the saved local notification schedules with the AlarmManager
public class xtBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each key is a notification id that Integer.decode can parse, such as "42" or "0x2A".
        // Each value is JSON with Time (epoch milliseconds), Message and Call.
        SharedPreferences schedules = context.getSharedPreferences("schedules", Context.MODE_PRIVATE);
        Map<String, ?> savedSchedules = schedules.getAll();
        for (String id : savedSchedules.keySet()) {
            // load back the schedule from persistent storage
            String savedJsonSchedule = (String) savedSchedules.get(id);
            try {
                JSONObject schedule = new JSONObject(savedJsonSchedule);
                long time = schedule.getLong("Time");
                // if the time is in the past then we don't care. Just
                // filter it out from the persistent storage
                if (time <= System.currentTimeMillis()) {
                    schedules.edit().remove(id).apply();
                } else {
                    String msg = schedule.getString("Message");
                    String call = schedule.getString("Call");
                    int notificationId = Integer.decode(id);
                    // register the schedule
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent notificationIntent = new Intent(context, xtNotificationService.class);
                    notificationIntent.putExtra("set", true);
                    notificationIntent.putExtra("id", notificationId);
                    notificationIntent.putExtra("msg", msg);
                    notificationIntent.putExtra("call", call);
                    // The same component and request code give an equal PendingIntent whatever the
                    // extras are. That lets cancel drop an alarm set earlier for this id before
                    // the new one is set, and FLAG_UPDATE_CURRENT gives it this record's extras.
                    PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                }
            } catch (JSONException e) {
                Log.e("xtNotificationService", "JSONException", e);
            }
        }
    }
}
