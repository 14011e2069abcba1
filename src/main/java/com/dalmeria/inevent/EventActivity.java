/*
 * Hosts the screens of one selected event. onCreate loads the current event from GlobalContents,
 * reads its EventTool and cached badges from the local database, builds the bottom tab bar from
 * the CompanyTool flags and opens the first page. Tab clicks and other navigation go through
 * loadFragment, which resets the shared toolbar views, refuses pages that need a signed-in user,
 * builds the page in chooseNewFragment and swaps it into the container in doFragmentTransaction.
 * Network work is requested by posting EventBus events for person, event, badges and event tool,
 * and the @Subscribe handlers answer on the main thread by saving results to the database and
 * updating GlobalContents. The activity must be on the bus before those replies arrive, so it
 * registers in onCreate and onResume and unregisters in onStop.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.BottomTabAdapter;
import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.EventActivityDrawerFragment;
import com.dalmeria.inevent.fragment.EventEditInformationFragment;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.MoreFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventActivityHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.ControllableAppBarLayout;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The public view and badge fields are assigned in onCreate only when a current event exists; if
 * the activity finishes early for lack of one, they stay null.
 */
@SuppressLint({ "DefaultLocale", "NewApi" })
public class EventActivity extends ToolbarActivity implements EventActivityDrawerFragment.NavigationDrawerCallbacks,
        ActionPermission, ScheduleFragment.OnScheduleItemSelected {
    // Request codes for permission, picker and camera results; the four values must stay distinct
    // from each other.
    public static final int NETWORKING_FRAG_READ_CONTACTS_REQ_CODE = 0;
    public static final int FLOW_FRAG_ACCESS_STORAGE_REQ_CODE_PICK = 1;
    public static final int FLOW_FRAG_ACCESS_STORAGE_REQ_CODE_CROP = 2;
    public static final int FLOW_FRAG_TAKE_PICTURE_REQ_CODE = 3;
    public static final String TAG = "EventActivity";

    // Identifies each page loadFragment can open. EXIT, SIGN_IN and PROFILE_EDIT have no case in
    // chooseNewFragment, so loading them commits nothing but still sets currentFragment to null,
    // and the next load then empties the back stack.
    public enum Type {
        FEED, EVENT, SCHEDULE, NETWORKING, NOTIFICATIONS, MORE, EVENT_EDIT, PROFILE_EDIT, EXIT, SIGN_IN
    }

    private GlobalContents globalContents;
    // Replaced by onRefreshEvent whenever a loaded event arrives; null only if GlobalContents had
    // none at start, in which case the activity finishes.
    public Event currentEvent = null;

    public ShareDialog shareDialog;

    private boolean loadFragmentFromBack = false;

    // Armed by the first back press at the root of the back stack and cleared by every
    // loadFragment call; see onBackPressed.
    private boolean shouldExitApp;

    private SparseArray<Fragment> fragments;
    // True while the activity is in the foreground: set in onCreate and onResume, cleared in
    // onPause and onStop. The repeating ad task checks it before each load.
    private boolean displayAd = false;
    // Main-thread handler that runs the repeating ad task; onDestroy removes all its callbacks.
    private Handler handler = new Handler();

    // Page opened at start: the "showPage" intent extra or, if that is absent, FEED or EVENT
    // depending on CompanyTool.isFeed.
    private Type pageToShow;

    // Created only by refreshEvent(); onRefreshEvent checks whether it is still showing to tell a
    // user reload from the start-up load.
    private ProgressDialog progressDialog;

    public BottomTabAdapter bottomTabAdapter;

    // Returned by getPermissionManager for the ActionPermission contract and given every
    // permission result in onRequestPermissionsResult.
    private final PermissionsManager permissionsManager = new PermissionsManager();
    private ContentHelper contentHelper;
    // Read from the local database by event ID in onCreate, or built as new EventTool(eventID,
    // true) if the row is missing. Its duration picks both the schedule tab title and the
    // ScheduleFragment duration.
    public EventTool eventTool;
    private GridView bottomTab;
    private ViewGroup appBottomContent;

    // One badge per target string. Zero-count defaults are replaced by stored rows in onCreate and
    // by server rows in onBadgeList, both matched on getTarget().
    public Badge badgeEvent;
    public Badge badgeFlow;
    public Badge badgeSchedule;
    public Badge badgeNetworking;

    // Toolbar calendar and RSVP views. prepareToLoadFragment hides toolbarCalendar and rsvpLayout
    // before each page change, so a page that needs them must show them again.
    public TextView toolbarCalendarText;
    public TextView toolbarCalendarTitle;
    public CompactCalendarView calendarView;
    public View toolbarCalendar;
    public View calendarLayout;
    public View rsvpLayout;
    public TextView monthBack;
    public TextView month;
    public TextView monthForward;

    // Hidden on every page change, and set spinning when back returns the schedule to its personal
    // calendar.
    public FabButton fabWheel;
    // Expanded at the end of every loadFragment call that passes its checks, so each newly shown
    // page starts with the toolbar visible.
    private ControllableAppBarLayout appbar;

    // Back first undoes the schedule's general-calendar mode when that is the current page. Only
    // otherwise does it pop the fragment back stack and run the two-press exit at the root.
    @Override
    public void onBackPressed() {
        // Moves the bottom content back to its laid-out position before any navigation.
        if (appBottomContent != null) appBottomContent.setTranslationY(0f);

        if (currentFragment != null && currentFragment instanceof ScheduleFragment) {
            ScheduleFragment scheduleFragment = (ScheduleFragment) currentFragment;
            // In GeneralCalendar mode, back only switches to PersonalCalendar, reloads it and
            // shows an indeterminate spinner on fabWheel. Nothing is popped and the exit sequence
            // is untouched.
            if (scheduleFragment.mode == ScheduleFragment.Mode.GeneralCalendar) {
                scheduleFragment.mode = ScheduleFragment.Mode.PersonalCalendar;
                scheduleFragment.refreshSchedule();
                fabWheel.setIndeterminate(true);
                fabWheel.showProgress(true);
                return;
            }
        }

        // Resets the toolbar, tabs, buttons and calendar views here because popping the back stack
        // does not go through loadFragment.
        prepareToLoadFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
    	// Runs queued transactions first so the pop and the count below act on the current stack.
    	fragmentManager.executePendingTransactions();
        fragmentManager.popBackStack();

        // popBackStack is asynchronous, so the back stack count checked here still includes the
        // entry being popped (0: at the root). The first back press at the root only shows a toast and arms
        // shouldExitApp; a second press finishes. Any call to loadFragment clears the flag, so
        // navigating between the two presses restarts the sequence.
        if (fragmentManager.getBackStackEntryCount() == 0 && !shouldExitApp) {
            shouldExitApp = true;
        	ToastHelper.make(R.string.press_back_one_more_time, this);
        } else if (fragmentManager.getBackStackEntryCount() == 0 && shouldExitApp) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before the ShareDialog is built on this activity.
        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);

    	setContentView(R.layout.activity_with_fragment_and_bottom_tab);

        tracking = Tracking.getInstance(this);

        globalContents = GlobalContents.getGlobalContents(this);
        globalContents.setEAActivity(this);

        displayAd = true;

        currentEvent = globalContents.getCurrentEvent();
        if (currentEvent == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Registered before refreshBadges, refreshPerson and refreshEvent post their requests
            // below, so the replies can reach onBadgeList, onPerson and the event handlers.
            EventBusHelper.register(EventBus.getDefault(), EventActivity.this);
            toolbarCalendar = findViewById(R.id.toolbarCalendar);
            toolbarCalendarText = (TextView) findViewById(R.id.toolbarCalendarText);
            toolbarCalendarTitle = (TextView) findViewById(R.id.toolbarCalendarTitle);
            calendarLayout = findViewById(R.id.calendarLayout);
            monthBack = (TextView) findViewById(R.id.monthBack);
            month = (TextView) findViewById(R.id.month);
            monthForward = (TextView) findViewById(R.id.monthForward);
            calendarView = (CompactCalendarView) findViewById(R.id.calendarView);
            rsvpLayout = findViewById(R.id.rsvpLayout);

            tablayout = (TabLayout) findViewById(R.id.tablayout);
            bottomTab = (GridView) findViewById(R.id.bottomTab);
            fab = (FloatingActionButton) findViewById(R.id.fab);
            fabWheel = (FabButton) findViewById(R.id.fab2);

            layoutEmpty = findViewById(R.id.layoutEmpty);
            textEmptyText = (TextView) findViewById(R.id.textEmptyText);
            layoutNoNetwork = findViewById(R.id.layoutNoNetwork);

            appbar = (ControllableAppBarLayout) findViewById(R.id.appbar);
            appBottomContent = (ViewGroup) findViewById(R.id.appBottomContent);

            // Built from the empty and no-network layouts looked up just above, so those lookups
            // must come first.
            unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);
            contentHelper = ContentHelper.getContentHelper(this);

            final Person user = globalContents.getAuthenticatedUser();
            // An anonymous visitor to an event with automatic enrollment is sent to sign in.
            // Request code 6 brings the result back to onActivityResult, which reloads the event
            // on result 106.
            if (user == null && currentEvent.isAutomaticEnrollment()) {
                Intent intent = new Intent(EventActivity.this, SignInActivity.class);
                startActivityForResult(intent, 6);
                GlobalContents.slideTransitionBegin(this);
            }

            final DatabaseHelper databaseHelper = ContentHelper.getDbHelper(this);
            // A database error is only logged and leaves eventTool null, so the fallback below
            // still supplies a usable tool.
            try {
                Dao<EventTool, Integer> eventToolDao = databaseHelper.getEventToolDao();
                eventTool = eventToolDao.queryForId(currentEvent.getEventID());
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (eventTool == null) {
                // The fallback for this event ID means that later code, such as the schedule tab
                // setup and chooseNewFragment, can call eventTool without a null check.
                eventTool = new EventTool(currentEvent.getEventID(), true);
            }

            // Posted after eventTool is set; the tab setup below reads the current eventTool at
            // once instead of waiting for this request.
            refreshEventTool();

            // Each target starts with an all-zero badge so the fields are never null, even if the
            // database has no row or fails. Stored rows then override by target, and if a target
            // appears more than once the last row wins.
            badgeEvent = new Badge(0, 0, 0, "event", 0);
            badgeFlow = new Badge(0, 0, 0, "flow", 0);
            badgeSchedule = new Badge(0, 0, 0, "schedule", 0);
            badgeNetworking = new Badge(0, 0, 0, "networking", 0);
            try {
                List<Badge> badges = databaseHelper.getBadgeDao().queryForAll();
                for (Badge badge : badges) {
                    switch (badge.getTarget()) {
                        case "event":
                            badgeEvent = badge;
                            break;
                        case "flow":
                            badgeFlow = badge;
                            break;
                        case "schedule":
                            badgeSchedule = badge;
                            break;
                        case "networking":
                            badgeNetworking = badge;
                            break;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // These three calls post requests only when a user is signed in, so an anonymous
            // visitor keeps the stored badges and event.
            refreshBadges(user);
            refreshPerson(user);
            refreshEvent(user);

            // Tabs are added in a fixed order: feed or event, schedule if enabled, people if
            // networking is on and the company is not anonymous, then notifications and more. The
            // grid gets one column per tab, so three to five columns.
            bottomTabAdapter = new BottomTabAdapter(this);
            final CompanyTool companyTool = GlobalContents.getCompanyTool(this);
            // Home leaves the event (onOptionsItemSelected), unless under QuickPreview
            getSupportActionBar().setDisplayHomeAsUpEnabled(!companyTool.isQuickPreview());
            if (companyTool.isFeed())
                bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(Type.FEED, companyTool.getTabText("feed", getString(R.string.feedTitle)), R.string.md_speaker_notes));
            else
                bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(Type.EVENT, companyTool.getTabText("event", getString(R.string.eventTitle)), R.string.md_event));
            if (companyTool.isSchedule()) {
                // A year-long event titles the tab as a calendar and any other event as a
                // schedule; chooseNewFragment makes the same split for the fragment's duration.
                if (eventTool.getDuration() == EventTool.Duration.year) {
                    bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(Type.SCHEDULE, companyTool.getTabText("schedule", getString(R.string.calendarTitle)), R.string.md_event_note));
                } else {
                    bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(Type.SCHEDULE, companyTool.getTabText("schedule", getString(R.string.scheduleTitle)), R.string.md_event_note));
                }
            }
            if (companyTool.isNetworking() && !companyTool.isAnonymous()) {
                bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(Type.NETWORKING, companyTool.getTabText("networking", getString(R.string.peopleTitle)), R.string.md_people));
            }
            bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(Type.NOTIFICATIONS, companyTool.getTabText("notification", getString(R.string.flowTitle)), R.string.md_public));
            bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(Type.MORE, companyTool.getTabText("more", getString(R.string.menuTitle)), R.string.md_menu));
            bottomTab.setAdapter(bottomTabAdapter);
            bottomTab.setNumColumns(bottomTabAdapter.getCount());
            // A tap loads the tab's page even when that page is already shown, which builds a
            // fresh fragment and, once a page exists, another back-stack entry.
            bottomTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final BottomTabAdapter.Data data = bottomTabAdapter.getItem(position);
                    loadFragment(data.type);
                }
            });

            // Choose which fragment to load on the first time
            if (getIntent().getBooleanExtra("preQualify", false)) {
                // The preQualify extra opens a feedback dialog over the first page; it does not
                // change which page loads.
                Intent intent = new Intent(this, DialogFeedbackActivity.class);
                intent.putExtra("eventID", currentEvent.getEventID());
                intent.putExtra("preQualify", true);
                startActivity(intent);
            }

            // The extra is cast to Type, so any other Serializable under "showPage" fails here; if
            // the extra is absent, the default depends on whether the company uses the feed.
            pageToShow = (Type) getIntent().getSerializableExtra("showPage");

            if (pageToShow == null) {
                if (companyTool.isFeed()) {
                    pageToShow = Type.FEED;
                } else
                    pageToShow = Type.EVENT;
            }

            loadFragment(pageToShow);
            // Posted instead of run directly, so the first ad load happens after onCreate returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // displayAd is false while the activity is paused or stopped, so no ad loads
                    // in the background.
                    if (displayAd) {
                        if (companyTool.isAd()) {
                            globalContents.loadAdvertisement(EventActivity.this);
                        }
                    }

                    // Reposts itself every 300000 ms (5 minutes) whether or not displayAd is set,
                    // so the flag only skips the ad load; onDestroy ends the loop.
                    handler.postDelayed(this, 300000);
                }
            });

            if (companyTool.isOfflinePush())
                NotificationHelper.setupForEvent(currentEvent, this);
        }

        // Runs whether or not a current event exists. An eligible device is asked to become
        // discoverable with duration 0, which Android treats as no time limit, and onResume starts
        // publishing the check-in.
        final BTCheckInHelper btCheckInHelper = BTCheckInHelper.getInstance(this);
        if (btCheckInHelper.isEligibleToPublishCheckIn()) {
            final Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            startActivity(discoverableIntent);
        }
    }

    // Pops one entry at a time until the stack is empty. The immediate pop is needed because the
    // count is rechecked after each pop, and the count would not drop between iterations with the
    // asynchronous popBackStack.
    private void cleanFragmentManager() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        while(fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    // Re-registers on the bus after onStop unregistered it and turns ads back on. Eligible devices
    // start publishing the Bluetooth check-in on each resume.
    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), EventActivity.this);
        displayAd = true;

        final BTCheckInHelper btCheckInHelper = BTCheckInHelper.getInstance(this);
        if (btCheckInHelper.isEligibleToPublishCheckIn()) {
            btCheckInHelper.startPublishing();
        }
    }

    // Posts a refresh of the signed-in user's data for this event; nothing is sent for a null
    // user, and onPerson handles PersonService.PersonEvent replies.
    public void refreshPerson(Person user) {
        if (user != null) {
            EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(user, currentEvent, getApplicationContext()));
        }
    }

    // Start-up event reload. Its EventLoaded reply reaches both onRefreshedEvent and
    // onRefreshEvent, which find no open dialog and so keep the current page.
    public void refreshEvent(Person user) {
        if (user != null) {
            EventBus.getDefault().post(new EventService.LoadEvent(user, currentEvent));
        }
    }

    // A Lecture is stored in GlobalContents and opens LectureActivity. Any other model must be a
    // Meeting, because it is cast without a check. Both screens start with FOR_REFRESH, which
    // onActivityResult receives.
    @Override
    public void onItemSelected(SortableModel model) {
        try {
            if (model instanceof Lecture) {
                Lecture lecture = (Lecture) model;
                GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);
                Intent intent = new Intent(this, LectureActivity.class);
                intent.putExtra("lectureID", lecture.getActivityID());
                startActivityForResult(intent, Constants.FOR_REFRESH);
                GlobalContents.slideTransitionBegin(this);
            } else {
                Meeting meeting = (Meeting) model;
                Intent intent = new Intent(this, MeetingSingleActivity.class);
                intent.putExtra("meetingID", meeting.getMeetingID());
                startActivityForResult(intent, Constants.FOR_REFRESH);
                GlobalContents.slideTransitionBegin(this);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // Copies the current user's token onto the fresh person before saving and storing it, so the
    // replacement user keeps the session token. A signed-in user must exist whenever a body
    // arrives.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPerson(PersonService.PersonEvent ev) {
        if (ev.response.body() != null) {
            ev.response.body().setTokenID(globalContents.getAuthenticatedUser().getTokenID());
            ev.response.body().saveToBD(this);
            globalContents.setAuthenticatedUser(ev.response.body());
        }
    }

    // Saves any loaded event and makes it current in GlobalContents; onRefreshEvent receives the
    // same EventLoaded post and does the rest.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshedEvent(EventService.EventLoaded ev) {
        final Event event = ev.response.body();
        if (event != null) {
            event.saveToBD(this);
            globalContents.setCurrentEvent(event);
        }
    }

    // Requests the event's badges for a signed-in user; the list arrives in onBadgeList.
    public void refreshBadges(Person user) {
        if (user != null) {
            EventBus.getDefault().post(new EventService.LoadBadgesEvent(user, currentEvent));
        }
    }

    // Server badges replace the fields by target as in onCreate, and unknown targets are ignored.
    // The save request is posted even when the body is null, with the response passed on
    // unchanged.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeList(EventService.BadgeListEvent ev) {
        if (ev.response.body() != null) {
            for (Badge badge : ev.response.body()) {
                switch (badge.getTarget()) {
                    case "event":
                        badgeEvent = badge;
                        break;
                    case "flow":
                        badgeFlow = badge;
                        break;
                    case "schedule":
                        badgeSchedule = badge;
                        break;
                    case "networking":
                        badgeNetworking = badge;
                        break;
                }
            }
        }
        EventBus.getDefault().post(new EventService.BadgeListSaveEvent(ev.response, getApplicationContext()));
    }

    // Every call clears the pending exit. A null type, or a page that needs sign-in while no user
    // is signed in, stops before any fragment change.
    public void loadFragment(final Type fragmentType) {
    	shouldExitApp = false;

    	if (fragmentType == null)
    	    return;

        // Resets the shared views; it returns false in every case, so loading always continues
        // past this check.
        if (prepareToLoadFragment())
    	    return;

        if (verifyIfNeedsToBeAuthenticated(fragmentType))
    	    return;

        // Generate the switch based on the segment pressed
        Fragment newFragment = chooseNewFragment(fragmentType);

        doFragmentTransaction(fragmentType, newFragment);

        // Set even when chooseNewFragment returned null, so onBackPressed and the next transaction
        // then see no current page.
        currentFragment = newFragment;
        appbar.expandToolbar(true);
    }

    // Hides every optional toolbar and button view so each page starts from the same base and
    // shows only what it needs. Under QuickPreview the Up arrow is also removed.
    private boolean prepareToLoadFragment() {
        setToolbarShadowVisibility(View.VISIBLE);
        tablayout.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        fabWheel.setVisibility(View.GONE);
        tablayout.setTabMode(TabLayout.MODE_FIXED);
        toolbarCalendar.setVisibility(View.GONE);
        rsvpLayout.setVisibility(View.GONE);

        // The view may be absent from the current hierarchy, hence the null check.
        View layoutNoContent = findViewById(R.id.layoutNoContent);
        if (layoutNoContent != null) layoutNoContent.setVisibility(View.GONE);

        CompanyTool companyTool = GlobalContents.getCompanyTool(this);
        if (companyTool.isQuickPreview()) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        return false;
    }

    private void exitApp() {
        globalContents.destroyCurrentEventForSession();
        tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/event/exit", 0, new Date().getTime()));
        Intent intent = new Intent(EventActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    // Notifications, people and event editing need a signed-in user. For those types with no user,
    // it posts UnauthorizedEvent and returns true, which stops loadFragment.
    private boolean verifyIfNeedsToBeAuthenticated(Type fragmentType) {
    	Person user = globalContents.getAuthenticatedUser();
        if ((fragmentType == Type.NOTIFICATIONS ||
               fragmentType == Type.NETWORKING ||
               fragmentType == Type.EVENT_EDIT)
               && user == null) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            return true;
        }
        return false;
    }

    // Returns null for types without a page, and for EVENT_EDIT when the event's approval value is
    // not "1"; in that case it posts UnauthorizedEvent itself.
    private Fragment chooseNewFragment(Type fragmentType) {
        Fragment newFragment = null;
        switch (fragmentType) {
            case FEED:
                newFragment = new FeedFragment();
                break;
            case EVENT:
                newFragment = new EventInformationFragment();
                break;
            case NOTIFICATIONS:
                newFragment = new NotificationsFragment();
                break;
            case SCHEDULE:
                // The duration is set on the new fragment before it is attached, matching the tab
                // title chosen in onCreate.
                if (eventTool.getDuration() == EventTool.Duration.year) {
                    newFragment = new ScheduleFragment();
                    ((ScheduleFragment)newFragment).duration = EventTool.Duration.year;
                } else {
                    newFragment = new ScheduleFragment();
                    ((ScheduleFragment)newFragment).duration = EventTool.Duration.week;
                }
                break;
            case NETWORKING:
                newFragment = new NetworkingFragment();
                break;
            case MORE:
                newFragment = new MoreFragment();
                break;
            case EVENT_EDIT:
                // getApproved() must not be null here, because equals is called on it.
                if (currentEvent.getApproved().equals("1")) {
                    newFragment = new EventEditInformationFragment();
                } else
                    EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                break;
            default:
                break;
        }
        return newFragment;
    }

    // Takes the old page off the bus, then either replaces it when the manager already holds
    // fragments, recording most types on the back stack, or adds the first fragment with no entry.
    private void doFragmentTransaction(Type fragmentType, Fragment newFragment) {
    	if (newFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // With no current page but a leftover back stack, as after a type that produced no
            // fragment, the stack is emptied first so the new page becomes the root.
            if (currentFragment == null && fragmentManager.getBackStackEntryCount() > 0) {
                cleanFragmentManager();
            }

            // The outgoing fragment stops receiving bus events before it is replaced.
            if (currentFragment != null) {
                EventBusHelper.unregister(EventBus.getDefault(), currentFragment);
            }

            // The first page is added without a back-stack entry, so back on the first page counts
            // zero entries and starts the exit sequence.
            if (fragmentManager.getFragments() != null &&
                fragmentManager.getFragments().size() > 0) {
                fragmentTransaction.replace(R.id.container, newFragment, newFragment.getClass().getName());
                shouldAddToBackStack(fragmentType, fragmentTransaction, newFragment);
            } else {
                fragmentTransaction.add(R.id.container, newFragment, newFragment.getClass().getName());
            }

    		fragmentTransaction.commit();
    	}
    }

    // EVENT_EDIT and PROFILE_EDIT replace the page without a back-stack entry; every other type is
    // recorded under its fragment's class name.
    public void shouldAddToBackStack(Type fragmentType, FragmentTransaction fragmentTransaction, Fragment newFragment) {
        if (fragmentType != Type.EVENT_EDIT && fragmentType != Type.PROFILE_EDIT) {
            fragmentTransaction.addToBackStack(newFragment.getClass().getName());
        }
    }

    // ENTER_ALWAYS without SCROLL keeps the toolbar from scrolling off. collapseToolbar adds
    // SCROLL so the toolbar scrolls away and returns on any upward scroll.
    public void uncollapseToolbar() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

        params.setScrollFlags(
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    public void collapseToolbar() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    // Stops ads, sends queued tracking data and leaves the bus. Any tracking failure is ignored,
    // so stopping never fails on it.
    @Override
    protected void onStop() {
        super.onStop();
        displayAd = false;
        try {
            tracking.dispatch();
        } catch (Exception e) {

        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        displayAd = false;
    }

    @Override
    protected void onDestroy() {
        // Removing every callback ends the five-minute ad loop, which would otherwise keep
        // reposting itself and hold this activity.
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    // Passes every result to mSimpleFacebook first and ignores a NullPointerException there, then
    // handles this activity's own request codes.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
        } catch (NullPointerException e) {

        }

        switch (requestCode) {
            case Constants.FOR_REFRESH:
                if (resultCode == Constants.FOR_REFRESH_OK) {
                    Log.d("onActivityResult", "TRUE");
                }
                break;
            case Constants.FOR_SELECTION_LECTURE:
                EventActivityHelper.getHelper().inSchedule = false;
                // Any result code other than -1 goes into the LECTURE extra of a message screen,
                // so here the result code carries a value rather than a status.
                if (resultCode != -1) {
                    final Intent intent = new Intent(this, SendMessageActivity.class);
                    intent.putExtra("TARGET", Constants.MESSAGE_ACTIVITY);
                    intent.putExtra("LECTURE", resultCode);
                    startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                    overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }
                break;
            case Constants.FOR_SELECTION_PEOPLE:
                EventActivityHelper.getHelper().inSchedule = false;
                // As for lectures, the result code itself is forwarded, here as the PERSON extra.
                if (resultCode != -1) {
                    final Intent intent = new Intent(this, SendMessageActivity.class);
                    intent.putExtra("TARGET", Constants.MESSAGE_PERSON);
                    intent.putExtra("PERSON", resultCode);
                    startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                    overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }
                break;
            case Constants.FOR_LINKEDIN_LINKAGE:
                // Swaps whatever page is current for a new ProfileFragment outside the back stack.
                // currentFragment must be non-null here, because it is passed to remove directly.
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                currentFragment = new ProfileFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
                break;
            // Request code 6 is the sign-in started in onCreate. On result 106, UpdateManager is
            // reset and the event is reloaded with a progress dialog, so onRefreshEvent treats the
            // reply as a reload.
            case 6:
                if (resultCode == 106) {
                    UpdateManager.reset(this);
                    refreshEvent();
                }
        }
    }

    // The Up arrow drops the session's current event, tracks an exit and replaces this activity
    // with MainActivity; any other item is reported as unhandled.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                globalContents.destroyCurrentEventForSession();
                tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/event/exit", 0, new Date().getTime()));
                Intent intent = new Intent(EventActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                val = false;
                break;
        }

        return val;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    // Unlike refreshEvent(Person), this posts even with a null user. Its open dialog marks the
    // reply as a user reload in onRefreshEvent.
    public void refreshEvent() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.show();
        EventBus.getDefault().post(new EventService.LoadEvent(globalContents.getAuthenticatedUser(), currentEvent));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(EventService.EventLoaded ev) {
        // Only the reload that refreshEvent() started (its dialog still up) keeps the event for the
        // session and shows it anew; the start's refresh leaves the page it opened.
        boolean reload = progressDialog != null && progressDialog.isShowing();
        if(ev.response.body() != null) {
            final Event event = ev.response.body();
            event.saveToBD(getApplicationContext());
            // currentEvent is updated on every successful load, including the start-up one.
            currentEvent = event;
            globalContents.setCurrentEvent(event);
            if (reload) globalContents.storeCurrentEventForSession();
            fragments = new SparseArray<>();

            CompanyTool companyTool = GlobalContents.getCompanyTool(this);
            // After a reload, the event page opens only when the feed is not the company's home
            // page; with the feed, the current page stays.
            if (reload && !companyTool.isFeed())
                loadFragment(Type.EVENT);

            invalidateOptionsMenu();
        }

        // Dismissed for both outcomes, so a null body closes the dialog without a toast.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    // Any event-load error shows the network toast, including for the start-up load, which had no
    // dialog.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEventError(EventService.EventErrorEvent ev) {
        ToastHelper.make(R.string.toastNetworkError, this);
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    private void refreshEventTool() {
        EventBus.getDefault().post(new EventService.LoadEventTool(currentEvent, this.getApplicationContext()));
    }

    // Every permission result goes to permissionsManager, whatever the request code.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
