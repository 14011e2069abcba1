/*
 * Replays offline requests saved as PendingRequest rows. onHandleIntent loads the rows still
 * marked unsent and rebuilds the first one into its request object by reflection. It posts that
 * object on the default EventBus and then returns, leaving the run open. Each
 * OnRequestSuccessEvent or OnRequestFailedEvent that follows marks the current row sent and moves
 * tryNextPendingRequest to the next row. After the last row, the run unregisters, shows a done
 * notification, schedules the next upload and completes the wakeful intent. The iterator, the
 * current row and the intent are the state these callbacks share.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncCheckInService extends IntentService {
    /**
     * Passed to IntentService as the name of its worker thread.
     */
    public static final String ACTION = "com.dalmeria.inevent.offlinesync.SYNC_CHECK_IN_SERVICE";
    /**
     * Both notifications use this one id, so the done notice replaces the started notice in place.
     */
    public static final int NOTIFICATION_REQ_CODE = 98113;
    /**
     * The iterator and currentPendingRequest carry the replay state across the asynchronous
     * callbacks, which take their turns. Both are null when no replay is running.
     */
    private Iterator<PendingRequest> pendingRequestIterator;
    private PendingRequest currentPendingRequest;
    /**
     * Kept so tryNextPendingRequest can complete the wakeful intent after onHandleIntent has
     * already returned.
     */
    private Intent intent;

    public SyncCheckInService() {
        super(ACTION);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.intent = intent;
        // Registers before anything is posted, so an answer to the first replayed request can't be
        // missed.
        EventBusHelper.register(EventBus.getDefault(), this);
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(getApplicationContext());
        Log.d("SCIS", "onHandleIntent");

        try {
            Dao<PendingRequest,Integer> pendingRequestDao = dbHelper.getPendingRequestDao();

            // Rows that an earlier run marked sent are never loaded again.
            List<PendingRequest> pendingRequests = pendingRequestDao.queryBuilder().where().eq("sended",false).query();
            if(!pendingRequests.isEmpty()){
                Log.d("SCIS", "notEmpty");
                OfflineSyncNotificationHelper notificationHelper = new OfflineSyncNotificationHelper(getString(R.string.sync_checkins_title),getApplicationContext());
                NotificationCompat.Builder builder = notificationHelper.getNotificationBuilderUpload();
                builder.setContentText(getString(R.string.checkin_background_upload_started));
                notificationHelper.getNotificationManager().notify(NOTIFICATION_REQ_CODE, builder.build());

                pendingRequestIterator = pendingRequests.iterator();
                // The list is non-empty here, so next() can't throw; later rows are taken by
                // tryNextPendingRequest as answers arrive.
                currentPendingRequest = pendingRequestIterator.next();

                sendPendingRequest();
                // The run is still going: the bus callbacks finish it and complete the wakeful
                // intent.
                return;
            }
        } catch (SQLException e) {
            // A failed query ends the run the same way as an empty list.
            e.printStackTrace();
        }
        // Nothing was sent, so no answer will end the run: it ends here.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        UploadActionsBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Posts the rebuilt object. The matching handler, for example
     * CheckInOutService.onCheckInAtEvent for a CheckInAtEventEvent, makes the call and answers
     * with a success or failure event.
     */
    private void sendPendingRequest(){
        JsonParser parser = new JsonParser();
        Log.d("SCIS", "sendPendingRequest");
        try {
            // Recria a requisição offline a partir da classe e do JSON salvos
            JsonObject jsonObject = parser.parse(currentPendingRequest.getJsonEvent()).getAsJsonObject();
            // The module holds a binary class name as written by getClass().getName(), so nested
            // classes appear with a $ separator.
            Class clazz = Class.forName(currentPendingRequest.getModule());
            // newInstance needs the public no-arg constructor that each OfflineRequest class in
            // CheckInOutService has. The blank instance only serves to call fromJson, which
            // returns a new, filled object.
            ApplicationSubscribers.OfflineRequest object = ((ApplicationSubscribers.OfflineRequest)clazz.newInstance()).fromJson(jsonObject);
            EventBus.getDefault().post(object);
            return;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // getAsJsonObject throws this when the stored JSON is not an object.
            e.printStackTrace();
        }
        // A row that can't be rebuilt gets no answer: the run goes on with the next one.
        tryNextPendingRequest();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onRequestSuccessEvent(ApplicationSubscribers.OnRequestSuccessEvent ev){
        Log.d("SCIS", "onRequestSuccessEvent");
        if(currentPendingRequest != null){
            updateLocalModel(true);
            tryNextPendingRequest();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onRequestFailedEvent(ApplicationSubscribers.OnRequestFailedEvent ev){
        Log.d("SCIS", "onRequestFailedEvent");
        if(currentPendingRequest != null){
            // ApplicationSubscribers keeps the failed request again as a new row, which the next
            // run picks up: this one is done with.
            updateLocalModel(true);
            tryNextPendingRequest();
        }
    }

    /**
     * Updates the row by its id, so a true flag keeps it out of the next onHandleIntent query.
     */
    private void updateLocalModel(boolean sended){
        Log.d("SCIS", "updateLocalModel");
        if(currentPendingRequest != null) {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(getApplicationContext());
            try {
                Dao<PendingRequest,Integer> pendingRequestDao = dbHelper.getPendingRequestDao();
                currentPendingRequest.setSended(sended);
                pendingRequestDao.update(currentPendingRequest);
            } catch (SQLException e) {
                // Only logged: the row stays unsent in the database, and a later run replays it.
                e.printStackTrace();

            }
        }
    }

    /**
     * Example: with three rows, the first is sent from onHandleIntent, this sends rows two and
     * three, and its third call ends the run.
     */
    private void tryNextPendingRequest(){
        Log.d("SCIS", "tryNextPendingRequest");
        if(pendingRequestIterator != null && pendingRequestIterator.hasNext()){
            currentPendingRequest = pendingRequestIterator.next();
            sendPendingRequest();
        }else{
            // State is cleared before unregistering, so a late answer finds no row in flight.
            currentPendingRequest = null;
            pendingRequestIterator = null;
            EventBusHelper.unregister(EventBus.getDefault(), this);
            OfflineSyncNotificationHelper notificationHelper = new OfflineSyncNotificationHelper(getString(R.string.sync_checkins_title),getApplicationContext());
            NotificationCompat.Builder builder = notificationHelper.getNotificationBuilderUploadDone();
            builder.setContentText(getString(R.string.checkin_background_upload_done));
            notificationHelper.getNotificationManager().notify(NOTIFICATION_REQ_CODE, builder.build());

            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Schedules a next upload at the end of every replay run.
            new UploadIntentHelper(am,getApplicationContext()).scheduleUpload();
            if(intent != null) {
                UploadActionsBroadcastReceiver.completeWakefulIntent(intent);
            }
            // Cleared so this path completes the intent only once.
            intent = null;
        }
    }
}
