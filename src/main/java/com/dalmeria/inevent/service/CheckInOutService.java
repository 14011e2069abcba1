/*
 * Turns check-in, check-out and stats events posted on an EventBus into Retrofit GET calls and
 * posts the outcomes back on the same bus. All four check-in/out handlers work the same way. A 401
 * also posts InEvent.UnauthorizedEvent, and any response posts CheckInOutSuccessEvent plus
 * OnRequestSuccessEvent. A network failure posts CheckInOutSuccessEvent(null) plus an
 * OnRequestFailedEvent carrying the request's JSON and class name. ApplicationSubscribers stores
 * that failure, and SyncCheckInService later rebuilds the same event class and posts it again, so
 * these handlers also serve replays. Stats results go to their own events and are not queued.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Essa classe tem métodos que fazem requisições de check-in e check-out à API
 */
public class CheckInOutService {
    /**
     * Retrofit proxy for the Calls interface below, built from NetworkHelper.getRetrofit().
     */
    private Calls calls;
    /**
     * All results are posted here; the constructor does not register this object, so its caller
     * has to.
     */
    private EventBus bus;

    public CheckInOutService(EventBus bus){
        this.bus = bus;
        calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    @Subscribe
    public void onCheckInAtEvent(final CheckInAtEventEvent ev){
        calls.checkInAtEvent(ev.tokenID,ev.eventID,ev.personID,ev.date).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // A 401 is reported, and then the success events still follow, with the null body
                // Retrofit gives for a non-2xx status.
                if (response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new CheckInOutSuccessEvent(response.body()));
                // Any HTTP status counts as an answer here, so a running replay marks its row
                // sent.
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent());
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                // Listeners get the same event type as for a response, but with a null
                // jsonResponse.
                bus.post(new CheckInOutSuccessEvent(null));
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(),ev.getClass().getName()));
            }
        });
    }

    @Subscribe
    public void onCheckOutAtEvent(final CheckOutAtEventEvent ev){
        calls.checkOutAtEvent(ev.tokenID,ev.eventID,ev.personID,ev.date).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new CheckInOutSuccessEvent(response.body()));
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent());
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new CheckInOutSuccessEvent(null));
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(),ev.getClass().getName()));
            }
        });
    }

    @Subscribe
    public void onCheckInAtActivity(final CheckInAtActivityEvent ev){
        calls.checkInAtActivity(ev.tokenID,ev.eventID,ev.lectureID,ev.personID,ev.date).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new CheckInOutSuccessEvent(response.body()));
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent());
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new CheckInOutSuccessEvent(null));
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(),ev.getClass().getName()));
            }
        });
    }

    @Subscribe
    public void onCheckOutAtActivity(final CheckOutAtActivityEvent ev){
        calls.checkOutAtActivity(ev.tokenID,ev.eventID,ev.lectureID,ev.personID,ev.date).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new CheckInOutSuccessEvent(response.body()));
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent());
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new CheckInOutSuccessEvent(null));
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(),ev.getClass().getName()));
            }
        });
    }

    @Subscribe
    public void statsForEvent(final StatsEvent ev){
        calls.stats(ev.tokenID,ev.eventID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new LoadedStatsEvent(response.body()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new LoadedStatsErrorEvent());
            }
        });
    }

    //--------------------Events-------------------------------

    public static class CheckInAtEventEvent implements ApplicationSubscribers.OfflineRequest{

        /**
         * The public fields are read directly by onCheckInAtEvent to build the call and by toJson
         * to queue it.
         */
        public String tokenID;
        public Integer eventID;
        public Integer personID;
        public String date;

        /**
         * Needed by SyncCheckInService, which creates a blank instance only to call fromJson on
         * it.
         */
        public CheckInAtEventEvent(){}

        public CheckInAtEventEvent(String tokenID, Integer eventID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }

        @Override
        public JsonObject toJson(){
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID",tokenID);
            jsonObject.addProperty("eventID",eventID);
            jsonObject.addProperty("personID",personID);
            jsonObject.addProperty("date",date);

            return jsonObject;
        }

        @Override
        public CheckInAtEventEvent fromJson(JsonObject jsonObject){
            return new CheckInAtEventEvent(jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("personID").getAsInt(),
                    jsonObject.get("date").getAsString());
        }
    }

    /**
     * Same fields and JSON keys as CheckInAtEventEvent. Only its class name, and so the handler
     * that a replay reaches, is different.
     */
    public static class CheckOutAtEventEvent implements ApplicationSubscribers.OfflineRequest{

        public String tokenID;
        public Integer eventID;
        public Integer personID;
        public String date;

        public CheckOutAtEventEvent(){}

        public CheckOutAtEventEvent(String tokenID, Integer eventID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }

        @Override
        public JsonObject toJson(){
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID",tokenID);
            jsonObject.addProperty("eventID",eventID);
            jsonObject.addProperty("personID",personID);
            jsonObject.addProperty("date",date);

            return jsonObject;
        }

        @Override
        public CheckOutAtEventEvent fromJson(JsonObject jsonObject){
            return new CheckOutAtEventEvent(jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("personID").getAsInt(),
                    jsonObject.get("date").getAsString());
        }
    }

    /**
     * Adds lectureID to the event check-in fields; it is stored under the JSON key lectureID but
     * sent to the API as activityID.
     */
    public static class CheckInAtActivityEvent implements ApplicationSubscribers.OfflineRequest{
        public String tokenID;
        public Integer eventID;
        public Integer lectureID;
        public Integer personID;
        public String date;

        /**
         * Required for the newInstance call in SyncCheckInService.
         */
        public CheckInAtActivityEvent(){}

        public CheckInAtActivityEvent(String tokenID, Integer eventID, Integer lectureID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.lectureID = lectureID;
            this.personID = personID;
            this.date = date;
        }

        @Override
        public JsonObject toJson(){
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID",tokenID);
            jsonObject.addProperty("eventID",eventID);
            jsonObject.addProperty("lectureID",lectureID);
            jsonObject.addProperty("personID",personID);
            jsonObject.addProperty("date",date);

            return jsonObject;
        }

        @Override
        public CheckInAtActivityEvent fromJson(JsonObject jsonObject){
            return new CheckInAtActivityEvent(jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("lectureID").getAsInt(),
                    jsonObject.get("personID").getAsInt(),
                    jsonObject.get("date").getAsString());
        }
    }

    /**
     * Same fields and JSON keys as CheckInAtActivityEvent; its class name sends replays to
     * onCheckOutAtActivity instead.
     */
    public static class CheckOutAtActivityEvent implements ApplicationSubscribers.OfflineRequest{
        public String tokenID;
        public Integer eventID;
        public Integer lectureID;
        public Integer personID;
        public String date;

        /**
         * Required for the newInstance call in SyncCheckInService.
         */
        public CheckOutAtActivityEvent(){}

        public CheckOutAtActivityEvent(String tokenID, Integer eventID, Integer lectureID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.lectureID = lectureID;
            this.personID = personID;
            this.date = date;
        }

        @Override
        public JsonObject toJson(){
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID",tokenID);
            jsonObject.addProperty("eventID",eventID);
            jsonObject.addProperty("lectureID",lectureID);
            jsonObject.addProperty("personID",personID);
            jsonObject.addProperty("date",date);

            return jsonObject;
        }

        @Override
        public CheckOutAtActivityEvent fromJson(JsonObject jsonObject){
            return new CheckOutAtActivityEvent(jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("lectureID").getAsInt(),
                    jsonObject.get("personID").getAsInt(),
                    jsonObject.get("date").getAsString());
        }
    }

    /**
     * Has no JSON form and no no-arg constructor, so a stats request can't be stored for replay.
     */
    public static class StatsEvent{
        public String tokenID;
        public Integer eventID;

        public StatsEvent(String tokenID,Integer eventID){
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    /**
     * Posted for both outcomes of every check-in/out call. jsonResponse is null after a network
     * failure and also for a non-2xx status.
     */
    public static class CheckInOutSuccessEvent{
        public JsonResponse jsonResponse;

        public CheckInOutSuccessEvent(JsonResponse jsonResponse){
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * jsonResponse is null for a non-2xx status, including a 401.
     */
    public static class LoadedStatsEvent{
        public JsonResponse jsonResponse;

        public LoadedStatsEvent(JsonResponse jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * Posted only on a network failure, without the cause.
     */
    public static class LoadedStatsErrorEvent{}

    //--------------------Interface-------------------------

    public interface Calls {
        /**
         * Check-in at an event and check-in at an activity share this action; every argument goes
         * in the query string, and Retrofit leaves out a query parameter whose value is null.
         */
        @GET("?action=checklog.checkIn")
        Call<JsonResponse> checkInAtEvent(@Query("tokenID")String tokenID,
                                          @Query("eventID")Integer eventID,
                                          @Query("personID")Integer personID,
                                          @Query("date")String date);

        @GET("?action=checklog.checkOut")
        Call<JsonResponse> checkOutAtEvent(@Query("tokenID")String tokenID,
                                          @Query("eventID")Integer eventID,
                                          @Query("personID")Integer personID,
                                          @Query("date")String date);

        /**
         * The only difference from checkInAtEvent in the request is the extra activityID
         * parameter.
         */
        @GET("?action=checklog.checkIn")
        Call<JsonResponse> checkInAtActivity(@Query("tokenID")String tokenID,
                                             @Query("eventID")Integer eventID,
                                             @Query("activityID")Integer lectureID,
                                             @Query("personID")Integer personID,
                                             @Query("date")String date);

        @GET("?action=checklog.checkOut")
        Call<JsonResponse> checkOutAtActivity(@Query("tokenID")String tokenID,
                                              @Query("eventID")Integer eventID,
                                              @Query("activityID")Integer lectureID,
                                              @Query("personID")Integer personID,
                                              @Query("date")String date);

        /**
         * The relative URL is a bare query string, resolved against the base URL of the Retrofit
         * instance the proxy was built from.
         */
        @GET("?action=checklog.stats")
        Call<JsonResponse> stats(@Query("tokenID")String tokenID,@Query("eventID")Integer eventID);

    }
}
