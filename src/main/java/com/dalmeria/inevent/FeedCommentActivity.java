/*
 * Displays one feed post with its comments and lets the user add comments or report them. onCreate
 * resolves the feed ID from saved state or the launching intent, loads the Feed from the local
 * ORMLite database and finishes early if it is missing, then fills the post header through
 * initViews. Comments travel over the default EventBus: onRefresh posts a load request, a send
 * posts a create request and a report tap posts a report request, while the @Subscribe methods
 * take the results on the main thread. Registration lasts from onResume to onPause, and every
 * resume reloads the comments.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.FeedCommentAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TimeHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedCommentActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The app's own SwipeRefreshLayout subclass, linked to the ScrollView in onCreate.
     */
    private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;
    private GlobalContents globalContents;
    private ListView listComments;
    /**
     * Created lazily on the first successful comments load; while null, feedCommentCreated reloads
     * everything instead of appending.
     */
    private FeedCommentAdapter adapter;
    private Person user;
    private Feed feed;

    /**
     * Shown while a comment is being created and dismissed in feedCommentCreated.
     */
    private ProgressDialog progressDialog;

    private TextView sendComment;
    private ScrollView scrollView;
    private EditText commentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_feed_comments);

        // -1 marks a missing ID. When saved state exists its feedID wins over the intent extra;
        // with neither an intent ID nor saved state, or saved state without the key, the activity
        // finishes before any view is bound.
        int feedID = getIntent().getIntExtra("feedID", -1);
        if (feedID == -1 && savedInstanceState == null) {
            Log.d("FeedCommentA", "FEEDID == -1 && SIS == NULL");
            finish();
            return;
        } else if (savedInstanceState != null) {
            feedID = savedInstanceState.getInt("feedID", -1);
            if (feedID == -1) {
                Log.d("FeedCommentA", "FEEDID == -1 && SIS != NULL");
                finish();
                return;
            }
        }

        // A failed query and an absent row both end the activity, so the rest of the class can
        // rely on feed being non-null.
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(this);
            Dao<Feed, Integer> feedDao = dh.getFeedDao();
            this.feed = feedDao.queryForId(feedID);
        } catch (SQLException e) {
            finish();
            Log.d("FeedCommentA", "FEEDID NON EXISTENT");
            return;
        }

        if (feed == null) {
            finish();
            Log.d("FeedCommentA", "FEEDID NON EXISTENT " + feedID);
            return;
        }

        this.globalContents = GlobalContents.getGlobalContents(this);
        this.user = globalContents.getAuthenticatedUser();
        this.pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        this.listComments = (ListView) findViewById(R.id.listComments);
        this.commentText = (EditText) findViewById(R.id.commentText);
        this.sendComment = (TextView) findViewById(R.id.sendComment);
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);
        this.pullToRefreshLayout.setOnRefreshListener(this);
        this.pullToRefreshLayout.setScrollView(scrollView);

        GlobalContents.setSwipeRefreshColors(this.pullToRefreshLayout);

        getSupportActionBar().setTitle(R.string.LectureComments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The screen view is tracked only when both a user and a current event are known.
        if (user != null && globalContents.getCurrentEvent() != null ) {
            tracking.track(
                    new Tracking.Data(
                            globalContents.getCurrentEvent().getEventID(),
                            "screen/feed/comment",
                            user.getPersonID(),
                            new Date().getTime()));
        }

        initViews();

        // Sending fires on finger release only; returning true consumes the up event, while every
        // other action returns false.
        sendComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    doSendComment();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Binds the post header from the feed's fields. Absent fields are marked by empty strings, and
     * equals is called directly on each getter result, so a null field would throw here.
     */
    private void initViews() {
        ImageView personImage = (ImageView) findViewById(R.id.personImage);
        TextView personName = (TextView) findViewById(R.id.personName);
        TextView personHeadline = (TextView) findViewById(R.id.personHeadline);
        TextView title = (TextView) findViewById(R.id.title);
        TextView text = (TextView) findViewById(R.id.text);
        TextView date = (TextView) findViewById(R.id.date);
        ImageView picture = (ImageView) findViewById(R.id.picture);
        View videoPlaceholder = findViewById(R.id.videoPlaceholder);
        TextView videoFrame = (TextView) findViewById(R.id.videoFrame);
        View externalLayout = findViewById(R.id.externalLayout);
        ImageView externalPicture = (ImageView) findViewById(R.id.externalPicture);
        TextView externalTitle = (TextView) findViewById(R.id.externalTitle);
        TextView externalUrl = (TextView) findViewById(R.id.externalUrl);
        View layoutAction = findViewById(R.id.layoutAction);
        TextView actionTitle = (TextView) findViewById(R.id.actionTitle);
        View layoutPersonalInformation = findViewById(R.id.layoutPersonalInformation);
        View layoutContent = findViewById(R.id.layoutContent);
        View layoutViaSocialMedia = findViewById(R.id.layoutViaSocialMedia);
        TextView waitingForApproval = (TextView) findViewById(R.id.waitingForApproval);
        View controlsLayout = findViewById(R.id.controlsLayout);
        View buttonFeedOptions = findViewById(R.id.buttonFeedOptions);
        ImageView feedSocialMediaLogo = (ImageView) findViewById(R.id.feedSocialMediaLogo);
        TextView feedSocialMediaName = (TextView) findViewById(R.id.feedSocialMediaName);

        // Per-post options and controls stay hidden on this screen.
        buttonFeedOptions.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.GONE);

        layoutPersonalInformation.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.VISIBLE);

        // always set if have image
        // or set default
        personImage.setVisibility(View.VISIBLE);
        // Initials are drawn first so an image is shown even when no person picture is set.
        personImage.setImageBitmap(InitialsDrawer.draw(this, feed.getPersonName()));

        // Type "feed" is a native post that shows a headline; any other type shows the social
        // media badge instead.
        if (feed.getType().equals("feed")) {
            layoutViaSocialMedia.setVisibility(View.GONE);
            personHeadline.setVisibility(View.VISIBLE);
        } else {
            layoutViaSocialMedia.setVisibility(View.VISIBLE);
            personHeadline.setVisibility(View.GONE);
        }

        if (!feed.getPersonImage().equals("")) {
            globalContents.getImageLoader(feed.getPersonImage(), personImage);
        }

        if (!feed.getPhoto().equals("")) {
            globalContents.getImageLoader(feed.getPhoto(), personImage);
        }

        if (feed.getType().equals("feed")) {
            personName.setText(feed.getPersonName());
            personHeadline.setText(feed.getPersonHeadline());

            // If empty category
            if (feed.getPersonHeadline().trim().equals("@")) {
                personHeadline.setVisibility(View.GONE);
            } else {
                personHeadline.setVisibility(View.VISIBLE);
            }
        } else if (feed.getType().equals("tw")) {
            // Type "tw" gets the Twitter badge; every other non-feed type falls through to the
            // Facebook badge below.
            personName.setText("@" + feed.getUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.twitter_logo);
            feedSocialMediaName.setText(R.string.on_twitter);
            feedSocialMediaName.setTextColor(getResources().getColor(R.color.md_material_blue_600));
        } else {
            personName.setText("@" + feed.getUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.facebook_logo);
            feedSocialMediaName.setText(R.string.on_facebook);
            feedSocialMediaName.setTextColor(getResources().getColor(R.color.com_facebook_blue));
        }

        waitingForApproval.setVisibility(View.GONE);

        if (feed.getTitle().equals("")) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(feed.getTitle());
        }

        // date
        Calendar bDate = new GregorianCalendar();
        // The feed date is a decimal string of seconds since the epoch, multiplied by 1000 for
        // milliseconds, so "60" becomes 60000 ms; a non-numeric string makes parseLong throw
        // NumberFormatException.
        bDate.setTime(new Timestamp(Long.parseLong(feed.getDate()) * 1000));
        bDate.setTimeZone(TimeZone.getDefault());
        bDate.set(Calendar.SECOND, 0); // Ignore seconds
        // TimeHelper turns the minute-rounded time into text relative to now.
        date.setText(TimeHelper.fromNow(bDate.getTime(), this));

        // Generic text show always
        text.setVisibility(View.VISIBLE);
        text.setText(feed.getText());

        // With no picture, the video frame and placeholder appear together only when a video URL
        // exists. With a picture, a "feed" post shows it and marks a video with the frame alone,
        // while other types load the photo into the person image.
        if (feed.getPicture().equals("")) {
            picture.setVisibility(View.GONE);
            if (!feed.getVideo().equals("")) {
                videoFrame.setVisibility(View.VISIBLE);
                videoPlaceholder.setVisibility(View.VISIBLE);
            } else {
                videoFrame.setVisibility(View.GONE);
                videoPlaceholder.setVisibility(View.GONE);
            }
        } else {
            if (feed.getType().equals("feed")) {
                picture.setVisibility(View.VISIBLE);
                videoPlaceholder.setVisibility(View.GONE);
                // The cover drawable stays visible until the loader replaces it.
                picture.setImageResource(R.drawable.event_cover);
                globalContents.getImageLoader(feed.getPicture(), picture);

                if (!feed.getVideo().equals("")) {
                    videoFrame.setVisibility(View.VISIBLE);
                } else {
                    videoFrame.setVisibility(View.GONE);
                }
            } else {
                globalContents.getImageLoader(feed.getPhoto(), personImage);
            }
        }

        // The external link block shows title, URL and picture only when an external URL exists.
        if (feed.getExternalUrl().equals("")) {
            externalLayout.setVisibility(View.GONE);
        } else {
            externalLayout.setVisibility(View.VISIBLE);
            externalTitle.setText(feed.getExternalTitle());
            externalUrl.setText(feed.getExternalUrl());
            globalContents.getImageLoader(feed.getExternalPicture(), externalPicture);
        }

        // The action row needs both an action URL and a title; either being empty hides it.
        if (feed.getActionUrl().equals("") || feed.getActionTitle().equals("")) {
            layoutAction.setVisibility(View.GONE);
        } else {
            layoutAction.setVisibility(View.VISIBLE);
            actionTitle.setText(feed.getActionTitle());
        }
    }

    /**
     * Texts shorter than three characters are rejected inline: "ok" shows the error, "yes" is
     * sent. The full text, user and feed travel in one create request, and the dialog cannot be
     * dismissed by touching outside, so it stays until feedCommentCreated dismisses it.
     */
    private void doSendComment() {
        if (commentText.getText().toString().length() < 3) {
            commentText.setError(getString(R.string.errTextTooShort));
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            EventBus.getDefault().post(
                    new FeedService.CreateFeedCommentEvent(
                            user, feed, commentText.getText().toString()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putInt("feedID", feed.getFeedID());
    }

    /**
     * The user is re-read on every resume and listComments is looked up again if still null, then
     * the comments reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        this.globalContents = GlobalContents.getGlobalContents(this);
        this.user = globalContents.getAuthenticatedUser();

        if (listComments == null) {
            listComments = (ListView) findViewById(R.id.listComments);
        }

        // Refresh at resume
        onRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * The dialog is dismissed first whatever the outcome. With no adapter yet the whole list is
     * reloaded, and the input text and comment count are left unchanged in that branch. Otherwise
     * the new comment is appended, the scroll view jumps to the bottom, the input is cleared, and
     * the feed's comment count is incremented and saved locally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentCreated(FeedService.FeedCommentCreatedEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (event.response.body() != null) {
            if (adapter == null) {
                // If null force full refresh
                onRefresh();
            } else {
                adapter.addToDataList(event.response.body());
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                commentText.setText("");

                feed.addComment();
                feed.saveToBD(this);
            }
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * The adapter is built once, with a report callback that posts a report request for the tapped
     * comment; later loads only replace its data list. A null body shows a network error and keeps
     * the current rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentsLoaded(FeedService.FeedCommentsLoadedEvent event) {
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }
        if (event.response.body() != null) {
            if (adapter == null) {
                adapter = new FeedCommentAdapter(this);
                adapter.setAdapterClickListener(new FeedCommentAdapter.OnClickListener() {
                    @Override
                    public void onClickReportCallback(FeedCommentAdapter.ViewHolder holder, FeedComment feedComment) {
                        EventBus.getDefault().post(new FeedService.ReportFeedCommentEvent(user, feedComment));
                    }
                });
                listComments.setAdapter(adapter);
            }
            adapter.setDataList(event.response.body());
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * Stops the spinner and shows a network error; the list keeps its current rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentsError(FeedService.FeedCommentsErrorEvent event) {
        pullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * Only shows a snackbar; no view state is changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicFeedNetworkError(FeedService.BasicFeedNetworkError event) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * A non-null body confirms the report with the alert_msg_report text, otherwise a network
     * error is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedCommentReportedEvent(FeedService.FeedCommentReportedEvent event) {
        if (event.response.body() != null) {
            SnackbarHelper.make(coordinatorLayout, R.string.alert_msg_report);
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * Sends the current user and feed; the result arrives in feedCommentsLoaded or
     * feedCommentsError.
     */
    @Override
    public void onRefresh() {
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new FeedService.LoadFeedCommentsEvent(user, feed));
    }

    /**
     * The slide transition is applied after the superclass handles back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    /**
     * The up arrow goes through onBackPressed so the slide transition also plays.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Some actions from toolbar have been performed.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
