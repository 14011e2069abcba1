package com.dalmeria.inevent.offlinesync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Woken by UploadIntentHelper's alarm: starts SyncCheckInService holding a wake lock, which the
 * service releases with completeWakefulIntent when its run ends.
 */
public class UploadActionsBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, SyncCheckInService.class).setAction(SyncCheckInService.ACTION));
    }
}
