/*
 * Fetches one page of an event's notifications for a signed-in person and reports it on the bus.
 * LoadNotificationListEvent carries the token, event, selection, limit and offset, which go
 * straight into the query. The reply becomes a list of Notification objects posted as
 * NotificationListEvent, or NotificationErrorEvent when there is no body or no reply. Paging is
 * left to the caller, since offset and limit are passed on unchanged.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Loads the notifications of an event page by page. Saving the list is done by Notification
 * itself, which is registered here on the bus.
 */
public class NotificationService {

    private EventBus bus;
    private Calls calls;

    public NotificationService(EventBus bus) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit().create(Calls.class);
        bus.register(new Notification());
    }

    public interface Calls {
        @GET("?action=notification.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID, @Query("eventID") int eventID,
                                      @Query("selection") String selection, @Query("limit") int limit,
                                      @Query("offset") int offset);
    }

    /**
     * Each item is read by Notification(JsonObject), which keeps the whole object too.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotificationList(LoadNotificationListEvent ev) {
        // ev.user and ev.event must be non-null, because their token and event ID are read here on
        // the async thread.
        calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.selection, ev.limit, ev.offset)
                .enqueue(new Callback<List<JsonResponse>>() {
                    @Override
                    public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                        // A 401 posts UnauthorizedEvent and then carries on; its body is null, so
                        // the same reply also yields NotificationErrorEvent with the message "HTTP
                        // 401".
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        // Retrofit leaves body() null for a non-2xx status, so each error status
                        // ends here with its code in the message.
                        if (response.body() == null) {
                            bus.post(new NotificationErrorEvent(new Throwable("HTTP " + response.code())));
                            return;
                        }
                        // Each JsonResponse's self object becomes one Notification, in the
                        // server's order; an empty array gives an empty list, which is still
                        // posted as NotificationListEvent.
                        List<Notification> list = new ArrayList<>();
                        for (JsonResponse item : response.body()) {
                            list.add(new Notification(item.self));
                        }
                        // Response.success wraps the new list with the raw reply's status and
                        // headers. It accepts only a 2xx raw response, which the body check above
                        // ensures. fromBd false marks the list as coming from the network.
                        bus.post(new NotificationListEvent(Response.success(list, response.raw()), false));
                    }

                    @Override
                    public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                        // No reply arrived, for example no connection or a body that could not be
                        // read; the Throwable is passed on as is.
                        bus.post(new NotificationErrorEvent(t));
                    }
                });
    }

    // ----------------- Events ------------------------

    public static class LoadNotificationListEvent {
        public Person user;
        public Event event;
        public String selection;
        public int limit;
        public int offset;

        public LoadNotificationListEvent(Person user, Event event, String selection, int limit, int offset) {
            this.user = user;
            this.event = event;
            this.selection = selection;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class NotificationListEvent {
        public Response<List<Notification>> response;
        /**
         * True when the list was read from the database; this service's own request always posts
         * false.
         */
        public boolean fromBd;

        public NotificationListEvent(Response<List<Notification>> response, boolean fromBd) {
            this.response = response;
            this.fromBd = fromBd;
        }
    }

    public static class NotificationListSaveEvent {
        public Response<List<Notification>> response;
        public Context context;

        public NotificationListSaveEvent(Response<List<Notification>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class NotificationErrorEvent {
        public Throwable throwable;
        /**
         * Stays false unless setEmptyContent is called. The setter returns the event so it can be
         * chained on the constructor.
         */
        private boolean emptyContent = false;

        public NotificationErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }

        public NotificationErrorEvent setEmptyContent(boolean emptyContent) {
            this.emptyContent = emptyContent;
            return this;
        }

        public boolean isEmptyContent() {
            return emptyContent;
        }
    }
}
