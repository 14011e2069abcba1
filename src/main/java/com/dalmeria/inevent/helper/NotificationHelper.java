/*
 * Schedules local reminders for an event's activities and shows them when they fire. setupForEvent
 * reads the event's lectures from the local database. For each approved lecture whose reminder
 * time is still ahead, it sets a wake-up alarm whose broadcast carries the activity ID, the event
 * name and the lecture name as extras. Receiver turns that broadcast into a notification keyed by
 * the same activity ID, and tapping the notification opens MainActivity.
 */
package com.dalmeria.inevent.helper;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;

import java.sql.SQLException;

/**
 * Offline push: the device itself reminds the user of their activities shortly before each starts.
 */
public class NotificationHelper {

    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000), subtracted from each lecture's start.
     */
    private static final long AHEAD_MILLIS = 10 * 60 * 1000L;
    /**
     * The same ID is used when creating the channel and when building each notification, because
     * on Android O and later a notification must name an existing channel to be shown.
     */
    private static final String CHANNEL = "schedule";

    /**
     * An alarm ten minutes before each stored activity of the event that the user joined (approved
     * "1") and that is still to come; setting it again replaces the earlier one.
     */
    public static void setupForEvent(Event event, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            for (Lecture lecture : ContentHelper.getDbHelper(context).getLectureDao().queryForEq("eventID", event.getEventID())) {
                // Lecture dates are in seconds, so they are scaled to milliseconds first: a start
                // of 1000000 s becomes 1000000000 ms, and minus 600000 the alarm fires at
                // 999400000 ms.
                long at = lecture.getDate() * 1000L - AHEAD_MILLIS;
                if ("1".equals(lecture.getApproved()) && at > System.currentTimeMillis()) {
                    Intent intent = new Intent(context, Receiver.class)
                            .putExtra("id", lecture.getActivityID())
                            .putExtra("title", event.getName())
                            .putExtra("text", lecture.getName());
                    // The request code is the activity ID, so each lecture has its own
                    // PendingIntent. With FLAG_UPDATE_CURRENT, a repeat call for the same lecture
                    // refreshes the extras, and set() replaces the alarm already pending for it.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, at, PendingIntent.getBroadcast(context,
                            lecture.getActivityID(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O, and creating one whose ID already exists keeps
            // the existing channel, so this can run on every broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
            // The notification ID is the activity ID, so a later reminder for the same activity
            // replaces the earlier one; a missing extra falls back to 0. Auto-cancel removes the
            // notification once tapped.
            manager.notify(intent.getIntExtra("id", 0), new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("text"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
