/*
 * Requests an event's speakers, posts the reply on the bus, and writes the speakers of a reply it
 * is handed into the local person table. The two steps are separate subscribers. onLoadSpeakerList
 * only reports, and nothing is saved until SaveSpeakerListEvent is posted with that reply and a
 * Context. Saving runs as one ORMLite batch through savePeople, which keeps a stored person's
 * token when the server's copy has none.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Loads the speakers of an event: the people who speak at its activities, as Person objects.
 * They are stored in the person table, where Lecture.populateSpeakers finds them offline.
 */
public class SpeakerService {

    private EventBus bus;
    private Calls calls;

    public SpeakerService(EventBus bus) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    // ----------------- Interface --------------------------

    public interface Calls {
        @GET("?action=event.speaker.find")
        Call<List<Person>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);
    }

    // ----------------- Subscribers ------------------------

    /**
     * Posts SpeakerListEvent for every HTTP reply (UnauthorizedEvent too on a 401), and
     * SpeakerErrorEvent when the request fails.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSpeakerList(final LoadSpeakerListEvent ev) {
        // ev.event must not be null. Its Integer ID goes into the query as is, and a null
        // ev.tokenID makes Retrofit leave that parameter out.
        calls.find(ev.tokenID, ev.event.getEventID())
                .enqueue(new Callback<List<Person>>() {
                    @Override
                    public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        // ev.event rides along so whoever saves or shows the list knows which
                        // event it belongs to.
                        bus.post(new SpeakerListEvent(response, ev.event));
                    }

                    @Override
                    public void onFailure(Call<List<Person>> call, Throwable t) {
                        bus.post(new SpeakerErrorEvent(t));
                    }
                });
    }

    /**
     * Stores the speakers of a reply; a reply without a body is ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveSpeakerList(SaveSpeakerListEvent ev) {
        // Nothing is written when there is no reply, when the reply is an error status (its body
        // is null) or when there is no Context to reach the database.
        if (ev.response == null || ev.response.body() == null || ev.context == null) {
            return;
        }
        final List<Person> speakers = ev.response.body();
        final DatabaseHelper dbHelper = ContentHelper.getDbHelper(ev.context);

        try {
            // callBatchTasks lets ORMLite run all the writes of savePeople as one batch on the
            // person DAO. An exception from any write is caught below and only printed, so the
            // subscriber never throws back into the bus.
            dbHelper.getPersonDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    savePeople(dbHelper, speakers);
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes people to the person table. A stored row's token (the signed-in user's own row) is
     * kept when the new object has none.
     */
    static void savePeople(DatabaseHelper dbHelper, List<Person> people) throws SQLException {
        // A null or empty list returns before the DAO is fetched.
        if (people == null || people.isEmpty()) {
            return;
        }
        Dao<Person, Integer> personDao = dbHelper.getPersonDao();
        for (Person person : people) {
            if (person == null) {
                continue;
            }
            // Suppose the server sends person 7 with no token and the stored row 7 has token
            // "abc": the object gets "abc" before saving, so the stored token is not replaced by
            // an empty one. A non-empty incoming token is saved as sent.
            if (person.getTokenID() == null || person.getTokenID().isEmpty()) {
                Person stored = personDao.queryForId(person.getPersonID());
                if (stored != null && stored.getTokenID() != null && !stored.getTokenID().isEmpty()) {
                    person.setTokenID(stored.getTokenID());
                }
            }
            // createOrUpdate inserts when no row has this person's ID and updates the row
            // otherwise, so a speaker listed twice ends as one row with the later values.
            personDao.createOrUpdate(person);
        }
    }

    // ----------------- Events -----------------------------

    public static class LoadSpeakerListEvent {
        public String tokenID = null;
        public Event event = null;

        public LoadSpeakerListEvent(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }
    }

    /**
     * Any HTTP reply; body() is null for an error status.
     */
    public static class SpeakerListEvent {
        public Response<List<Person>> response = null;
        public Event event = null;

        public SpeakerListEvent(Response<List<Person>> response, Event event) {
            this.response = response;
            this.event = event;
        }
    }

    public static class SaveSpeakerListEvent {
        public Response<List<Person>> response = null;
        public Event event = null;
        public Context context = null;

        public SaveSpeakerListEvent(Response<List<Person>> response, Event event, Context context) {
            this.response = response;
            this.event = event;
            this.context = context;
        }
    }

    public static class SpeakerErrorEvent {
        public Throwable throwable = null;

        public SpeakerErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
