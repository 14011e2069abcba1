/*
 * Turns request objects posted on an EventBus into Retrofit calls to the event API and posts the
 * answers on the same bus. Each @Subscribe method runs on EventBus's async pool, builds a call
 * from the request's user token and event, and enqueues it with reply(). reply() wraps a Result
 * that maps the Response to the object to post, so every answer carries its full Response.
 * onLoadEventTool and onSaveBadgeList write to the local database through ContentHelper instead of
 * posting, and onSaveBadgeList makes no network call. The subscribers run only while this object
 * is registered on the bus.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The company's events and, per event: its tool settings, the user's tab badges, enrolment and
 * interest tags. Every answer is posted with its whole Response (and UnauthorizedEvent on a 401);
 * a failed call posts EventErrorEvent.
 */
public class EventService {

    /**
     * Requests arrive on and answers go out through this bus; it is set once in the constructor.
     */
    private EventBus bus;
    /**
     * Proxy for Calls built from the shared NetworkHelper Retrofit, so every path below is
     * resolved against its base URL.
     */
    private Calls calls;

    public EventService(EventBus bus) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    // ----------------- Interface --------------------------

    public interface Calls {
        /**
         * COMPANY_ID is concatenated into the annotation, so it must be a compile-time constant,
         * and every list request uses the same company.
         */
        @GET("?action=event.find&companyID=" + Constants.COMPANY_ID)
        Call<List<Event>> find(@Query("tokenID") String tokenID);

        @GET("?action=event.get")
        Call<Event> get(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        /**
         * The changes travel as one form field holding the JSON array built in onEditEvent; the
         * token and event id go in the query.
         */
        @FormUrlEncoded
        @POST("?action=event.edit")
        Call<Event> edit(@Query("tokenID") String tokenID, @Query("eventID") int eventID, @Field("content") String content);

        /**
         * Unlike the other calls, no token is sent, so the tool settings are asked for the same
         * way for every user.
         */
        @GET("?action=event.tool.get")
        Call<EventTool> tool(@Query("eventID") int eventID);

        @GET("?action=event.badge.find")
        Call<List<Badge>> badges(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        /**
         * accessCode goes in the form body; Retrofit leaves a null code out of the form.
         */
        @FormUrlEncoded
        @POST("?action=event.person.enroll")
        Call<Person> enroll(@Query("tokenID") String tokenID, @Query("eventID") int eventID, @Field("accessCode") String accessCode);

        @GET("?action=event.tag.find")
        Call<List<Tag>> tags(@Query("tokenID") String tokenID, @Query("eventID") int eventID);
    }

    // ----------------- Subscribers ------------------------

    /**
     * A guest (null user) gets the events without their own enrolment.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventList(LoadEventListEvent ev) {
        // token() turns a null user into a null tokenID, which Retrofit omits from the query.
        calls.find(token(ev.user)).enqueue(reply(new Result<List<Event>>() {
            @Override
            public Object of(Response<List<Event>> response) {
                return new EventListEvent(response);
            }
        }));
    }

    /**
     * One stateless Result is shared by onLoadEvent and onEditEvent, because both answers carry an
     * Event and are posted as EventLoaded.
     */
    private final Result<Event> eventLoaded = new Result<Event>() {
        @Override
        public Object of(Response<Event> response) {
            return new EventLoaded(response);
        }
    };

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvent(LoadEvent ev) {
        calls.get(token(ev.user), ev.event.getEventID()).enqueue(reply(eventLoaded));
    }

    /**
     * keys and values are read by the same index; the changed event comes back as EventLoaded.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEditEvent(EditEventEvent ev) {
        JsonArray content = new JsonArray();
        // ev.values must hold at least as many items as ev.keys, and extra values are ignored. For
        // keys ["name","city"] and values ["A","B"] the content field is
        // [{"key":"name","value":"A"},{"key":"city","value":"B"}].
        for (int i = 0; i < ev.keys.size(); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("key", ev.keys.get(i));
            item.addProperty("value", ev.values.get(i));
            content.add(item);
        }
        calls.edit(token(ev.user), ev.event.getEventID(), content.toString()).enqueue(reply(eventLoaded));
    }

    /**
     * Stores the event's tool, read by EventActivity when it starts; nothing is posted.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventTool(final LoadEventTool ev) {
        calls.tool(ev.event.getEventID()).enqueue(reply(new Result<EventTool>() {
            @Override
            public Object of(Response<EventTool> response) {
                // Error statuses have a null body, so a 401 or other failure leaves the stored
                // tool as it was; createOrUpdate replaces the row with the same id or inserts a
                // new one.
                if (response.body() != null) {
                    try {
                        ContentHelper.getDbHelper(ev.context).getEventToolDao().createOrUpdate(response.body());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Returning null makes reply() post nothing for this answer, though a 401 still
                // posts UnauthorizedEvent.
                return null;
            }
        }));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadBadges(LoadBadgesEvent ev) {
        calls.badges(token(ev.user), ev.event.getEventID()).enqueue(reply(new Result<List<Badge>>() {
            @Override
            public Object of(Response<List<Badge>> response) {
                return new BadgeListEvent(response);
            }
        }));
    }

    /**
     * The stored badges are replaced by those of the answer; an answer without a body keeps them.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveBadgeList(BadgeListSaveEvent ev) {
        // Checked before the table is touched, so an error status never empties the stored badges.
        if (ev.response.body() == null) {
            return;
        }
        try {
            Dao<Badge, Integer> dao = ContentHelper.getDbHelper(ev.context).getBadgeDao();
            // A delete builder with no where clause removes every stored badge, of all events,
            // before the answer's badges are written row by row. An SQLException is printed and
            // ends the loop, and the rows already written stay.
            dao.deleteBuilder().delete();
            for (Badge badge : ev.response.body()) {
                dao.createOrUpdate(badge);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The answer is the user's record in the event: 403 when the access code is wrong or missing,
     * 406 when the user's access was revoked.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEnrollPerson(EnrollPersonEvent ev) {
        calls.enroll(token(ev.user), ev.event.getEventID(), ev.accessCode).enqueue(reply(new Result<Person>() {
            @Override
            public Object of(Response<Person> response) {
                return new PersonEnrolledEvent(response);
            }
        }));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadTags(LoadTagsEvent ev) {
        calls.tags(token(ev.user), ev.event.getEventID()).enqueue(reply(new Result<List<Tag>>() {
            @Override
            public Object of(Response<List<Tag>> response) {
                return new TagListEvent(response);
            }
        }));
    }

    /**
     * Used by every subscriber, so a missing user becomes a missing token instead of a
     * NullPointerException.
     */
    private static String token(Person user) {
        return user == null ? null : user.getTokenID();
    }

    /**
     * Maps an answer to the object reply() posts; null means nothing is posted.
     */
    private interface Result<T> {
        Object of(Response<T> response);
    }

    /**
     * Posts what result makes of an answer (unless null), and UnauthorizedEvent on a 401.
     */
    private <T> Callback<T> reply(final Result<T> result) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // UnauthorizedEvent is posted first, and the answer object is still posted after
                // it.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // result.of also runs for error statuses, so each Result receives non-2xx
                // responses whose body() is null.
                Object event = result.of(response);
                if (event != null) {
                    bus.post(event);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Transport errors and unreadable bodies end here, and no answer object is posted.
                // A listener waiting for, say, EventListEvent must also handle EventErrorEvent.
                bus.post(new EventErrorEvent(t));
            }
        };
    }

    // ----------------- Events -----------------------------

    public static class LoadEventListEvent {
        public Person user;
        public LoadEventListEvent(Person user) { this.user = user; }
    }

    public static class EventListEvent {
        public Response<List<Event>> response;
        public EventListEvent(Response<List<Event>> response) { this.response = response; }
    }

    public static class LoadEvent {
        public Person user;
        public Event event;
        public LoadEvent(Person user, Event event) { this.user = user; this.event = event; }
    }

    public static class EventLoaded {
        public Response<Event> response;
        public EventLoaded(Response<Event> response) { this.response = response; }
    }

    public static class EditEventEvent {
        public Person user;
        public Event event;
        public List<String> keys;
        public List<String> values;
        public EditEventEvent(Person user, Event event, List<String> keys, List<String> values) {
            this.user = user; this.event = event; this.keys = keys; this.values = values;
        }
    }

    /**
     * throwable is whatever Retrofit passed to onFailure.
     */
    public static class EventErrorEvent {
        public Throwable throwable;
        public EventErrorEvent(Throwable throwable) { this.throwable = throwable; }
    }

    /**
     * Carries a Context because the answer is written to the database rather than posted.
     */
    public static class LoadEventTool {
        public Event event;
        public Context context;
        public LoadEventTool(Event event, Context context) { this.event = event; this.context = context; }
    }

    public static class LoadBadgesEvent {
        public Person user;
        public Event event;
        public LoadBadgesEvent(Person user, Event event) { this.user = user; this.event = event; }
    }

    public static class BadgeListEvent {
        public Response<List<Badge>> response;
        public BadgeListEvent(Response<List<Badge>> response) { this.response = response; }
    }

    /**
     * Pairs a badge answer, such as the response of a BadgeListEvent, with the Context needed to
     * open the database.
     */
    public static class BadgeListSaveEvent {
        public Response<List<Badge>> response;
        public Context context;
        public BadgeListSaveEvent(Response<List<Badge>> response, Context context) { this.response = response; this.context = context; }
    }

    public static class EnrollPersonEvent {
        public Person user;
        public Event event;
        public String accessCode;
        public EnrollPersonEvent(Person user, Event event, String accessCode) { this.user = user; this.event = event; this.accessCode = accessCode; }
    }

    public static class PersonEnrolledEvent {
        public Response<Person> response;
        public PersonEnrolledEvent(Response<Person> response) { this.response = response; }
    }

    public static class LoadTagsEvent {
        public Person user;
        public Event event;
        public LoadTagsEvent(Person user, Event event) { this.user = user; this.event = event; }
    }

    public static class TagListEvent {
        public Response<List<Tag>> response;
        public TagListEvent(Response<List<Tag>> response) { this.response = response; }
    }
}
