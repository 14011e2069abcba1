/*
 * Collects analytics entries in memory and uploads them as one JSON array for the signed-in user.
 * track adds to the queue. dispatch takes the queued entries not already being sent, marks them in
 * flight and posts them with the user's token. finish, called from the network callback, clears
 * those marks and removes the entries from the queue only on success. The queue's lock also guards
 * the in-flight map, so track, dispatch and finish can run on different threads.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * App analytics: track() queues an entry in memory, dispatch() sends the queue to
 * the server (tracking.track) for the signed-in user and drops what was sent.
 */
public class Tracking {

    /**
     * Posts the entries form-encoded as one content field, with the token as a query parameter, to
     * the tracking.track action under the Retrofit base URL.
     */
    interface Calls {
        @FormUrlEncoded
        @POST("?action=tracking.track")
        Call<ResponseBody> track(@Query("tokenID") String tokenID, @Field("content") String content);
    }

    private static Tracking instance;

    private final Context context;
    private final List<Data> queue = new ArrayList<>();
    // entries of a request still on its way, not sent again meanwhile
    private final Map<Data, Boolean> inFlight = new IdentityHashMap<>();

    private Tracking(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context when there is one, so the singleton holds no activity; later
     * calls ignore their context argument.
     */
    public static synchronized Tracking getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new Tracking(app != null ? app : context);
        }
        return instance;
    }

    public void track(Data data) {
        if (data == null) return;
        synchronized (queue) {
            queue.add(data);
        }
    }

    public void dispatch() {
        Person user = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
        if (user == null || user.getTokenID() == null) {
            // kept until someone is signed in
            return;
        }

        final List<Data> sending = new ArrayList<>();
        synchronized (queue) {
            for (Data data : queue) {
                // Entries of a request still on its way are skipped, so two quick dispatch calls
                // do not send them twice; if every entry is in flight, nothing is sent.
                if (!inFlight.containsKey(data)) {
                    sending.add(data);
                    inFlight.put(data, Boolean.TRUE);
                }
            }
        }
        if (sending.isEmpty()) return;

        JsonArray content = new JsonArray();
        for (Data data : sending) {
            content.add(data.toJson());
        }

        Calls calls = NetworkHelper.getRetrofit().create(Calls.class);
        calls.track(user.getTokenID(), content.toString()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx answer counts as a failure: the entries stay queued, and the next
                // dispatch sends them again.
                finish(sending, response.isSuccessful());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                finish(sending, false);
            }
        });
    }

    /**
     * Entries tracked while the request was out are not in the sent list, so they stay queued and
     * unmarked.
     */
    private void finish(List<Data> sent, boolean delivered) {
        synchronized (queue) {
            for (Data data : sent) {
                inFlight.remove(data);
                if (delivered) {
                    removeSame(data);
                }
            }
        }
    }

    // by identity: two equal entries are still two entries
    private void removeSame(Data data) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i) == data) {
                queue.remove(i);
                return;
            }
        }
    }

    /**
     * One analytics entry; its fields are final and are read only to build its JSON.
     */
    public static class Data {
        private final int eventID;
        private final String action;
        private final int value;
        private final long timeMillis;

        public Data(int eventID, String action, int value, long timeMillis) {
            this.eventID = eventID;
            this.action = action;
            this.value = value;
            this.timeMillis = timeMillis;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("eventID", eventID);
            json.addProperty("action", action);
            json.addProperty("value", value);
            // Sent in seconds: 1500000000123 ms becomes 1500000000, because integer division drops
            // the milliseconds.
            json.addProperty("date", timeMillis / 1000);
            return json;
        }
    }
}
