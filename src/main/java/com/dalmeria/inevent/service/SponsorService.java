/*
 * Turns sponsor and lead requests posted on an EventBus into Retrofit calls and posts their
 * results back on the bus. Each subscriber runs on an async bus thread, enqueues a call from the
 * Calls interface and, in its callback, posts an InEvent.UnauthorizedEvent on an HTTP 401 before
 * posting its normal result event. Lead additions implement ApplicationSubscribers.OfflineRequest,
 * so a failed send is reported as JSON plus the class name rather than as a plain error event.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class SponsorService {
    private EventBus bus;
    /**
     * Initialised before the constructor body runs, so the proxy exists as soon as the service is
     * created.
     */
    private Calls calls = NetworkHelper.getRetrofit().create(Calls.class);

    /**
     * Mutable fields and a no-argument constructor let an instance exist before its data is known,
     * since fromJson is an instance method that returns a new object.
     */
    public static class AddLeadEvent implements ApplicationSubscribers.OfflineRequest {
        public String tokenID;
        public Integer eventID;
        public Integer personID;
        public String source;

        public AddLeadEvent() {
        }

        public AddLeadEvent(String tokenID, Integer eventID, Integer personID, String source){
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.source = source;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("tokenID", tokenID);
            // With a null Integer, Gson stores JsonNull, and fromJson's getAsInt would then throw
            // instead of restoring null.
            jsonObject.addProperty("eventID", eventID);
            jsonObject.addProperty("personID", personID);
            jsonObject.addProperty("source", source);

            return jsonObject;
        }

        @Override
        public ApplicationSubscribers.OfflineRequest fromJson(JsonObject jsonObject) {
            return new AddLeadEvent(jsonObject.get("tokenID").getAsString(),
                                    jsonObject.get("eventID").getAsInt(),
                                    jsonObject.get("personID").getAsInt(),
                                    jsonObject.get("source").getAsString());
        }
    }

    public static class LoadSponsorListEvent {
        public String tokenID = null;
        public Event event = null;

        public LoadSponsorListEvent(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }
    }


    public static class LoadSponsorEvent {
        public String tokenID = null;
        public Sponsor sponsor = null;

        public LoadSponsorEvent(String tokenID, Sponsor sponsor) {
            this.tokenID = tokenID;
            this.sponsor = sponsor;
        }
    }

    /**
     * Carries the requesting Event back so subscribers can match the sponsor list to the event it
     * was loaded for.
     */
    public static class SponsorListEvent {
        public Response<List<JsonResponse>> response = null;
        public Event event = null;

        public SponsorListEvent(Response<List<JsonResponse>> response, Event event) {
            this.response = response;
            this.event = event;
        }
    }

    public static class SponsorEvent {
        public Response<Sponsor> response = null;

        public SponsorEvent(Response<Sponsor> response) {
            this.response = response;
        }
    }


    public static class SponsorErrorEvent {}

    public SponsorService(EventBus bus) {
        this.bus = bus;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAddLead(final AddLeadEvent ev){
        calls.addLead(ev.tokenID, ev.eventID, ev.personID, ev.source)
                .enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        // 401 gets an extra UnauthorizedEvent, but execution falls through.
                        if (response.code() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }

                        // Any HTTP response, whatever its code, counts as delivered here; only
                        // onFailure takes the offline path.
                        bus.post(new ApplicationSubscribers.OnRequestSuccessEvent());
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        // The JSON from toJson and the concrete class name are posted together, so
                        // the same request can be rebuilt with fromJson on an instance of that
                        // class.
                        bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(),
                                ev.getClass().getName()));
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsorList(final LoadSponsorListEvent ev) {
        // ev.event must be non-null, since its event ID is read before the call is made.
        calls.find(ev.tokenID, ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call,
                                   Response<List<JsonResponse>> response) {
                // On a 401, subscribers get both the UnauthorizedEvent and then the
                // SponsorListEvent holding the same error response.
                if (response.code() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new SponsorListEvent(response, ev.event));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new SponsorErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsor(final LoadSponsorEvent ev) {
        // The sponsor ID comes from the Sponsor passed in, so ev.sponsor must be non-null, and the
        // reply is read as a full Sponsor.
        calls.get(ev.tokenID, ev.sponsor.getSponsorID()).enqueue(new Callback<Sponsor>() {
            @Override
            public void onResponse(Call<Sponsor> call, Response<Sponsor> response) {
                if (response.code() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new SponsorEvent(response));
            }

            @Override
            public void onFailure(Call<Sponsor> call, Throwable t) {
                bus.post(new SponsorErrorEvent());
            }
        });
    }

    /**
     * Each method picks the server operation through the action query parameter on the Retrofit
     * base URL, passing all arguments as query parameters.
     */
    public interface Calls {
        @GET("?action=sponsor.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID);

        @GET("?action=sponsor.get")
        Call<Sponsor> get(@Query("tokenID") String tokenID, @Query("sponsorID") Integer sponsorID);

        /**
         * Adding a lead is carried out by this person.favorite.bind action, with source passed
         * through unchanged.
         */
        @GET("?action=person.favorite.bind")
        Call<JsonResponse> addLead(@Query("tokenID") String tokenID,
                                   @Query("eventID") Integer eventID,
                                   @Query("personID") Integer personID,
                                   @Query("source") String source);
    }
}
