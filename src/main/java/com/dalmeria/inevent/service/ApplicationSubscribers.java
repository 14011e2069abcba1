/*
 * Application-wide subscriber that registers itself on the default EventBus when constructed.
 * Three MAIN-thread handlers forward loaded person, speaker and lecture lists as save events
 * carrying the application context. onRequestFailed stores each failed offline request as an
 * unsent PendingRequest row and schedules an upload, which SyncCheckInService later replays.
 * OfflineRequest declares the JSON round trip that makes this replay possible.
 */
package com.dalmeria.inevent.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.offlinesync.UploadIntentHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplicationSubscribers {

    /**
     * The application context outlives any activity and is passed along inside every save event.
     */
    private Context context;

    public ApplicationSubscribers(Application application){
        context = application.getApplicationContext();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkingPreload(PersonService.PeopleListEvent ev){
        if(context != null){
            EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(ev.response.body(),ev.user,ev.event,context));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeakersPreload(SpeakerService.SpeakerListEvent ev){
        if(context != null){
            EventBus.getDefault().post(new SpeakerService.SaveSpeakerListEvent(ev.response,ev.event,context));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSchedulePreload(LectureService.LectureMeetingListEvent ev){
        if(context != null){
            EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(ev.response,true,ev.user,ev.event,context));
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestFailed(OnRequestFailedEvent ev){
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
        try {
            Dao<PendingRequest,Integer> dao = dbHelper.getPendingRequestDao();
            dao.create(new PendingRequest(ev.json,ev.module,false));
            new UploadIntentHelper((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), context).scheduleUpload();
        } catch (SQLException e) {
            // On a database error the request is dropped with only a toast, and no upload is
            // scheduled.
            ToastHelper.make(R.string.check_in_at_event_save_pending_request_error,context);
        }
    }

    /**
     * Carries no data: SyncCheckInService only needs to know that the request in flight got an
     * answer.
     */
    public static class OnRequestSuccessEvent{}

    /**
     * json is the request's toJson output as text and module is its class name; together they let
     * SyncCheckInService rebuild it.
     */
    public static class OnRequestFailedEvent{

        public String json;
        public String module;

        public OnRequestFailedEvent(String json, String module){
            this.json = json;
            this.module = module;
        }
    }

    /**
     * fromJson must read back the keys that toJson writes. Implementations need a public no-arg
     * constructor, because SyncCheckInService creates one with newInstance.
     */
    public interface OfflineRequest {
        JsonObject toJson();
        OfflineRequest fromJson(JsonObject jsonObject);
    }
}
