/*
 * Connects an EventBus to the person-related HTTP API. Each request event type carries its inputs,
 * and a matching ASYNC subscriber builds a call from the Retrofit Calls proxy and enqueues it.
 * When the reply arrives, most handlers post a result event, or PersonErrorEvent on transport
 * failure, back on the same bus. Several handlers also post InEvent.UnauthorizedEvent on a 401,
 * and the two refresh handlers persist the fetched Person as the authenticated user in
 * GlobalContents. State shared across handlers is the bus, the Calls proxy built once in the
 * constructor, and a Person registered on that bus.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** @noinspection unused*/
public class PersonService
{
    //<editor-fold desc="ENUM/INTERFACES/STATIC CLASSES/SUBSCRIBERS/EVENTS">
    /**
     * Communication interface with HTTP endpoint
     */
    public interface Calls
    {
        /**
         * Sends only the token; onRefreshPerson uses this form and the handler treats the reply as
         * the signed-in user.
         */
        @GET("?action=person.get")
        Call<Person> getPerson (@Query("tokenID") String tokenID);
        /**
         * Same action with a personID added; Retrofit leaves out a query parameter whose value is
         * null, so passing a null personID sends the same request as the one-argument form.
         */
        @GET("?action=person.get")
        Call<Person> getPerson (@Query("tokenID") String tokenID, @Query("personID") Integer personID);
        @GET("?action=person.sendFeedback")
        Call<JsonResponse> sendFeedback (@Query("tokenID") String tokenID, @Query("message") String message);
        /**
         * The companyID is fixed into the relative URL from a constant, while the token stays in
         * the query string and model and deviceKey go in the form-encoded body.
         */
        @FormUrlEncoded
        @POST("?action=person.device.bind&companyID=" + Constants.COMPANY_ID)
        Call<JsonResponse> bindDevice
                (@Query("tokenID") String tokenID,
                 @Field("model") String model,
                 @Field("deviceKey") String deviceKey);
        /**
         * Takes no token, so it can run before sign-in; onVerifyAccount reads only the status code
         * of the reply.
         */
        @GET("?action=person.verifyAccount")
        Call<JsonResponse> verifyAccount (@Query("username") String username);
        /**
         * content is a JSON array string of {key, value} objects built by onPersonEdit, sent as a
         * single form field.
         */
        @FormUrlEncoded
        @POST("?action=person.edit")
        Call<Person> edit (@Query("tokenID") String tokenID, @Field("content") String content);
        /**
         * clear=true is part of the fixed URL for every call; content is a JSON array of {tagID}
         * objects built by onPersonBindTag.
         */
        @FormUrlEncoded
        @POST("?action=person.tag.bind&clear=true")
        Call<JsonResponse> bindTags (@Query("tokenID") String tokenID, @Field("content") String content);
        /**
         * The credentials travel in the form body rather than the query string, and no token is
         * needed.
         */
        @FormUrlEncoded
        @POST("?action=person.create")
        Call<Person> create
                (@Field("name") String name,
                 @Field("username") String username,
                 @Field("password") String password);
        /**
         * selection=approved is fixed in the URL; limit and offset page the results, and any of
         * query, limit or offset left null is dropped from the request.
         */
        @GET("?action=event.person.find&selection=approved")
        Call<List<Person>> find
                (@Query("tokenID") String tokenID,
                 @Query("eventID") Integer eventID,
                 @Query("query") String query,
                 @Query("limit") Integer limit,
                 @Query("offset") Integer offset);
        /**
         * Three overloads share one action and differ only in the person selector;
         * onLoadEventPerson chooses between this one and the email one.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPerson
                (@Query("tokenID") String tokenID,
                 @Query("eventID") Integer eventID,
                 @Query("personID") Integer personID);
        /**
         * Selects the person by email; a null email is dropped from the query, which makes the
         * request identical to the overload below.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPerson
                (@Query("tokenID") String tokenID,
                 @Query("eventID") Integer eventID,
                 @Query("email") String email);
        /**
         * No person selector; onRefreshAuthenticatedEventPerson uses this form and treats the body
         * as the authenticated user.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPerson
                (@Query("tokenID") String tokenID,
                 @Query("eventID") Integer eventID);
        /**
         * Generic per-event update: key names the attribute in the query string and value is sent
         * as a form field, always as a string.
         */
        @FormUrlEncoded
        @POST("?action=event.person.operate")
        Call<Person> operate
                (@Query("tokenID") String tokenID,
                 @Query("eventID") Integer eventID,
                 @Query("key") String key,
                 @Field("value") String value);
        /**
         * Only its transport failure is reported; onPrintLog ignores the reply itself.
         */
        @GET("?action=event.person.print")
        Call<JsonResponse> printLog
                (@Query("tokenID") String tokenID,
                 @Query("eventID") Integer eventID,
                 @Query("personID") Integer personID);
        /**
         * Returns loosely typed JsonResponse items rather than Person objects.
         */
        @GET("?action=tracking.userRanking")
        Call<List<JsonResponse>> ranking
                (@Query("tokenID") String tokenID,
                 @Query("eventID") Integer eventID);
        /**
         * Like ranking, returns a list of JsonResponse items that the caller must interpret.
         */
        @GET("?action=chat.find")
        Call<List<JsonResponse>> findChats
                (@Query("tokenID") String tokenID,
                 @Query("eventID") Integer eventID);
    }


    /**
     * Posted from the onFailure callback of most handlers with the transport or conversion error
     * Retrofit reported; HTTP error statuses do not produce it.
     */
    public static class PersonErrorEvent
    {
        public Throwable throwable = null;

        public PersonErrorEvent (Throwable throwable)
        {
            this.throwable = throwable;
        }
    }


    /**
     * Posted by onVerifyAccount for every status other than 404.
     */
    public static class AccountFoundEvent
    {
        public final String username;
        public AccountFoundEvent (String username)
        {
            this.username = username;
        }
    }


    public static class AccountNotFoundEvent
    {
        public final String username;
        public AccountNotFoundEvent (String username)
        {
            this.username = username;
        }
    }


    public static class VerifyAccountEvent
    {
        public final String username;
        public VerifyAccountEvent (String username)
        {
            this.username = username;
        }
    }


    /**
     * Carries the bindTags reply for any HTTP status, so subscribers must check the response
     * before reading its body.
     */
    public static class PersonTagBound
    {
        public Response<JsonResponse> response = null;
        public PersonTagBound (Response<JsonResponse> response)
        {
            this.response = response;
        }
    }


    /**
     * Posted by both onPersonEdit and onPersonEventEdit, so the type alone does not tell a
     * subscriber which request produced it.
     */
    public static class PersonEditedEvent
    {
        public Response<Person> response = null;
        public PersonEditedEvent (Response<Person> response)
        {
            this.response = response;
        }
    }


    public static class PersonBindTagsEvent
    {
        public Person user = null;
        public List<Integer> tagIDs = null;
        public PersonBindTagsEvent (Person user, List<Integer> tagIDs)
        {
            this.user = user;
            this.tagIDs = tagIDs;
        }
    }


    /**
     * Holds a raw token rather than a Person, unlike the other request events.
     */
    public static class PrintLogEvent
    {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer personID = null;
        public PrintLogEvent (String tokenID, Integer eventID, Integer personID)
        {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }


    /**
     * key and value are passed unchanged to the operate endpoint, and the reply arrives as
     * PersonEditedEvent.
     */
    public static class PersonEventEditEvent
    {
        public Person user = null;
        public Event event = null;
        public String key = null;
        public String value = null;
        public PersonEventEditEvent (Person user, Event event, String key, String value)
        {
            this.user = user;
            this.event = event;
            this.key = key;
            this.value = value;
        }
    }


    /**
     * keys and values are parallel lists: item i of each forms one pair, values must hold at least
     * as many items as keys, and extra values are ignored.
     */
    public static class PersonEditEvent
    {
        public Person user = null;
        public List<String> keys = null;
        public List<String> values = null;
        public PersonEditEvent (Person user, List<String> keys, List<String> values)
        {
            this.user = user;
            this.keys = keys;
            this.values = values;
        }
    }


    public static class PeopleListSaveEvent
    {
        public List<Person> peopleList = null;
        public Person user = null;
        public Event event = null;
        public Context context = null;
        public PeopleListSaveEvent
                (List<Person> peopleList, Person user, Event event, Context context)
        {
            this.peopleList = peopleList;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }


    /**
     * Posted by onLoadEventPerson and both refresh handlers even after a 401 or an error status,
     * in which case response.body() is null.
     */
    public static class PersonEvent
    {
        public Response<Person> response = null;
        public PersonEvent (Response<Person> response)
        {
            this.response = response;
        }
    }


    public static class PeopleRankingListEvent
    {
        public Response<List<JsonResponse>> response = null;
        public PeopleRankingListEvent (Response<List<JsonResponse>> response)
        {
            this.response = response;
        }
    }


    /**
     * source is copied unchanged from the LoadChatListEvent so a requester can match the reply to
     * its own request.
     */
    public static class ChatListEvent
    {
        public Response<List<JsonResponse>> response = null;
        public int source;
        public ChatListEvent (Response<List<JsonResponse>> response, int source)
        {
            this.response = response;
            this.source = source;
        }
    }


    /**
     * Echoes the event, user and source of the LoadPeopleListEvent along with the raw response,
     * whatever its status.
     */
    public static class PeopleListEvent
    {
        public Response<List<Person>> response = null;
        public Event event = null;
        public Person user;
        public int source;
        public PeopleListEvent (Response<List<Person>> response, Event event, Person user, int source)
        {
            this.response = response;
            this.event = event;
            this.user = user;
            this.source = source;
        }
    }


    /**
     * Posted for every reply except a 401, including other error statuses such as 500.
     */
    public static class SendRsvpSuccessEvent {}


    /**
     * Posted for any HTTP reply, whatever its status; a transport failure posts nothing at all.
     */
    public static class SendFeedbackSuccessEvent {}


    /**
     * rsvp defaults to -1 and is sent as its decimal string, so 1 becomes "1".
     */
    public static class SendRsvpEvent
    {
        public Person user = null;
        public Event event = null;
        public int rsvp = -1;
        public SendRsvpEvent (Person user, Event event, int rsvp)
        {
            this.user = user;
            this.event = event;
            this.rsvp = rsvp;
        }
    }


    /**
     * context is needed only to read the push registration ID before the request.
     */
    public static class BindDeviceEvent
    {
        public Person user = null;
        public Context context = null;
        public BindDeviceEvent (Person user, Context context)
        {
            this.user = user;
            this.context = context;
        }
    }


    public static class SendFeedbackEvent
    {
        public Person user = null;
        public String message = "";
        public SendFeedbackEvent (Person user, String message)
        {
            this.user = user;
            this.message = message;
        }
    }


    /**
     * Three constructors set at most one selector: personID takes precedence in onLoadEventPerson,
     * and when neither is set the email overload is sent with a null email, which omits the
     * selector.
     */
    public static class LoadEventPersonEvent
    {
        public Person user = null;
        public Event event = null;
        public Integer personID = null;
        public String email = null;
        public LoadEventPersonEvent (Person user, Event event)
        {
            this.user = user;
            this.event = event;
        }
        public LoadEventPersonEvent (Person user, Event event, Integer personID)
        {
            this.user = user;
            this.event = event;
            this.personID = personID;
        }
        public LoadEventPersonEvent (Person user, Event event, String email)
        {
            this.user = user;
            this.event = event;
            this.email = email;
        }
    }


    public static class PersonCreateEvent
    {
        public String name = null;
        public String username = null;
        public String password = null;
        public PersonCreateEvent (String name, String username, String password)
        {
            this.name = name;
            this.username = username;
            this.password = password;
        }
    }


    public static class PersonCreatedEvent
    {
        public Response<Person> response = null;
        public PersonCreatedEvent (Response<Person> response)
        {
            this.response = response;
        }
    }


    /**
     * limit and offset may be null, in which case they are left out of the query; source is echoed
     * back in PeopleListEvent.
     */
    public static class LoadPeopleListEvent
    {
        public Person user = null;
        public Event event = null;
        public String query = null;
        public Integer limit = null;
        public Integer offset = null;
        public int source = 0;
        public LoadPeopleListEvent (Person user, Event event, String query, Integer limit, Integer offset, int source)
        {
            this.user = user;
            this.event = event;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
            this.source = source;
        }
    }


    public static class LoadChatListEvent
    {
        public Person user = null;
        public Event event = null;
        public int source = 0;
        public LoadChatListEvent (Person user, Event event, int source)
        {
            this.user = user;
            this.event = event;
            this.source = source;
        }
    }


    public static class LoadPeopleRankingListEvent
    {
        public Person user = null;
        public Event event = null;
        public LoadPeopleRankingListEvent (Person user, Event event)
        {
            this.user = user;
            this.event = event;
        }
    }


    /**
     * context is used both to reach GlobalContents and to save the refreshed Person.
     */
    public static class RefreshAuthenticatedEventPersonEvent
    {
        public Person user = null;
        public Event event = null;
        public Context context = null;
        public RefreshAuthenticatedEventPersonEvent (Person user, Event event, Context context)
        {
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }


    /**
     * applicationContext plays the same role as context in RefreshAuthenticatedEventPersonEvent.
     */
    public static class RefreshPersonEvent
    {
        public final Person user;
        public final Context applicationContext;
        public RefreshPersonEvent (Person user, Context applicationContext)
        {
            this.user = user;
            this.applicationContext = applicationContext;
        }
    }
    //</editor-fold>


    //<editor-fold desc="VARIABLES INITIALIZATION">
    private EventBus bus;
    /**
     * One Retrofit proxy created in the constructor and reused by every handler.
     */
    private Calls calls;
    private Person person;
    //</editor-fold>


    //<editor-fold desc="CONSTRUCTORS">
    public PersonService (EventBus bus)
    {
        // The same bus receives every result event, so result subscribers must be registered on
        // this instance.
        this.bus = bus;

        // Every Calls path starts with "?action=", so each request resolves against the base URL
        // configured in this shared Retrofit.
        Retrofit retrofit = NetworkHelper.getRetrofit();

        calls = retrofit.create(Calls.class);

        // The service's own handlers below receive events only once this service instance is
        // itself registered on a bus; the constructor registers only this Person.
        person = new Person();
        this.bus.register (person);
    }
    //</editor-fold>


    //<editor-fold desc="EVENT SUBSCRIBERS">
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPrintLog (PrintLogEvent ev)
    {
        // Runs on an EventBus background thread and returns as soon as the call is enqueued; the
        // reply is ignored whatever its status.
        calls.printLog (ev.tokenID, ev.eventID, ev.personID)
            .enqueue (new Callback<JsonResponse>()
            {
                @Override
                public void onResponse (Call<JsonResponse> call, Response<JsonResponse> response) {}

                @Override
                public void onFailure (Call<JsonResponse> call, Throwable t)
                {
                    bus.post (new PersonErrorEvent (t));
                }
            });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonCreate (PersonCreateEvent ev)
    {
        // The raw response is forwarded for any status, so a rejected sign-up still arrives as
        // PersonCreatedEvent with a null body.
        calls.create (ev.name, ev.username, ev.password)
            .enqueue (new Callback<Person>()
            {
                @Override
                public void onResponse (Call<Person> call, Response<Person> response)
                {
                    bus.post (new PersonCreatedEvent (response));
                }

                @Override
                public void onFailure (Call<Person> call, Throwable t)
                {
                    bus.post (new PersonErrorEvent (t));
                }
            });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPeopleList (LoadPeopleListEvent ev)
    {
        // ev.user and ev.event must be non-null; otherwise the handler throws on the bus thread
        // before any request is sent and no result event follows.
        calls.find
            (ev.user.getTokenID(), ev.event.getEventID(), ev.query, ev.limit, ev.offset)
            .enqueue (new Callback<List<Person>>()
            {
                @Override
                public void onResponse (Call<List<Person>> call, Response<List<Person>> response)
                {
                    // A 401 posts UnauthorizedEvent and then still posts PeopleListEvent below,
                    // whose body is then null, so list subscribers must check the response.
                    if (response.code() == 401)
                        bus.post (new InEvent.UnauthorizedEvent());

                    bus.post (new PeopleListEvent (response, ev.event, ev.user, ev.source));
                }

                @Override
                public void onFailure (Call<List<Person>> call, Throwable t)
                {
                    bus.post (new PersonErrorEvent (t));
                }
            });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadChatList (LoadChatListEvent ev)
    {
        // Same 401 pattern as onLoadPeopleList; the chat list is posted for every HTTP status.
        calls.findChats (ev.user.getTokenID(), ev.event.getEventID())
            .enqueue (new Callback<List<JsonResponse>>()
            {
                @Override
                public void onResponse (Call<List<JsonResponse>> call, Response<List<JsonResponse>> response)
                {
                    if (response.code() == 401)
                        bus.post (new InEvent.UnauthorizedEvent());

                    bus.post (new ChatListEvent (response, ev.source));
                }

                @Override
                public void onFailure (Call<List<JsonResponse>> call, Throwable t)
                {
                    bus.post (new PersonErrorEvent (t));
                }
            });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPeopleRankingList (LoadPeopleRankingListEvent ev)
    {
        // Uses the same token and event pair as the other event-scoped loaders and posts the
        // ranking for every status.
        calls.ranking
            (ev.user.getTokenID(), ev.event.getEventID())
            .enqueue (new Callback<List<JsonResponse>>()
            {
                @Override
                public void onResponse (Call<List<JsonResponse>> call, Response<List<JsonResponse>> response)
                {
                    if (response.code() == 401)
                        bus.post (new InEvent.UnauthorizedEvent());

                    bus.post (new PeopleRankingListEvent (response));
                }

                @Override
                public void onFailure (Call<List<JsonResponse>> call, Throwable t)
                {
                    bus.post (new PersonErrorEvent (t));
                }
            });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventPerson (LoadEventPersonEvent ev)
    {
        Call<Person> call;

        // For example, LoadEventPersonEvent(user, event, 42) selects by ID, one built with an
        // email string selects by email, and the two-argument form takes the email branch with a
        // null email.
        if (ev.personID != null)
            call = calls.eventGetPerson
                    (ev.user.getTokenID(), ev.event.getEventID(), ev.personID);
        else
            call = calls.eventGetPerson
                    (ev.user.getTokenID(), ev.event.getEventID(), ev.email);

        // A single callback serves both branches, so PersonEvent does not record which selector
        // was used.
        call.enqueue (new Callback<Person>()
        {
            @Override
            public void onResponse (Call<Person> call, Response<Person> response)
            {
                if (response.code() == 401)
                    bus.post (new InEvent.UnauthorizedEvent());

                bus.post (new PersonEvent (response));
            }

            @Override
            public void onFailure (Call<Person> call, Throwable t)
            {
                bus.post (new PersonErrorEvent (t));
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshAuthenticatedEventPerson (final RefreshAuthenticatedEventPersonEvent ev)
    {
        // Uses the selector-less overload; the result is treated as the authenticated user for
        // this event.
        calls.eventGetPerson (ev.user.getTokenID(), ev.event.getEventID())
            .enqueue (new Callback<Person>()
            {
                @Override
                public void onResponse (Call<Person> call, Response<Person> response)
                {
                    // A 401 does not stop the callback: its body is null, so the store step below
                    // is skipped, but PersonEvent is still posted.
                    if (response.code() == 401)
                        bus.post (new InEvent.UnauthorizedEvent());

                    GlobalContents globalContents = GlobalContents.getGlobalContents (ev.context);
                    // Nothing is stored when no user is signed in at reply time, but the response
                    // is still forwarded.
                    if (globalContents.getAuthenticatedUser() != null)
                    {
                        if (response.body() != null)
                        {
                            // The token comes from the currently stored user rather than ev.user,
                            // and it is set before saving so that the saved record and the new
                            // authenticated user both keep it.
                            response.body().setTokenID
                                    (globalContents.getAuthenticatedUser().getTokenID());
                            response.body().saveToBD (ev.context);

                            // Replaced only after the save, so the in-memory user and the saved
                            // record hold the same object state.
                            globalContents.setAuthenticatedUser (response.body());
                        }
                    }
                    bus.post (new PersonEvent (response));
                }

                @Override
                public void onFailure (Call<Person> call, Throwable t)
                {
                    bus.post (new PersonErrorEvent (t));
                }
            });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshPerson (final RefreshPersonEvent ev)
    {
        // Same flow as the event-scoped refresh but uses person.get, so no event ID is needed.
        calls.getPerson (ev.user.getTokenID())
            .enqueue (new Callback<Person>()
            {
                @Override
                public void onResponse (Call<Person> call, Response<Person> response)
                {
                    if (response.code() == 401)
                        bus.post (new InEvent.UnauthorizedEvent());

                    GlobalContents globalContents = GlobalContents.getGlobalContents (ev.applicationContext);
                    if (globalContents.getAuthenticatedUser() != null)
                    {
                        if (response.body() != null)
                        {
                            // As above, the stored user's token is copied onto the fetched Person
                            // before it is saved and set as the authenticated user.
                            response.body().setTokenID
                                    (globalContents.getAuthenticatedUser().getTokenID());
                            response.body().saveToBD (ev.applicationContext);

                            globalContents.setAuthenticatedUser (response.body());
                        }
                    }
                    bus.post (new PersonEvent (response));
                }

                @Override
                public void onFailure (Call<Person> call, Throwable t)
                {
                    bus.post (new PersonErrorEvent (t));
                }
            });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendFeedback (SendFeedbackEvent event)
    {
        // The success event fires for any HTTP reply, including error statuses, and a transport
        // failure is silently dropped.
        calls.sendFeedback (event.user.getTokenID(), event.message)
                .enqueue (new Callback<JsonResponse>()
                {
                    @Override
                    public void onResponse (Call<JsonResponse> call, Response<JsonResponse> response)
                    {
                        bus.post (new SendFeedbackSuccessEvent());
                    }
                    @Override
                    public void onFailure (Call<JsonResponse> call, Throwable t) {}
                });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendRsvp (final SendRsvpEvent ev)
    {
        // For example, an rsvp of 1 sends key "rsvp" with value "1"; an event built without a real
        // choice would send "-1".
        calls.operate (ev.user.getTokenID(), ev.event.getEventID(), "rsvp", String.valueOf(ev.rsvp))
            .enqueue (new Callback<Person>()
            {
                @Override
                public void onResponse (Call<Person> call, Response<Person> response)
                {
                    // A 401 posts only UnauthorizedEvent; any other status counts as success, and
                    // the returned Person is discarded.
                    if (response.code() == 401)
                        bus.post (new InEvent.UnauthorizedEvent());
                    else
                        bus.post (new SendRsvpSuccessEvent());
                }

                @Override
                public void onFailure (Call<Person> call, Throwable t)
                {
                    bus.post (new PersonErrorEvent (t));
                }
            });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBindDevice (BindDeviceEvent event)
    {
        // The registration ID is read synchronously on the bus thread before the request is built,
        // and whatever value it returns is sent.
        String deviceKey = ConfigureGcm.getInstance().getRegistrationId (event.context);

        // model is always the literal "0"; both the reply and any failure are ignored, so callers
        // get no result event.
        calls.bindDevice (event.user.getTokenID(), "0", deviceKey)
                .enqueue (new Callback<JsonResponse>()
                {
                    @Override
                    public void onResponse (Call<JsonResponse> call, Response<JsonResponse> response) {}
                    @Override
                    public void onFailure (Call<JsonResponse> call, Throwable t) {}
                });
    }


    /**
     * Only a 404 counts as "not found". Any other status, including server errors, posts
     * AccountFoundEvent. A transport failure fails the sign-in that asked (SignInErrorEvent).
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onVerifyAccount (final VerifyAccountEvent event)
    {
        // For example, a 200 or a 500 both post AccountFoundEvent, and only a 404 posts
        // AccountNotFoundEvent; the username is echoed so listeners can match replies.
        calls.verifyAccount (event.username)
                .enqueue (new Callback<JsonResponse>()
                {
                    @Override
                    public void onResponse (Call<JsonResponse> call, Response<JsonResponse> response)
                    {
                        if (response.code() == 404)
                            bus.post (new AccountNotFoundEvent (event.username));
                        else
                            bus.post (new AccountFoundEvent (event.username));
                    }

                    @Override
                    public void onFailure (Call<JsonResponse> call, Throwable t)
                    {
                        bus.post (new SignInService.SignInErrorEvent());
                    }
                });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonEdit (PersonEditEvent event)
    {
        JsonObject jsonRole;
        JsonArray json = new JsonArray();

        // keys ["name","city"] with values ["A","B"] give
        // [{"key":"name","value":"A"},{"key":"city","value":"B"}]; a null value becomes JSON null,
        // and empty keys still send "[]".
        for (int i = 0; i < event.keys.size(); i++) {
            jsonRole = new JsonObject();
            jsonRole.addProperty ("key", event.keys.get(i));
            // Throws IndexOutOfBoundsException before any request when values is shorter than
            // keys.
            jsonRole.addProperty ("value", event.values.get(i));
            json.add (jsonRole);
        }
        // The whole array is sent as one form field; the reply arrives as PersonEditedEvent for
        // any status.
        calls.edit (event.user.getTokenID(), json.toString())
            .enqueue (new Callback<Person>()
            {
                @Override
                public void onResponse (Call<Person> call, Response<Person> response)
                {
                    bus.post (new PersonEditedEvent (response));
                }

                @Override
                public void onFailure (Call<Person> call, Throwable t)
                {
                    bus.post (new PersonErrorEvent (t));
                }
            });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonBindTag (PersonBindTagsEvent event)
    {
        JsonObject jsonRole;
        JsonArray json = new JsonArray();

        // tagIDs [3,7] give [{"tagID":3},{"tagID":7}], with each ID written as a JSON number; an
        // empty list still sends "[]" with clear=true.
        for (int i = 0; i < event.tagIDs.size(); i++) {
            jsonRole = new JsonObject();
            jsonRole.addProperty ("tagID", event.tagIDs.get(i));
            json.add (jsonRole);
        }

        calls.bindTags (event.user.getTokenID(), json.toString())
                .enqueue (new Callback<JsonResponse>()
                {
                    @Override
                    public void onResponse (Call<JsonResponse> call, Response<JsonResponse> response)
                    {
                        // Forwarded for any HTTP status; only a transport failure turns into
                        // PersonErrorEvent.
                        bus.post (new PersonTagBound (response));
                    }

                    @Override
                    public void onFailure (Call<JsonResponse> call, Throwable t)
                    {
                        bus.post (new PersonErrorEvent (t));
                    }
                });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonEventEdit (PersonEventEditEvent ev)
    {
        // Unlike onSendRsvp, key and value are taken as given, and the outcome is reported as
        // PersonEditedEvent with no 401 check.
        calls.operate (ev.user.getTokenID(), ev.event.getEventID(), ev.key, ev.value)
                .enqueue (new Callback<Person>()
                {
                    @Override
                    public void onResponse (Call<Person> call, Response<Person> response)
                    {
                        bus.post (new PersonEditedEvent (response));
                    }

                    @Override
                    public void onFailure (Call<Person> call, Throwable t)
                    {
                        bus.post (new PersonErrorEvent (t));
                    }
                });
    }
    //</editor-fold>
}
