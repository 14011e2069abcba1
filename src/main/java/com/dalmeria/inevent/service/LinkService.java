/*
 * Fetches a company's links over HTTP when a LinkListEvent arrives on the bus, and answers on the
 * same bus. Every HTTP reply, error statuses included, goes out unchanged as LinkListResultEvent.
 * Only a request that gets no reply at all posts LinkListLoadFromBDEvent. The Calls interface is
 * built once, in the constructor, from the shared Retrofit instance, and the service acts only
 * while it is registered as a subscriber on the bus.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.LinkItem;
import com.dalmeria.inevent.helper.NetworkHelper;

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
 * The company's links. The screen saves and reads the database copy itself (LinkListSaveBDEvent,
 * LinkListLoadFromBDEvent); without a connection this asks it for the saved copy.
 */
public class LinkService {

    private final EventBus bus;
    private final Calls calls;

    public LinkService(EventBus bus) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkList(LinkListEvent ev) {
        // ASYNC runs this off the posting thread, and enqueue hands the request to Retrofit, so
        // the handler returns at once.
        calls.findLinks(ev.companyID).enqueue(new Callback<List<LinkItem>>() {
            @Override
            public void onResponse(Call<List<LinkItem>> call, Response<List<LinkItem>> response) {
                bus.post(new LinkListResultEvent(response));
            }

            @Override
            public void onFailure(Call<List<LinkItem>> call, Throwable t) {
                // A failed request carries no list, so the screen is asked for its saved copy
                // instead; the Throwable is dropped.
                bus.post(new LinkListLoadFromBDEvent());
            }
        });
    }

    public interface Calls {
        @GET("?action=company.link.find")
        Call<List<LinkItem>> findLinks(@Query("companyID") int companyID);
    }

    public static class LinkListEvent {
        public final int companyID;

        public LinkListEvent(int companyID) {
            this.companyID = companyID;
        }
    }

    public static class LinkListResultEvent {
        public final Response<List<LinkItem>> response;

        public LinkListResultEvent(Response<List<LinkItem>> response) {
            this.response = response;
        }
    }

    public static class LinkListSaveBDEvent {
        public final List<LinkItem> linkItems;

        public LinkListSaveBDEvent(List<LinkItem> linkItems) {
            this.linkItems = linkItems;
        }
    }

    public static class LinkListLoadFromBDEvent {}

    public static class LinkListFromBDEvent {
        public final List<LinkItem> linkItems;

        public LinkListFromBDEvent(List<LinkItem> linkItems) {
            this.linkItems = linkItems;
        }
    }
}
