package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules the next replay of the stored requests: an alarm that wakes
 * UploadActionsBroadcastReceiver, which starts SyncCheckInService. A new schedule replaces the
 * pending one.
 */
public class UploadIntentHelper {
    public static final long INTERVAL = 60 * 1000L;

    private final AlarmManager alarmManager;
    private final Context context;

    public UploadIntentHelper(AlarmManager alarmManager, Context context) {
        this.alarmManager = alarmManager;
        this.context = context;
    }

    public void scheduleUpload() {
        Intent intent = new Intent(context, UploadActionsBroadcastReceiver.class).setAction(SyncCheckInService.ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SyncCheckInService.NOTIFICATION_REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, pendingIntent);
    }
}
