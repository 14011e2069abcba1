/*
 * Shows feed posts for the current event, or for the company when no event is set, first from the
 * local database and then from the server in pages. On resume the fragment registers on the
 * default EventBus and posts LoadFeedFromBD. Its background handler queries the Feed DAO and
 * reposts any rows as a fromBd FeedListEvent, or starts a loud network refresh when there are
 * none. Database and server pages both reach onLoadFeed, which fills the adapter and moves offset,
 * the paging state shared with the endless-scroll listener and its static lock.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FeedCommentActivity;
import com.dalmeria.inevent.FeedNewActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.FullScreenVideoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessRecyclerOnScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.dao.Dao;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Serves as the pull-to-refresh listener and as an InEventFragment whose tab type is FEED, and
 * receives FeedService results through its EventBus subscriber methods.
 */
public class FeedFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, InEventFragment {

    /**
     * Host activity cast to ToolbarActivity, re-read in onCreateView and onResume; it supplies the
     * fab, tracking and the coordinatorLayout used for snackbars.
     */
    private ToolbarActivity mainActivity = null;
    private RecyclerView recyclerView;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private FeedAdapter adapter;
    /**
     * Stays null if getFeedDao throws in configureFeedFragment; loadFeedFromBD tries to fetch it
     * again before querying, while onFeedReportedEvent skips its database writes when it is null.
     */
    private Dao<Feed, Integer> feedDao;
    private GlobalContents globalContents;
    private CompanyTool companyTool;
    private Event event;
    private Person user;
    /**
     * offset is the start index sent with each page request and is moved only by
     * loadFeedListRecyclerView and flushLoadFeed; counter goes up once per list load and is zeroed
     * by flushLoadFeed.
     */
    private int offset, counter;
    private View layoutNoContent;
    private ViewGroup appBottomContent;
    /**
     * Holds the same default bus that EventBus.getDefault() returns, so events posted through it
     * reach this fragment's own subscribers as well.
     */
    private EventBus mBus = EventBus.getDefault();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        // The cast fails with a ClassCastException if the host is not a ToolbarActivity.
        mainActivity = (ToolbarActivity) getActivity();
        companyTool = GlobalContents.getCompanyTool(mainActivity);
        // The title is set only for hosts other than MainActivity, with the string resource passed
        // to getTabText as the fallback.
        if(!(mainActivity instanceof MainActivity) && mainActivity.getSupportActionBar() != null) {
            mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("feed", getString(R.string.feedTitle)));
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
        TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);
        // Looked up in the activity's layout rather than rootView, so it is found outside this
        // fragment's own view.
        appBottomContent = (ViewGroup) getActivity().findViewById(R.id.appBottomContent);
        // These placeholder texts are set once here; layoutNoContent is made visible later, by
        // loadFeedListRecyclerView or onRefreshError, when no rows can be shown.
        imageBig.setText(R.string.md_event_note);
        imageSmall.setText(R.string.md_person);
        textTitle.setText(companyTool.getTabText("feed", getString(R.string.text_no_content_feed_title)));
        textMessage.setText(R.string.text_no_content_feed_message);
        pullToRefreshLayout = (RecyclerRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        // Request code 1 is the one the fab listener uses for FeedNewActivity. Paging is reset and
        // the throttle forgotten whatever the resultCode, so the cached list that onResume reads
        // next is followed by a fresh page.
        if(requestCode == Constants.FOR_REFRESH){
            flushLoadFeed();
            UpdateManager.reset(getActivity());
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // In an EventActivity, the bottom tab for FEED is marked selected and the toolbar is
        // expanded each time the fragment resumes.
        mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).bottomTabAdapter.setSelected(getType());
            ((EventActivity) mainActivity).uncollapseToolbar();
        }

        // Registration has to come before the post at the end of this method, or the ASYNC
        // subscriber loadFeedFromBD would miss the LoadFeedFromBD event.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Order matters: configureFeedFragment creates the layout manager that
        // instantiateEndlessScroll casts, and the adapter that setClickListenersForAdapter
        // configures.
        configureFeedFragment();

        instantiateEndlessScroll();

        setClickListenersForAdapter();

        EventBus.getDefault().post(new LoadFeedFromBD());
    }

    @Override
    public void onPause() {
        super.onPause();

        // While unregistered, FeedService results posted on the bus are not delivered to this
        // fragment.
        EventBusHelper.unregister(EventBus.getDefault(), this);

        // The fab belongs to the host activity, so its listener is cleared here to stop it opening
        // the new-post screen for this fragment while it is paused.
        if (mainActivity != null && mainActivity.fab != null)
            mainActivity.fab.setOnClickListener(null);

        // Stops the spinner, since a response that arrives while the fragment is unregistered
        // would never reach the handlers that turn it off.
        if (pullToRefreshLayout != null)
            pullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs on every resume; the null checks keep the existing layout manager and adapter, so rows
     * already shown survive a pause and resume.
     */
    private void configureFeedFragment() {
        setHasOptionsMenu(true);

        try {
            // On SQLException the DAO keeps its earlier value, which is null the first time, and
            // the rest of the setup still runs.
            DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
            this.feedDao = dh.getFeedDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        globalContents = GlobalContents.getGlobalContents(getActivity());
        this.event = globalContents.getCurrentEvent();

        // A "screen/feed" view is tracked only when an event is current.
        if (this.event != null)
            mainActivity.tracking.track(new Tracking.Data(this.event.getEventID(),
                    "screen/feed",
                    0,
                    new Date().getTime()));
        user = globalContents.getAuthenticatedUser();

        // Pull gestures call onRefresh, which does a loud reload from offset 0.
        pullToRefreshLayout.setOnRefreshListener(this);

        if (recyclerView.getLayoutManager() == null)
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        if (adapter == null)
            adapter = new FeedAdapter(mainActivity);
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(adapter);
        if(mainActivity.fab != null) {
            // The listener holds only a weak reference to this fragment, so the activity-owned fab
            // does not keep it alive.
            mainActivity.fab.setOnClickListener(new Listeners.FabOnClickListener(new WeakReference<>(this)));
            mainActivity.fab.setVisibility(View.VISIBLE);
            mainActivity.fab.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.m_ic_action_new_light));
        }

        /*
         * App Tracking - View in Event
         */
        if (mainActivity != null
                && mainActivity.tracking != null
                && this.event != null)
            mainActivity.tracking.track(new Tracking.Data(this.event.getEventID(),
                    "screen/event",
                    0,
                    new Date().getTime()));
    }

    private void instantiateEndlessScroll() {

        // The cast relies on configureFeedFragment having installed a LinearLayoutManager.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        Listeners.FeedEndlessScroll feedEndlessScroll = new Listeners.FeedEndlessScroll(linearLayoutManager, this);

        // setOnScrollListener replaces the listener set on the previous resume, so only one
        // FeedEndlessScroll is driven by this RecyclerView at a time.
        recyclerView.setOnScrollListener(feedEndlessScroll);
    }

    private void setClickListenersForAdapter() {
        // Each callback gets pos from the adapter and reads the Feed at that position when the tap
        // happens.
        adapter.setOnClickListener(new FeedAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int pos) {
            }

            @Override
            public void onPersonClick(View view, RecyclerView.ViewHolder holder, int pos) {
                Feed feed = adapter.getItem(pos);

                // Twitter and Facebook posts open the author's social profile; every other type
                // opens PersonActivity with the post's personID.
                switch(FeedAdapter.ViewType.parseType(feed.getType())) {
                    case TWITTER:
                        handleSocialPersonClick(feed);
                        break;
                    case FACEBOOK:
                        handleSocialPersonClick(feed);
                        break;
                    default:
                        // Don't navigate to Person screen in special companies
                        if (companyTool.isAnonymous())
                            break;

                        Intent personIntent = new Intent(mainActivity, PersonActivity.class);
                        personIntent.putExtra("personID", feed.getPersonID());
                        mainActivity.startActivity(personIntent);
                        GlobalContents.slideTransitionBegin(mainActivity);
                        break;
                }
            }

            @Override
            public void onPersonPictureClick(View view, RecyclerView.ViewHolder holder, int pos) {

                // Anonymous companies return before the item is even read, so no photo screen
                // opens.
                if (companyTool.isAnonymous())
                    return;

                Feed feed = adapter.getItem(pos);
                Intent fullScreenIntent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                // FeedAdapter.handlePersonImage chooses the author image URL that the full-screen
                // photo screen loads.
                fullScreenIntent.putExtra("photoUrl", FeedAdapter.handlePersonImage(feed));
                fullScreenIntent.putExtra("display", true);
                mainActivity.startActivity(fullScreenIntent);
            }

            @Override
            public void onFeedOptionsClick(View view, RecyclerView.ViewHolder holder, final int pos) {
                // Guests get no options menu, because deleting needs the user's token.
                if (user == null)
                    return;

                FeedAdapter.ViewHolder viewHolder = (FeedAdapter.ViewHolder) holder;
                final Feed feed = adapter.getItem(pos);

                PopupMenu popup = new PopupMenu(getActivity(), viewHolder.buttonFeedOptions);
                popup.getMenuInflater().inflate(R.menu.menu_post, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_remove:
                                // Removal is confirmed in a dialog, then a progress dialog stays
                                // up while the delete request runs, and the delegate dismisses it
                                // on both outcomes.
                                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.popup_remove_post_title)
                                        .setMessage(R.string.popup_remove_post_message)
                                        .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                                progressDialog.setMessage(getActivity().getString(R.string.progress_please_wait));
                                                progressDialog.show();

                                                feed.delete(user.getTokenID(), new DefAPI(new Delegate() {
                                                    @Override
                                                    public void requestResults(boolean success, HttpResponse response, JSONObject data, String error) {
                                                        progressDialog.dismiss();

                                                        // A failed request and a reply other than HTTP 200
                                                        // both show the same network-error toast; only a 200
                                                        // removes the post.
                                                        if (success)
                                                            if (response.getStatusLine().getStatusCode() == 200) {
                                                                adapter.remove(feed);
                                                                // The post is dropped from the local database as
                                                                // well, so the next database load does not bring it
                                                                // back.
                                                                feed.removeFromBD(getActivity());

                                                                // pos is the position captured when the menu was
                                                                // opened; the range change that follows rebinds
                                                                // every row from pos to the end so their positions
                                                                // shift down by one.
                                                                adapter.notifyItemRemoved(pos);
                                                                adapter.notifyItemRangeChanged(pos, adapter.getItemCount());
                                                            } else {
                                                                ToastHelper.make(R.string.toastNetworkError, getActivity());
                                                            }
                                                        else
                                                            ToastHelper.make(R.string.toastNetworkError, getActivity());
                                                    }

                                                    @Override
                                                    public Context getContext() {
                                                        return null;
                                                    }
                                                }));
                                            }
                                        })
                                        .setNegativeButton(R.string.buttonCancel, null).create();
                                dialog.show();
                                break;
                        }

                        // Returning true marks every menu click as handled, including items other
                        // than action_remove.
                        return true;
                    }
                });

                popup.show();
            }

            @Override
            public void onPictureClick(View view, RecyclerView.ViewHolder holder, int pos) {
                Feed feed = adapter.getItem(pos);
                String uri = "";

                Log.d("onPictureClick", "Clicked!");

                // PHOTO posts show their url, and all other types show their picture field.
                switch (FeedAdapter.ViewType.parseType(feed.getType())) {
                    case FEED:
                        uri = feed.getPicture();
                        break;
                    case PHOTO:
                        uri = feed.getUrl();
                        break;
                    default:
                        uri = feed.getPicture();
                        break;
                }

                // An empty video string means the post is a photo, so the photo viewer opens;
                // otherwise the video URL goes to FullScreenVideoActivity.
                if (feed.getVideo().equals("")) {
                    Intent fullScreenIntent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    fullScreenIntent.putExtra("photoUrl", uri);
                    mainActivity.startActivity(fullScreenIntent);
                } else {
                    final Intent fullScreenVideoIntent = new Intent(mainActivity, FullScreenVideoActivity.class);
                    fullScreenVideoIntent.putExtra("uri", feed.getVideo());
                    mainActivity.startActivity(fullScreenVideoIntent);
                }
            }

            @Override
            public void onExternalLayoutClick(View view, RecyclerView.ViewHolder holder, int pos) {
                Feed feed = adapter.getItem(pos);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getExternalUrl()));
                mainActivity.startActivity(browserIntent);
            }

            @Override
            public void onButtonActionClick(View view, RecyclerView.ViewHolder holder, int pos) {
                FeedAdapter.ViewHolder viewHolder = (FeedAdapter.ViewHolder) holder;
                Feed feed = adapter.getItem(pos);

                // Approving a "feed" post hides its waiting and action rows at once; if the server
                // then fails, onFeedApproved or onFeedApproveError shows a snackbar and reloads
                // the list.
                if (feed.getType().equals("feed")) {
                    EventBus.getDefault().post(new FeedService.FeedApproveEvent(user, feed));

                    viewHolder.waitingForApproval.setVisibility(View.GONE);
                    viewHolder.layoutAction.setVisibility(View.GONE);
                } else if (feed.getType().equals("material")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(feed.getUrl()));
                    mainActivity.startActivity(browserIntent);

                    // App Tracking - Download file from Material Card
                    if (event != null)
                        mainActivity.tracking.track(new Tracking.Data(event.getEventID(),
                                "action/material/download",
                                feed.getMaterialID(),
                                new java.util.Date().getTime()));
                }
            }

            @Override
            public void onLikeClick(View view, RecyclerView.ViewHolder holder, int pos) {
                FeedAdapter.ViewHolder viewHolder = (FeedAdapter.ViewHolder) holder;
                Feed feed = adapter.getItem(pos);

                // Items with eventID 0 cannot be liked, nor can a guest like. The eventID check
                // alone guards opening comments below.
                if (feed.getEventID() != 0 && user != null) {
                    // The result returns as a ToggleResponseEvent, which onToggleResponseEvent
                    // uses to update this holder's heart icon and count.
                    feed.toggleLike(user.getTokenID(), new DefAPI(null), viewHolder);
                }
            }

            @Override
            public void onShareClick(View view, RecyclerView.ViewHolder holder, int pos) {
                FeedAdapter.ViewHolder viewHolder = (FeedAdapter.ViewHolder) holder;
                Feed feed = adapter.getItem(pos);

                // Posts with a picture share their text and picture; the others share a hashtag
                // and then the external URL or, without one, the text. For example, nickname
                // "Expo" and no URL gives "#Expo " followed by the post text.
                if (!feed.getPicture().equals(""))
                    EventBus.getDefault().post(new InEvent.ShareIntentEvent(feed.getText(), feed.getPicture(), getActivity()));
                else {
                    String hashtag = "";

                    if (event != null)
                        hashtag = "#" + event.getNickname() + " ";
                    else
                        hashtag = "#" + mainActivity.getString(R.string.app_name) + " ";

                    if (!feed.getExternalUrl().equals(""))
                        hashtag = hashtag + feed.getExternalUrl();
                    else
                        hashtag = hashtag + feed.getText();

                    EventBus.getDefault().post(new InEvent.ShareIntentEvent(hashtag, null, getActivity()));
                }

                // Only a signed-in user's share is sent to the server, but the shown count goes up
                // by one on every tap either way.
                if (user != null)
                    feed.share(user.getTokenID(), new DefAPI(null));
                viewHolder.txtShareCount.setText(String.valueOf(feed.getShares() + 1));
            }

            @Override
            public void onLayoutViaSocialMediaClick(View view, RecyclerView.ViewHolder holder, int pos) {
                Feed feed = adapter.getItem(pos);
                handleSocialPersonClick(feed);
            }

            @Override
            public void onCommentsClick(View view, RecyclerView.ViewHolder holder, int pos) {
                Feed feed = adapter.getItem(pos);

                if (feed.getEventID() != 0) {

                    Intent feedCommentIntent = new Intent(mainActivity, FeedCommentActivity.class);
                    feedCommentIntent.putExtra("feedID", feed.getFeedID());
                    // The item is written to the database before the comment screen starts, since
                    // that screen is handed only the feedID.
                    adapter.getItem(pos).saveToBD(getActivity());
                    mainActivity.startActivity(feedCommentIntent);
                }
            }

            @Override
            public void onReportClick(View view, RecyclerView.ViewHolder holder, final int pos) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.alert_feed_report)
                        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // pos is read again when OK is pressed, and the server's answer
                                // comes back as a FeedReportedEvent.
                                EventBus.getDefault().post(new FeedService.ReportFeedEvent(globalContents.getAuthenticatedUser(), adapter.getItem(pos)));
                            }
                        }).setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }

            // Types other than TWITTER and FACEBOOK do nothing here, which is why
            // onLayoutViaSocialMediaClick has no other branch.
            private void handleSocialPersonClick(Feed feed) {
                FeedAdapter.ViewType viewType = FeedAdapter.ViewType.parseType(feed.getType());
                if (viewType == FeedAdapter.ViewType.TWITTER) {
                    Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://twitter.com/" + feed.getUsername()));
                    mainActivity.startActivity(twitter);
                } else if (viewType == FeedAdapter.ViewType.FACEBOOK) {
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://facebook.com/" + feed.getUsername()));
                    mainActivity.startActivity(facebookIntent);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedReportedEvent(FeedService.FeedReportedEvent feedReportedEvent) {
        List<Feed> feeds = feedReportedEvent.response.body();
        if (feeds != null) {
            ToastHelper.make(R.string.snackbar_feed_reported, getContext());

            for (Feed feed : feeds) {
                // With no DAO nothing happens for a feed: its row stays and no reload starts.
                if (feedDao != null) {
                    if (adapter != null && adapter.getItemCount() > 0) {
                        adapter.removeFromDataList(feed);
                        onRefresh();
                    }

                    try {
                        feedDao.createOrUpdate(feed);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * On feed approved in server
     *
     * @param event Event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedApproved(FeedService.FeedApprovedEvent event) {
        // A null body reloads from offset 0, which replaces the rows that onButtonActionClick hid
        // ahead of time.
        if (event.response.body() == null)
            basicNetworkError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedApproveError(FeedService.BasicFeedNetworkError event) {
        basicNetworkError();
    }

    private void basicNetworkError() {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        refresh(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToggleResponseEvent(FeedService.ToggleResponseEvent toggleResponseEvent) {
        // Returns early when the holder or either of its views is null, so the update is dropped.
        if (toggleResponseEvent.holder == null || toggleResponseEvent.holder.like == null || toggleResponseEvent.holder.txtLikeCount == null)
            return;

        if (toggleResponseEvent.liked)
            toggleResponseEvent.holder.like.setText(R.string.md_favorite);
        else
            toggleResponseEvent.holder.like.setText(R.string.md_favorite_outline);

        toggleResponseEvent.holder.txtLikeCount.setText(String.valueOf(toggleResponseEvent.likes));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void loadFeedFromBD(LoadFeedFromBD loadFeedFromBD) {
        List<Feed> feedList = new ArrayList<>();

        try {
            if (feedDao == null)
                this.feedDao = ContentHelper.getDbHelper(getActivity()).getFeedDao();

            if (event != null)
                feedList = feedDao.queryBuilder().orderBy("date", false).where().eq("eventID", event.getEventID()).or().eq("companyID", Constants.COMPANY_ID).query();
            else
                feedList = feedDao.queryBuilder().orderBy("date", false).where().eq("companyID", Constants.COMPANY_ID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        refreshFeed(feedList);
    }

    private void refreshFeed(List<Feed> feedList) {
        // A non-empty result goes out as a fromBd FeedListEvent so onLoadFeed handles it on the
        // main thread; an empty or null list starts a loud network fetch.
        if (feedList != null && feedList.size() > 0)
            mBus.post(new FeedService.FeedListEvent(Response.success(feedList)).setFromBd(true));
        else
            refreshFeedOnMainThread(true);
    }

    /**
     * The Handler moves the refresh onto the main looper, because callers such as the ASYNC
     * subscriber run on a background thread and refresh touches views.
     */
    private void refreshFeedOnMainThread(final boolean loud) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refresh(loud);
            }
        });
    }

    /**
     * A loud refresh resets paging and shows the spinner. A quiet one asks for the page at the
     * current offset: after a database load that is 0, and after a network page of 25 with no
     * event it is 25, so the next page is fetched.
     */
    private void refresh(boolean loud) {
        if (loud) {
            flushLoadFeed();
            pullToRefreshLayout.setRefreshing(true);
        }

        requestFeedLoad();
    }

    /**
     * Also called by FeedEndlessScroll.onLoadMore; the reply comes back as a FeedListEvent or
     * FeedErrorEvent.
     */
    public void requestFeedLoad() {
        // Pages of 25 from offset, the count of items received so far (loadFeedListRecyclerView).
        if (event != null)
            EventBus.getDefault().post(FeedService.LoadFeedListEvent.buildLoadFromEvent(user, event, Constants.API_LIMIT, offset, getActivity()));
        else
            EventBus.getDefault().post(FeedService.LoadFeedListEvent.buildLoadFromCompany(user, Constants.COMPANY_ID, Constants.API_LIMIT, offset));
    }

    private void flushLoadFeed() {
        counter = 0;
        offset = 0;
    }

    /**
     * Detaches the scroll listeners, empties and removes the adapter and clears the fab listener.
     */
    private void clearReferences() {
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();

            if (recyclerView.getAdapter() != null)
                ((FeedAdapter) recyclerView.getAdapter()).setDataList(null);

            recyclerView.setAdapter(null);
        }

        if (mainActivity != null && mainActivity.fab != null) {
            mainActivity.fab.setOnClickListener(null);
        }
    }

    @Override
    public void onRefresh() {
        refresh(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadFeed(FeedService.FeedListEvent event) {
        if (event.response.body() != null && !event.response.body().isEmpty()) {
            loadFeedListRecyclerView(event.response.body(), event.fromBd);

            if (!event.fromBd)
                EventBus.getDefault().post(new FeedService.FeedListSaveEvent(event.response, offset > 0, getActivity().getApplicationContext()));
        } else
            mBus.post(new FeedService.FeedErrorEvent(new Throwable()).setEmptyContent(true));

        // When UpdateManager allows another "feed" fetch, a network request follows; it is loud
        // only when this page was empty. onActivityResult resets that manager, so the next page
        // that arrives triggers one.
        if (UpdateManager.shouldUpdate("feed", getActivity(), 75000))
            refreshFeedOnMainThread(event.response.body() == null || event.response.body().isEmpty());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(FeedService.FeedErrorEvent ev) {

        // The placeholder replaces the list only when no rows are shown; otherwise the older rows
        // stay visible.
        if (adapter.getItemCount() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // Check if the error was given because of empty content
        if (!ev.isEmptyContent())
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        pullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Sorts in place with pinned posts first and then by date, newest first. Pinned at date 100
     * comes before unpinned at 200, and of two unpinned posts, 200 comes before 100.
     */
    public void loadFeedListRecyclerView(List<Feed> feedList, boolean fromBd) {
        if (feedList != null)
            Collections.sort(feedList, new Comparator<Feed>() {
                @Override
                public int compare(Feed lhs, Feed rhs) {
                    return lhs.isPinned() && !rhs.isPinned() ? -1 : !lhs.isPinned() && rhs.isPinned() ? 1
                            : (Long.valueOf(lhs.getDate()).compareTo(Long.valueOf(rhs.getDate())) * -1);
                }
            });

        if (feedList == null)
            feedList = new ArrayList<>();

        // A database load or a first page replaces the whole list, and later pages are appended.
        // The placeholder check reads the adapter's count before setDataList changes it.
        if (offset == 0 || fromBd) {
            if (feedList.size() == 0 && adapter.getItemCount() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            adapter.setDataList(feedList);
        } else {
            adapter.addToDataList(feedList);
        }

        // The spinner stops 250 ms later, not at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshLayout.setRefreshing(false);
            }
        }, 250);

        // tempList is used only for counting: it keeps this event's posts that are approved, or
        // unapproved when the user is staff. For a page of 25 holding 20 event posts, 18 of them
        // approved, a non-staff user's offset moves by 18.
        List<Feed> tempList = new ArrayList<>();
        if(event != null) {
            for (int i = 0; i < feedList.size(); i++) {
                Feed feed = feedList.get(i);

                if(feed.getEventID() == event.getEventID()) {
                    if(feedNotApprovedAndUserIsStaff(feed))
                        tempList.add(feed);
                    else {
                        if(feed.isApproved())
                            tempList.add(feed);
                    }
                }
            }
        }

        // Offset for the next page: 0 after a database load, else the items received so far
        // (of an event, its kept items). A page has come, so scrolling may ask for the next.
        offset = fromBd ? 0 : offset + (event != null ? tempList.size() : feedList.size());
        // Releasing the static lock lets the next onLoadMore send a request.
        Listeners.FeedEndlessScroll.lock = false;

        counter++;
    }

    private boolean feedNotApprovedAndUserIsStaff(Feed feed) {
        // A guest is no staff. Read from globalContents: the event's record of the user (its
        // roleID) replaces the signed-in one there after this fragment has resumed.
        return !feed.isApproved() && globalContents.getAuthenticatedUser() != null
                && globalContents.getAuthenticatedUser().isStaff(getContext());
    }

    /**
     * Read by FeedEndlessScroll.calcLoadMore to set its load-more threshold.
     */
    public int getOffset() {
        return offset;
    }

    @Override
    public EventActivity.Type getType() {
        return EventActivity.Type.FEED;
    }

    /**
     * Has no fields: posting an instance only routes control to the loadFeedFromBD subscriber.
     */
    private static class LoadFeedFromBD {
    }

    /**
     * Static nested listeners hold the fragment only through weak references, so they do not keep
     * a destroyed fragment alive.
     */
    private static class Listeners {

        private static class FeedEndlessScroll extends EndlessRecyclerOnScrollListener {

            WeakReference<FeedFragment> feedFragmentWeakReference;
            /**
             * Static, so it is shared by every FeedEndlessScroll instance: while set, no further
             * page requests are sent from any of them.
             */
            public static boolean lock = false;

            public FeedEndlessScroll(LinearLayoutManager linearLayoutManager, FeedFragment feedFragment) {
                super(linearLayoutManager);
                feedFragmentWeakReference = new WeakReference<FeedFragment>(feedFragment);
            }

            @Override
            public void onLoadMore(int current_page, int totalItemCount) {
                if (feedFragmentWeakReference.get() != null) {

                    FeedFragment feedFragment = feedFragmentWeakReference.get();

                    if (totalItemCount > calcLoadMore(feedFragment) && !lock) {
                        feedFragment.pullToRefreshLayout.setRefreshing(true);
                        feedFragment.requestFeedLoad();
                        // The lock stays on until loadFeedListRecyclerView receives a page.
                        lock = true;
                    }
                }
            }

            private int calcLoadMore(FeedFragment feedFragment) {
                // The load-more threshold is 80% of the current offset, truncated. An offset of 25
                // gives 20.
                return (int) (feedFragment.getOffset() * 0.8);
            }
        }

        /**
         * Opens the new-post screen from the fab.
         */
        private static class FabOnClickListener implements View.OnClickListener {

            private WeakReference<FeedFragment> feedFragmentWeakReference;

            private FabOnClickListener(WeakReference<FeedFragment> feedFragmentWeakReference) {
                this.feedFragmentWeakReference = feedFragmentWeakReference;
            }

            @Override
            public void onClick(View v) {

                // overridePendingTransition needs an Activity, so clicks whose view context is not
                // one are ignored.
                if (v.getContext() instanceof Activity) {

                    FeedFragment feedFragment = feedFragmentWeakReference.get();

                    if (feedFragment != null) {
                        Activity activity = (Activity) v.getContext();
                        Intent intent = new Intent(activity, FeedNewActivity.class);
                        // Starting through the fragment rather than the activity routes the result
                        // to FeedFragment.onActivityResult, which resets paging.
                        feedFragment.startActivityForResult(intent, Constants.FOR_REFRESH);
                        activity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                    }
                }
            }
        }
    }
}
