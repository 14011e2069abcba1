/*
 * Builds the two notification stages of a background upload under one title and hands out the
 * system NotificationManager to post them. The constructor registers a low-importance channel on
 * Android 8.0 and later, and both builders name that channel; a caller adds its own text and posts
 * the result through getNotificationManager().
 */
package com.dalmeria.inevent.offlinesync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Builders for the background upload notifications (started, done) under one title.
 */
public class OfflineSyncNotificationHelper {
    /**
     * Channel id shared by both builders; NotificationCompat ignores it below Android 8.0.
     */
    private static final String CHANNEL_ID = "offline_sync";

    private final String title;
    private final Context context;
    private final NotificationManager notificationManager;

    public OfflineSyncNotificationHelper(String title, Context context) {
        this.title = title;
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The title is also the channel's user-visible name; IMPORTANCE_LOW shows it without
            // sound.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public NotificationCompat.Builder getNotificationBuilderUpload() {
        // A max of 0 with indeterminate true shows a moving bar with no percentage, and ongoing
        // keeps it from being swiped away.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(title)
                .setProgress(0, 0, true)
                .setOngoing(true);
    }

    public NotificationCompat.Builder getNotificationBuilderUploadDone() {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(title)
                .setAutoCancel(true);
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
