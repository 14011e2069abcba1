/*
 * Turns feed requests posted on an EventBus into Retrofit calls and posts one answer object per
 * call on the same bus. Request classes carry the user (reduced to its token), the feed or
 * comment, and any text. send() enqueues a call and asks a Then callback which object to post,
 * both for server answers and for failures. Answers are Answer subclasses that hold the whole
 * Response. On failure some requests get their own error event, while the others get their usual
 * answer holding a 503 response. onFeedListSave makes no call and only writes a list to the local
 * database.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.sql.SQLException;
import java.util.List;

import okhttp3.ResponseBody;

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
 * The feed's server calls: the list (paged), a new post, approve, report and the comments.
 * Like, share and delete go through Feed itself. Browsing works signed out (no token is sent).
 */
public class FeedService {
    /**
     * Set once by the constructor; send() posts every answer on it.
     */
    private EventBus bus;
    /**
     * Built at construction from the shared NetworkHelper Retrofit, so each FeedService holds its
     * own proxy for Calls.
     */
    private Calls calls = NetworkHelper.getRetrofit().create(Calls.class);

    /**
     * Base of the answer events. It keeps the full Response so subscribers can read the status
     * code, and body() is null for error statuses.
     */
    public static class Answer<T> {
        public Response<T> response;

        Answer(Response<T> response) {
            this.response = response;
        }
    }

    public static class LoadFeedListEvent {
        public String tokenID;
        public Integer eventID, companyID;
        public int limit, offset;

        /**
         * Private, so lists are built only by the two factories. Each factory sets exactly one of
         * eventID and companyID, and the other stays null and is left out of the query.
         */
        private LoadFeedListEvent(Person user, Integer eventID, Integer companyID, int limit, int offset) {
            this.tokenID = token(user);
            this.eventID = eventID;
            this.companyID = companyID;
            this.limit = limit;
            this.offset = offset;
        }

        /**
         * Asks for the event's feed; companyID stays null and is not sent.
         */
        public static LoadFeedListEvent buildLoadFromEvent(Person user, Event event, int limit, int offset, Context context) {
            return new LoadFeedListEvent(user, event.getEventID(), null, limit, offset);
        }

        public static LoadFeedListEvent buildLoadFromCompany(Person user, int companyID, int limit, int offset) {
            return new LoadFeedListEvent(user, null, companyID, limit, offset);
        }
    }

    public static class FeedListEvent extends Answer<List<Feed>> {
        /**
         * false until a sender calls setFromBd, which returns this so it can be chained onto the
         * constructor.
         */
        public boolean fromBd = false;

        public FeedListEvent(Response<List<Feed>> response) {
            super(response);
        }

        public FeedListEvent setFromBd(boolean fromBd) {
            this.fromBd = fromBd;
            return this;
        }
    }

    /**
     * onFeedListSave writes each feed of response with createOrUpdate, so stored feeds that are
     * not in the list stay.
     */
    public static class FeedListSaveEvent extends Answer<List<Feed>> {
        public boolean append;
        public Context context;

        public FeedListSaveEvent(Response<List<Feed>> response, boolean append, Context context) {
            super(response);
            this.append = append;
            this.context = context;
        }
    }

    public static class FeedErrorEvent {
        public Throwable throwable;
        /**
         * false unless set through the chaining setter, since the constructor never sets it.
         */
        private boolean emptyContent = false;

        public FeedErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }

        public FeedErrorEvent setEmptyContent(boolean emptyContent) {
            this.emptyContent = emptyContent;
            return this;
        }

        public boolean isEmptyContent() {
            return emptyContent;
        }
    }

    /**
     * Shared fields of the feed requests; each subclass fills only those its call needs and leaves
     * the rest null.
     */
    public static class FeedRequest {
        public Person user;
        public Feed feed;
        public String text;

        FeedRequest(Person user, Feed feed, String text) {
            this.user = user;
            this.feed = feed;
            this.text = text;
        }
    }

    /**
     * A new post in the event (the company's feed when event is null); picture is a base64 PNG or null.
     */
    public static class CreateFeedEvent extends FeedRequest {
        public Event event;
        public String picture;

        public CreateFeedEvent(Person user, Event event, String text, String picture) {
            // feed is null because the post does not exist yet.
            super(user, null, text);
            this.event = event;
            this.picture = picture;
        }
    }

    public static class FeedApproveEvent extends FeedRequest {
        public FeedApproveEvent(Person user, Feed feed) {
            super(user, feed, null);
        }
    }

    public static class ReportFeedEvent extends FeedRequest {
        public ReportFeedEvent(Person user, Feed feed) {
            super(user, feed, null);
        }
    }

    public static class LoadFeedCommentsEvent extends FeedRequest {
        public LoadFeedCommentsEvent(Person user, Feed feed) {
            super(user, feed, null);
        }
    }

    public static class CreateFeedCommentEvent extends FeedRequest {
        public CreateFeedCommentEvent(Person user, Feed feed, String text) {
            super(user, feed, text);
        }
    }

    public static class ReportFeedCommentEvent extends FeedRequest {
        public FeedComment comment;

        public ReportFeedCommentEvent(Person user, FeedComment comment) {
            // Neither feed nor text is set, and only the comment's id is sent.
            super(user, null, null);
            this.comment = comment;
        }
    }

    public static class FeedCreatedEvent extends Answer<Feed> {
        public FeedCreatedEvent(Response<Feed> response) {
            super(response);
        }
    }

    public static class FeedApprovedEvent extends Answer<Feed> {
        public FeedApprovedEvent(Response<Feed> response) {
            super(response);
        }
    }

    /**
     * The report call answers with a list of feeds, unlike approve, which answers with a single
     * feed.
     */
    public static class FeedReportedEvent extends Answer<List<Feed>> {
        public FeedReportedEvent(Response<List<Feed>> response) {
            super(response);
        }
    }

    public static class FeedCommentsLoadedEvent extends Answer<List<FeedComment>> {
        public FeedCommentsLoadedEvent(Response<List<FeedComment>> response) {
            super(response);
        }
    }

    /**
     * Creating a comment answers with a comment list, the same type as loading comments.
     */
    public static class FeedCommentCreatedEvent extends Answer<List<FeedComment>> {
        public FeedCommentCreatedEvent(Response<List<FeedComment>> response) {
            super(response);
        }
    }

    public static class FeedCommentReportedEvent extends Answer<FeedComment> {
        public FeedCommentReportedEvent(Response<FeedComment> response) {
            super(response);
        }
    }

    /**
     * Posted instead of FeedApprovedEvent when the approve call fails; it carries no details.
     */
    public static class BasicFeedNetworkError {
    }

    /**
     * Posted instead of FeedCommentsLoadedEvent when loading comments fails; it carries no
     * details.
     */
    public static class FeedCommentsErrorEvent {
    }

    /**
     * Pairs an adapter row with a like state and a like total so a subscriber can update that row.
     */
    public static class ToggleResponseEvent {
        public FeedAdapter.ViewHolder holder;
        public boolean liked;
        public int likes;

        public ToggleResponseEvent(FeedAdapter.ViewHolder holder, boolean liked, int likes) {
            this.holder = holder;
            this.liked = liked;
            this.likes = likes;
        }
    }

    public FeedService(EventBus bus) {
        this.bus = bus;
    }

    /**
     * A null user gives a null token, which Retrofit leaves out of the query, so signed-out
     * requests carry no tokenID.
     */
    private static String token(Person user) {
        return user != null ? user.getTokenID() : null;
    }

    // The event to post: failure is null when the server answered, else the response has no body
    private interface Then<T> {
        Object event(Response<T> response, Throwable failure);
    }

    /**
     * Every call goes through here, so exactly one object is posted per call, whether or not the
     * server answered.
     */
    private <T> void send(Call<T> call, final Then<T> then) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Every HTTP status lands here with failure null, so a handler that tests failure
                // treats a 401 or 500 as an answer, and the answer's response holds the status.
                bus.post(then.event(response, null));
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // On a transport or conversion failure the handler gets a locally built error
                // Response with code 503 and a null body, plus the Throwable. Handlers that ignore
                // failure therefore post their normal answer with code 503.
                bus.post(then.event(Response.<T>error(503, ResponseBody.create(null, "")), t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeedList(LoadFeedListEvent ev) {
        send(calls.find(ev.tokenID, ev.eventID, ev.companyID, ev.limit, ev.offset), new Then<List<Feed>>() {
            @Override
            public Object event(Response<List<Feed>> response, Throwable failure) {
                // Only a failure yields FeedErrorEvent; an error status still arrives as
                // FeedListEvent with a null body.
                return failure == null ? new FeedListEvent(response) : new FeedErrorEvent(failure);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFeedListSave(FeedListSaveEvent ev) {
        try {
            // body() is iterated directly, so the sender must pass a response that has a body. The
            // DAO is looked up again for each feed. An SQLException is printed and ends the loop,
            // and the feeds already written stay.
            for (Feed feed : ev.response.body()) {
                ContentHelper.getDbHelper(ev.context).getFeedDao().createOrUpdate(feed);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeed(CreateFeedEvent ev) {
        // Exactly one of eventID and companyID is sent. With event 42 the query has eventID=42 and
        // no companyID. With a null event, eventID is omitted and companyID is
        // Constants.COMPANY_ID.
        send(calls.create(token(ev.user), ev.event != null ? ev.event.getEventID() : null,
                ev.event == null ? Constants.COMPANY_ID : null, ev.text, ev.picture), new Then<Feed>() {
            @Override
            public Object event(Response<Feed> response, Throwable failure) {
                // failure is ignored, so a failed send posts FeedCreatedEvent whose response has
                // code 503 and a null body.
                return new FeedCreatedEvent(response);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFeedApprove(FeedApproveEvent ev) {
        send(calls.approve(token(ev.user), ev.feed.getFeedID()), new Then<Feed>() {
            @Override
            public Object event(Response<Feed> response, Throwable failure) {
                // An error status still posts FeedApprovedEvent; only a failed call posts
                // BasicFeedNetworkError.
                return failure == null ? new FeedApprovedEvent(response) : new BasicFeedNetworkError();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onReportFeed(ReportFeedEvent ev) {
        send(calls.report(token(ev.user), ev.feed.getFeedID()), new Then<List<Feed>>() {
            @Override
            public Object event(Response<List<Feed>> response, Throwable failure) {
                // There is no failure branch, so a failed call reaches subscribers as
                // FeedReportedEvent with code 503.
                return new FeedReportedEvent(response);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeedComments(LoadFeedCommentsEvent ev) {
        send(calls.comments(token(ev.user), ev.feed.getFeedID()), new Then<List<FeedComment>>() {
            @Override
            public Object event(Response<List<FeedComment>> response, Throwable failure) {
                // An error status still posts FeedCommentsLoadedEvent, with a null body.
                return failure == null ? new FeedCommentsLoadedEvent(response) : new FeedCommentsErrorEvent();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeedComment(CreateFeedCommentEvent ev) {
        send(calls.createComment(token(ev.user), ev.feed.getFeedID(), ev.text), new Then<List<FeedComment>>() {
            @Override
            public Object event(Response<List<FeedComment>> response, Throwable failure) {
                // A failed call posts this same event, holding the 503 response.
                return new FeedCommentCreatedEvent(response);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onReportFeedComment(ReportFeedCommentEvent ev) {
        send(calls.reportComment(token(ev.user), ev.comment.getFeedCommentID()), new Then<FeedComment>() {
            @Override
            public Object event(Response<FeedComment> response, Throwable failure) {
                // A failed call posts this same event, holding the 503 response.
                return new FeedCommentReportedEvent(response);
            }
        });
    }

    /**
     * Paths are query strings resolved against the NetworkHelper base URL. Retrofit omits null
     * Integer and String values, while int values are always sent.
     */
    public interface Calls {
        /**
         * Pinned first, then newest; approved posts only unless the user is the event's staff.
         */
        @GET("?action=feed.find")
        Call<List<Feed>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                              @Query("companyID") Integer companyID, @Query("limit") int limit,
                              @Query("offset") int offset);

        /**
         * text and picture go in the form body and the ids in the query; Retrofit leaves a null
         * picture out of the form.
         */
        @FormUrlEncoded
        @POST("?action=feed.create")
        Call<Feed> create(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                          @Query("companyID") Integer companyID, @Field("text") String text,
                          @Field("picture") String picture);

        /**
         * approve and report send feedID as a form field, unlike the GET calls, which send it in
         * the query.
         */
        @FormUrlEncoded
        @POST("?action=feed.approve")
        Call<Feed> approve(@Query("tokenID") String tokenID, @Field("feedID") int feedID);

        @FormUrlEncoded
        @POST("?action=feed.report")
        Call<List<Feed>> report(@Query("tokenID") String tokenID, @Field("feedID") int feedID);

        @GET("?action=feed.comment.find")
        Call<List<FeedComment>> comments(@Query("tokenID") String tokenID, @Query("feedID") int feedID);

        @FormUrlEncoded
        @POST("?action=feed.comment.create")
        Call<List<FeedComment>> createComment(@Query("tokenID") String tokenID, @Query("feedID") int feedID,
                                              @Field("text") String text);

        @FormUrlEncoded
        @POST("?action=feed.comment.report")
        Call<FeedComment> reportComment(@Query("tokenID") String tokenID, @Field("feedCommentID") int feedCommentID);
    }
}
