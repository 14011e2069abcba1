/*
 * Shows the current event's lectures and meetings as day pages in a ViewPager: one page per event
 * day, or, when duration is year, seven weekday pages whose week is picked from a toolbar month
 * calendar. Each inner Page queries the local database for its own day through the lecture and
 * meeting DAOs, optionally narrowed to the one selectedTrack, and fills a RecyclerView. Refreshes
 * travel over EventBus: refreshSchedule posts a load request, onRefreshSchedule asks for the
 * response to be saved, and onScheduleSaved re-jumps to the shown day so the pages requery.
 * resetState and onRefreshError stop the FAB wheel or the swipe spinner and release the modeLock
 * and refreshLock flags. The fragment is registered with EventBus only between onResume and
 * onPause.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.adapter.ScheduleTrackAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.view.DividerItemDecoration;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.CalendarDayEvent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields here are shared with the inner adapter and pages: they read mode, selectedTrack,
 * duration, the DAOs, user and currentEvent directly, and Page.onRefresh takes refreshLock and
 * sets refreshingLayout.
 */
public class ScheduleFragment extends Fragment implements InEventFragment {
    private ToolbarActivity mainActivity;
    /**
     * One track tag chosen in the filter dialog, or null for no filter; Page.populate and
     * refreshCalendarEvents keep only lectures carrying this tag.
     */
    private Tag selectedTrack = null;
    private SchedulePagerAdapter schedulePagerAdapter;
    private Dao<Lecture, Integer> lectureDao;
    private Dao<Meeting, Integer> meetingDao;
    private Event currentEvent;
    private Person user;
    private Calendar currentSavedDay;
    private LayoutInflater layoutInflater;
    /**
     * Sent with every load request and save request as a personal flag, and read by the page
     * queries, the empty-state texts, the FAB icons and the title.
     */
    public Mode mode = Mode.PersonalCalendar;
    /**
     * Set only by the FAB click; while true, resetState and onRefreshError stop the FAB wheel
     * instead of a page's swipe spinner.
     */
    private boolean modeLock = false;
    /**
     * Set by a FAB click or a swipe refresh and cleared by resetState or onRefreshError; while
     * set, further FAB clicks are ignored and swipes are cancelled at once.
     */
    private boolean refreshLock = false;
    /**
     * Swipe layout of the page that last started a refresh; it is not cleared afterwards, so it
     * may point at a page that has since been re-inflated.
     */
    private RecyclerRefreshLayout refreshingLayout = null;
    /**
     * Read when the pager adapter is built in onViewCreated: week gives one page per event day,
     * year gives seven weekday pages and the toolbar calendar, so changing it later does not
     * rebuild existing pages.
     */
    public EventTool.Duration duration = EventTool.Duration.week;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Kept from onCreateOptionsMenu so the filter dialog can swap the filter item's icon; null
     * until the menu is first created.
     */
    private Menu menu;
    private GlobalContents globalContents;

    @Override
    public EventActivity.Type getType() {
        return EventActivity.Type.SCHEDULE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //create variables
        globalContents = GlobalContents.getGlobalContents(getActivity());
        // Event and user are read once at creation; user is null when nobody is logged in, and the
        // FAB setup and page queries check for that.
        currentEvent = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
        mainActivity = (ToolbarActivity) getActivity();

        setHasOptionsMenu(true);

        //get database connection
        try {
            // If this lookup throws, the exception is only printed and the DAOs keep whichever
            // value they had.
            lectureDao = ContentHelper.getDbHelper(getActivity()).getLectureDao();
            meetingDao = ContentHelper.getDbHelper(getActivity()).getMeetingDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //set current day
        currentSavedDay = new GregorianCalendar();
        // Restores the day written by onSaveInstanceState; the fallback of now applies only when
        // the key is absent.
        if (savedInstanceState != null) { //get saved day
            long savedDay = savedInstanceState.getLong("savedDay", new Date().getTime());
            currentSavedDay.setTimeInMillis(savedDay);
        }
    }

    /**
     * Registration is paired with onPause, since EventBus rejects a second register of the same
     * subscriber. The closing resetState stops any wheel or spinner and clears both locks, so a
     * refresh that never reported back before a pause cannot leave the FAB ignoring clicks.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        //set up other stuff
        mainActivity = (ToolbarActivity) getActivity();
        // Scrollable tabs let an event with many days show all its day tabs.
        mainActivity.tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        if (mainActivity instanceof EventActivity) {
            EventActivity eventActivity = ((EventActivity) mainActivity);
            eventActivity.bottomTabAdapter.setSelected(getType());
            eventActivity.collapseToolbar();
            // In year duration the title is emptied because the toolbar calendar shows the month
            // and week instead.
            if (eventActivity.eventTool.getDuration() == EventTool.Duration.year) {
                if (eventActivity.getSupportActionBar() != null) {
                    eventActivity.getSupportActionBar().setTitle("");
                }
                eventActivity.toolbarCalendar.setVisibility(View.VISIBLE);
            } else {
                if (eventActivity.getSupportActionBar() != null) {
                    eventActivity.getSupportActionBar().setTitle(GlobalContents.getCompanyTool(eventActivity).getTabText("schedule", getString(R.string.Schedule)));
                }
            }

            // configureScheduleFab below may swap these icons for general mode or hide the button
            // entirely.
            eventActivity.fabWheel.setIcon(
                    ContextCompat.getDrawable(eventActivity, R.drawable.m_ic_action_edit_light),
                    ContextCompat.getDrawable(eventActivity, R.drawable.ic_fab_complete)
            );
            eventActivity.fabWheel.setVisibility(View.VISIBLE);

            // configureScheduleFab casts mainActivity to EventActivity without checking, so it is
            // only called inside this instanceof branch.
            configureScheduleFab();
            configureTitle();
        }
        mainActivity.tablayout.setVisibility(View.VISIBLE);
        mainActivity.setToolbarShadowVisibility(View.INVISIBLE);

        // screen tracking
        mainActivity
                .tracking
                .track(new Tracking
                        .Data(currentEvent.getEventID(),
                        "screen/schedule",
                        0,
                        new Date().getTime()));

        // reset State
        resetState();

    }

    /**
     * Unregistering here means list, saved and error events posted while paused are not delivered
     * to this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides the FAB for a guest user or when the company blocks edits; otherwise sets
     * mode-dependent icons and a click listener that flips between personal and general mode and
     * starts a refresh.
     */
    private void configureScheduleFab() {
        //get the floating action button
        final EventActivity eventActivity = (EventActivity) mainActivity;
        final FabButton fab = eventActivity.fabWheel;

        CompanyTool companyTool = GlobalContents.getCompanyTool(eventActivity);

        //is logged in and allowed to edit?
        if (user == null || companyTool.isBlockEdits()) {
            //no =(
            if (fab != null) {
                // A hidden FAB gets no click listener, so mode stays personal unless set from
                // outside.
                fab.setVisibility(View.GONE);
            }
        } else {
            //yes =)
            if (fab != null) {
                //set icon
                if (mode == Mode.PersonalCalendar) {
                    // The two drawables are swapped between modes, so the icon shown reflects the
                    // current mode.
                    fab.setIcon(
                            getResources().getDrawable(R.drawable.m_ic_action_edit_light),
                            getResources().getDrawable(R.drawable.ic_fab_complete)
                    );
                } else {
                    fab.setIcon(
                            getResources().getDrawable(R.drawable.ic_fab_complete),
                            getResources().getDrawable(R.drawable.m_ic_action_edit_light)
                    );
                }

                //set listener
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //mode locked?
                        if (!modeLock && !refreshLock) {
                            // Both branches flip mode before refreshSchedule, so the posted
                            // request already carries the new mode; the wheel keeps spinning until
                            // resetState or onRefreshError stops it.
                            if (mode == Mode.PersonalCalendar) {
                                //change mode
                                mode = Mode.GeneralCalendar;

                                //refresh
                                refreshSchedule();

                                //start wheel
                                fab.setIndeterminate(true);
                                fab.showProgress(true);
                            } else {
                                //notify change
                                mode = Mode.PersonalCalendar;

                                //refresh
                                refreshSchedule();

                                //start wheel
                                fab.setIndeterminate(true);
                                fab.showProgress(true);
                            }

                            //lock mode
                            modeLock = true;
                            refreshLock = true;
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the personal or general title only outside year duration; in year mode the title is
     * left to the toolbar calendar. It assumes the activity has a support action bar.
     */
    private void configureTitle() {
        if (duration != EventTool.Duration.year) {
            if (mode == Mode.PersonalCalendar) {
                mainActivity.getSupportActionBar().setTitle(R.string.PersonalSchedule);
            } else {
                mainActivity.getSupportActionBar().setTitle(R.string.GeneralSchedule);
            }
        }
    }

    /**
     * Only the day is saved; mode, selectedTrack and duration start from their defaults after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("savedDay", currentSavedDay.getTimeInMillis());
    }

    /**
     * The inflater is kept because Page.inflate and refreshTabs inflate views later, outside this
     * call.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_year_schedule, container, false);
    }

    /**
     * Builds the pager adapter, links the activity's tab layout to it, jumps to the saved day,
     * wires the year calendar if used, and may schedule an automatic refresh.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get the viewpager
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The adapter constructor reads duration and the event's dates, so both must be set by
        // now.
        schedulePagerAdapter = new SchedulePagerAdapter();
        viewPager.setAdapter(schedulePagerAdapter);

        //retrieve the tablayout
        tabLayout = ((ToolbarActivity) getActivity()).tablayout;
        // setupWithViewPager creates one tab per page; refreshTabs later replaces their views with
        // custom day labels.
        tabLayout.setupWithViewPager(viewPager);

        //set current day
        schedulePagerAdapter.unlock();
        // A clone is passed because jumpToDay clears the hour fields of the Calendar it receives,
        // and currentSavedDay should keep its own time.
        schedulePagerAdapter.jumpToDay((Calendar) currentSavedDay.clone());

        //is event activity?
        if (mainActivity instanceof EventActivity) {
            //configure toolbar calendar
            final EventActivity eventActivity = (EventActivity) mainActivity;
            if (duration == EventTool.Duration.year) {
                //click listeners
                eventActivity.toolbarCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The toolbar calendar button toggles the month panel between shown and
                        // gone.
                        if (eventActivity.calendarLayout.getVisibility() == View.GONE) {
                            eventActivity.calendarLayout.setVisibility(View.VISIBLE);
                        } else {
                            eventActivity.calendarLayout.setVisibility(View.GONE);
                        }
                    }
                });
                eventActivity.calendarLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view instanceof RelativeLayout) {
                            eventActivity.calendarLayout.setVisibility(View.GONE);
                        }
                    }
                });
                eventActivity.monthBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        eventActivity.calendarView.showPreviousMonth();
                    }
                });
                eventActivity.monthForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        eventActivity.calendarView.showNextMonth();
                    }
                });

                //calendar listener
                eventActivity.calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
                    // A day tap moves the pager to that day's week, records the day for state
                    // saving and closes the panel.
                    @Override
                    public void onDayClick(Date dateClicked) {
                        //parse to calendar
                        Calendar calendar = new GregorianCalendar();
                        // The new Calendar is the one jumpToDay mutates, so dateClicked itself
                        // keeps its time for currentSavedDay.
                        calendar.setTime(dateClicked);

                        //set calendar view position
                        schedulePagerAdapter.jumpToDay(calendar);

                        //set day on schedule
                        currentSavedDay.setTime(dateClicked);

                        //collapsing
                        eventActivity.calendarLayout.setVisibility(View.GONE);
                    }

                    // Keeps the month label in step as the user scrolls the month calendar.
                    @Override
                    public void onMonthScroll(Date firstDayOfNewMonth) {
                        Calendar calendar = new GregorianCalendar();
                        calendar.setTime(firstDayOfNewMonth);
                        SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                        String month = monthFormatter.format(calendar.getTime());
                        // Raises only the first character, since some locales format month names
                        // in lowercase; for example janeiro becomes Janeiro.
                        month = Character.toString(month.charAt(0)).toUpperCase() + month.substring(1);
                        eventActivity.month.setText(month);
                    }
                });

                //configure toolbar calendar
                Calendar calendar = new GregorianCalendar();
                // Initial month label and calendar position use the current date, independent of
                // the saved day.
                SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                String month = monthFormatter.format(calendar.getTime());
                month = Character.toString(month.charAt(0)).toUpperCase() + month.substring(1);
                eventActivity.month.setText(month);

                //set month
                eventActivity.calendarView.setCurrentDate(new GregorianCalendar().getTime());
            } else {
                // Outside year duration the month calendar is hidden and none of the toolbar
                // listeners are set.
                eventActivity.calendarView.setVisibility(View.GONE);
            }
        }

        // Automatic refresh only happens in week duration and only when UpdateManager reports the
        // schedule is due.
        if (duration == EventTool.Duration.week) {
            // The short delay lets the view setup above finish before the request is posted; this
            // refresh sets no lock and no swipe layout.
            if (UpdateManager.shouldUpdate("schedule", getActivity())) {
                //post it with a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshSchedule(); //refresh called manually
                    }
                }, 250); //250ms delay
            }
        }
    }

    /**
     * Opens a single-choice dialog of the event's tracks; on OK it stores the chosen tag, updates
     * the filter icon and re-jumps to the shown day so pages refilter.
     */
    private void filterTracks() {
        // Get it from database
        final List<Tag> tagList = loadTracks();

        // No tracks to filter by
        if (tagList.size() == 0) {
            // With no tracks stored the dialog is not shown at all.
            SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
        } else {
            // Inflate dialog view
            final View view = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_select_tags, null);

            final ListView listView = (ListView) view.findViewById(R.id.list);

            // Positions in the dialog map straight to adapter items through getItem and
            // getItemPosition.
            final ScheduleTrackAdapter adapter = new ScheduleTrackAdapter(mainActivity, tagList);

            // Start dialog
            AlertDialog askTags = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.tracksDialogTitle)
                    .setView(view)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Takes the first checked position; selectedTrack is not reset first,
                            // so if nothing is checked the previous track stays selected.
                            SparseBooleanArray checked = listView.getCheckedItemPositions();

                            int position;

                            for (int i = 0; i < checked.size(); i++) {
                                position = checked.keyAt(i);

                                if (checked.valueAt(i)) {
                                    selectedTrack = adapter.getItem(position);
                                    break;
                                }
                            }

                            MenuItem menuItem = menu.findItem(R.id.item_filter);
                            // A tag whose id is -1 clears the filter and shows the empty filter
                            // icon; any other choice shows the filled icon.
                            if (selectedTrack != null && selectedTrack.getId() == -1) {
                                selectedTrack = null;
                                menuItem.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_empty));
                            } else {
                                menuItem.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_filled));
                            }

                            // Re-jumping to the same day makes every inflated page requery with
                            // the new filter, and in year duration also redraws the calendar dots.
                            Calendar current = schedulePagerAdapter.getCurrentDay();
                            schedulePagerAdapter.jumpToDay(current);
                        }
                    })
                    .setCancelable(false)
                    .create();

            // Single choice keeps at most one track checked; the dialog is not cancelable, so OK
            // is the only way out and always reapplies the filter.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            listView.setAdapter(adapter);

            // Preselects the current track, or position 0 when no filter is set.
            if (selectedTrack != null) {
                int position = adapter.getItemPosition(selectedTrack);
                listView.setItemChecked(position, true);
            } else {
                listView.setItemChecked(0, true);
            }

            askTags.show();
        }
    }

    /**
     * Returns the current event's tags whose type is not person; on a database error the exception
     * is printed and an empty list is returned, which hides the menu and blocks the dialog.
     */
    private List<Tag> loadTracks() {
        List<Tag> tagList = new ArrayList<>();

        try {
            Dao<Tag, Integer> tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();

            QueryBuilder<Tag, Integer> tagQueryBuilder = tagDao.queryBuilder();
            Where tagWhere = tagQueryBuilder.where()
                    .eq("eventID", globalContents.getCurrentEvent().getEventID())
                    .and()
                    .ne("type", Tag.TYPE.person);
            tagQueryBuilder.setWhere(tagWhere);

            tagList = tagQueryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return tagList;
    }

    /**
     * Handle refresh action
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSchedule(LectureService.LectureMeetingListEvent ev) {
        // A null body shows a snackbar and ends the refresh. The save step runs only for a real
        // body and is told whether the list is personal.
        if (ev.response.body() == null) {
            // The locks and spinner are released by resetState; mode stays as the FAB set it.
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            resetState();
        } else {
            //save on database
            EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(
                    ev.response, mode == Mode.PersonalCalendar, user, currentEvent, getActivity().getApplicationContext()
            ));
        }
    }

    /**
     * List saved
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleSaved(LectureService.LectureMeetingListSavedEvent ev) {
        //update screen
        try {
            // Re-jumping to the shown day makes each inflated page requery the freshly saved data;
            // any exception here is swallowed so the reset and menu rebuild below still run.
            schedulePagerAdapter.jumpToDay(schedulePagerAdapter.getCurrentDay());
        } catch (Exception e) {
            //do nothing
        }

        //reset layout
        resetState();

        // the tracks came with it: the filter item is offered once they are stored
        mainActivity.invalidateOptionsMenu();
    }

    /**
     * Failed to refresh
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(LectureService.LectureErrorEvent ev) {
        //show the user something went wrong
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        //stop throbber
        if (!modeLock && refreshingLayout != null) { //handle swipe refresh
            // A swipe refresh only stops its spinner and keeps the mode.
            refreshingLayout.setRefreshing(false);
        } else {
            // This branch runs for a FAB refresh and also for a refresh with no recorded swipe
            // layout, such as the delayed automatic one; either way it stops the wheel.
            if (mainActivity instanceof EventActivity) {
                //get the floating action button
                final EventActivity eventActivity = (EventActivity) mainActivity;

                //stop wheel
                eventActivity.fabWheel.showProgress(false);

                //change back to personal mode
                final FabButton fab = eventActivity.fabWheel;
                // Unlike resetState, an error forces mode back to personal with the personal icons
                // and title.
                mode = Mode.PersonalCalendar;
                fab.setIcon(
                        getResources().getDrawable(R.drawable.m_ic_action_edit_light),
                        getResources().getDrawable(R.drawable.ic_fab_complete)
                );

                //reset title
                configureTitle();
            }
        }

        //release lock
        refreshLock = false;
        // Both locks are cleared on error too, so the FAB and swipe work again.
        modeLock = false;
    }

    /**
     * Stops the spinner that belongs to the finished refresh, resets FAB icons and title to the
     * current mode, and clears both locks.
     */
    private void resetState() {
        //stop throbber
        if (!modeLock && refreshingLayout != null) { //handle swipe refresh
            // Chosen only when modeLock is clear; a FAB refresh always falls through to the wheel
            // below.
            refreshingLayout.setRefreshing(false);
        } else {
            if (mainActivity instanceof EventActivity) {
                //get the floating action button
                final EventActivity eventActivity = (EventActivity) mainActivity;

                //stop wheel
                eventActivity.fabWheel.showProgress(false);

                //set icon
                final FabButton fab = eventActivity.fabWheel;
                // Icons follow the mode that was just loaded, matching configureScheduleFab.
                if (mode == Mode.PersonalCalendar) {
                    fab.setIcon(
                            getResources().getDrawable(R.drawable.m_ic_action_edit_light),
                            getResources().getDrawable(R.drawable.ic_fab_complete)
                    );
                } else {
                    fab.setIcon(
                            getResources().getDrawable(R.drawable.ic_fab_complete),
                            getResources().getDrawable(R.drawable.m_ic_action_edit_light)
                    );
                }

                //reset title
                configureTitle();
            }
        }

        //relese lock
        refreshLock = false;
        // Locks are cleared after the UI is reset, so a click during the reset is still ignored.
        modeLock = false;
    }

    /**
     * Marks the month calendar with one dot per lecture of the event, honouring selectedTrack;
     * used only from the year path of jumpToDay.
     */
    private void refreshCalendarEvents() {
        try {
            //get all lectures of the event
            QueryBuilder<Lecture, Integer> lectureQueryBuilder = lectureDao.queryBuilder();
            Where<Lecture, Integer> lectureWhere = lectureQueryBuilder.where();
            // The event id is compared as a string, the same way the page queries do.
            lectureWhere.eq("eventID", String.valueOf(currentEvent.getEventID()));
            lectureQueryBuilder.setWhere(lectureWhere);
            lectureQueryBuilder.orderBy("dateBegin", true);
            List<Lecture> lectureListRaw = lectureQueryBuilder.query();

            //filter
            List<Lecture> lectureList = new ArrayList<>();
            if (selectedTrack != null) {
                //wrap selected track
                List<Tag> tagList = new ArrayList<>();
                tagList.add(selectedTrack);

                //filter by tag
                for (Lecture lecture : lectureListRaw) {
                    if (lecture.hasAnyOfTags(tagList)) {
                        lectureList.add(lecture);
                    }
                }
            } else {
                // Without a filter the raw list is used as is.
                lectureList = lectureListRaw;
            }

            //format
            List<CalendarDayEvent> calendarDayEventList = new ArrayList<>();
            for (Lecture lecture : lectureList) {
                // Lecture dates are in seconds and the calendar expects milliseconds, so for
                // example 90 seconds becomes 90000.
                CalendarDayEvent calendarDayEvent = new CalendarDayEvent(
                        lecture.getDate() * 1000L,
                        ContextCompat.getColor(getActivity(), R.color.textHeader)
                );
                calendarDayEventList.add(calendarDayEvent);
            }

            // Existing dots are removed first so repeated jumps do not stack duplicates.
            if (mainActivity instanceof EventActivity) {
                ((EventActivity) mainActivity).calendarView.removeAllEvents();
                ((EventActivity) mainActivity).calendarView.addEvents(calendarDayEventList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the menu and inflates the schedule menu only when the event has tracks;
     * invalidateOptionsMenu after a save reruns this so the filter item can appear.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clear to prevent duplicates
        menu.clear();

        // Load tags
        List<Tag> tagList = loadTracks();
        // The menu is stored below even when left empty, so the null check in
        // onOptionsItemSelected only covers the time before first creation.
        boolean showMenu = !tagList.isEmpty();

        // Checked if there is tracks before inflate the menu
        if (showMenu) {
            inflater.inflate(R.menu.schedule, menu);
        }

        // Keep menu for later
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter click is consumed even when the menu is not stored yet.
        if (item.getItemId() == R.id.item_filter) {
            if (menu != null) {
                filterTracks();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Helpers
     */
    public interface OnScheduleItemSelected {
        /**
         * Implemented by the hosting activity to receive a tapped lecture or meeting; pages check
         * for it before forwarding.
         */
        void onItemSelected(SortableModel model);
    }

    /**
     * Posts the load request with the current user, event and personal flag; results come back
     * through onRefreshSchedule and onRefreshError, which subscribe to the service's list and
     * error events.
     */
    public void refreshSchedule() {
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(
                user, currentEvent, mode == Mode.PersonalCalendar));
    }

    /**
     * Personal shows the user's own approved items and meetings; general shows the event's
     * lectures without an approval filter.
     */
    public enum Mode {
        PersonalCalendar, GeneralCalendar
    }

    /**
     * Pager adapter over a fixed list of Page objects built once in its constructor; jumpToDay
     * changes the pages' days (year) or the shown position (week) without changing the page count.
     */
    public class SchedulePagerAdapter extends PagerAdapter {
        /**
         * While locked, jumpToDay skips refreshTabs, and in year duration also skips moving the
         * pager.
         */
        private boolean lock = true;
        private List<Page> dataList;

        /**
         * Year duration gets seven placeholder pages whose days are set by jumpToDay; week
         * duration gets one page per event day starting at the begin day's midnight.
         */
        public SchedulePagerAdapter() {
            //fetch data list
            this.dataList = new ArrayList<>();
            // Seven pages match the seven DAY_OF_WEEK values, Sunday first.
            if (duration == EventTool.Duration.year) {
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
            } else {
                //get parameters (begin from its midnight, as its page)
                Calendar dateBegin = new Page(currentEvent.getDateBeginCal()).getDay();
                // Page count is the whole days between begin's midnight and end, plus one. For
                // example, begin on the 10th at 20:00 and end on the 12th at 08:00 is 2 days and 8
                // hours from the 10th's midnight, which truncates to 2, so there are 3 pages. abs
                // keeps the count positive if end comes before begin.
                Calendar dateEnd = currentEvent.getDateEndCal();

                //get difference in days
                int days = (int) (TimeUnit.MILLISECONDS.toDays(Math.abs(dateEnd.getTimeInMillis() - dateBegin.getTimeInMillis()))) + 1;

                //compose page data
                for (int i = 0; i < days; i++) {
                    // Each page gets its own Calendar, since Page keeps the object it is given.
                    Calendar day = new GregorianCalendar();
                    day.setTime(dateBegin.getTime());

                    this.dataList.add(new Page(day));
                    // Advancing by a calendar day keeps each page on local midnight across clock
                    // changes.
                    dateBegin.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }

        /**
         * In general mode each instantiation forces a fresh inflate and query; in personal mode a
         * page that already has a view reuses it.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            return this.dataList.get(position).build(collection, mode == Mode.GeneralCalendar);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the view but the Page keeps it, so a later instantiateItem can add it back.
            this.dataList.get(position).destroy(collection);
        }

        @Override
        public int getCount() {
            return this.dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages hand back their root view as the item key, so identity comparison is enough.
            return view == object;
        }

        public void unlock() {
            this.lock = false;
        }

        private void setDay(Calendar day, int position) {
            this.dataList.get(position).setDay(day);
        }

        /**
         * Returns null past the last page; refreshTabs stops there.
         */
        public Calendar getDay(int position) {
            return position >= this.dataList.size() ? null : this.dataList.get(position).getDay();
        }

        /**
         * Day of the page the pager shows now; used to re-jump after filtering or saving.
         */
        public Calendar getCurrentDay() {
            return getDay(viewPager.getCurrentItem());
        }

        /**
         * Clears the time fields of the passed Calendar in place. Year duration refills the seven
         * pages with the Sunday-to-Saturday week around the day; week duration moves the pager to
         * that day's page, clamped to the event, then repopulates all pages.
         */
        public void jumpToDay(Calendar day) {
            //clear hours
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);

            //is year?
            if (duration == EventTool.Duration.year) {
                //getting lang
                boolean en = Locale.getDefault().getISO3Language().equals(Locale.ENGLISH.getISO3Language());

                //retrieve index from current day
                int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);

                //fix week days
                SimpleDateFormat titleFormatter = new SimpleDateFormat("MMMM", Locale.getDefault());
                SimpleDateFormat textFormatter;

                // English uses month/day in the week strip, other languages day/month.
                if (en) {
                    textFormatter = new SimpleDateFormat("MM/dd", Locale.getDefault());
                } else {
                    textFormatter = new SimpleDateFormat("dd/MM", Locale.getDefault());
                }

                //convert
                String month = titleFormatter.format(day.getTime());
                // Same first-letter capitalisation as the month label.
                month = Character.toString(month.charAt(0)).toUpperCase() + month.substring(1);

                //set calendar
                if (mainActivity instanceof EventActivity) {
                    ((EventActivity) mainActivity).toolbarCalendarTitle.setText(month);
                }

                //set days
                for (int i = 1; i <= 7; i++) {
                    // Page i-1 gets the day whose DAY_OF_WEEK is i. For a Wednesday (4), i=1 gives
                    // offset -3, the Sunday, and i=7 gives +3, the Saturday.
                    int offset = i - dayOfWeek;

                    Calendar nDay = new GregorianCalendar();
                    nDay.setTime(day.getTime());
                    nDay.add(Calendar.DAY_OF_MONTH, offset);

                    //set strip
                    if (mainActivity instanceof EventActivity) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if (i == 1) {
                            // The strip text is built from the first and last day, as first plus a
                            // dash plus last.
                            eventActivity.toolbarCalendarText.setText(textFormatter.format(nDay.getTime()));
                        } else if (i == 7) {
                            eventActivity.toolbarCalendarText.setText(eventActivity.toolbarCalendarText.getText() + " - " + textFormatter.format(nDay.getTime()));
                        }
                    }

                    //set day
                    setDay(nDay, i - 1);
                }

                //move to day
                if (!this.lock) {
                    // DAY_OF_WEEK runs 1 to 7, so Wednesday (4) selects page 3.
                    viewPager.setCurrentItem(dayOfWeek - 1);

                    //set title tabs
                    refreshTabs();
                }

                //update calendar events
                refreshCalendarEvents();
            } else {
                //get parameters (begin = the first page's midnight)
                Calendar dateBegin = getDay(0);
                // Event end keeps its time of day, so a jump to the end date's midnight is not
                // treated as past the end.
                Calendar dateEnd = currentEvent.getDateEndCal();

                //set current day
                if (dateBegin.after(day)) {
                    // Days before the first page clamp to page 0 and days after the event end
                    // clamp to the last page.
                    viewPager.setCurrentItem(0);
                } else if (dateEnd.before(day)) {
                    viewPager.setCurrentItem(dataList.size() - 1);
                } else {
                    //get difference in days
                    // Whole days between the two midnights, rounded so 23 or 25 hour days count as one.
                    int days = Math.round((day.getTimeInMillis() - dateBegin.getTimeInMillis()) / 86400000f);
                    // For a day two days after the first page's midnight, 172800000 ms divided by
                    // 86400000 gives page 2.
                    viewPager.setCurrentItem(days);
                }

                //refresh data
                for (Page page : this.dataList) {
                    // populate does nothing for pages without an inflated view, so only pages the
                    // pager has built requery.
                    page.populate();
                }

                //set title tabs
                if (!this.lock) {
                    refreshTabs();
                }
            }
        }

        /**
         * Replaces each tab's view with a two-line label of weekday and day/month for its page,
         * stopping at the first tab without a page day.
         */
        private void refreshTabs() {
            //get the tablayout
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                //get the tab
                TabLayout.Tab tab = tabLayout.getTabAt(i);

                //inflate tab
                final View tabView = layoutInflater.inflate(R.layout.adapter_schedule_title, null);
                TextView dayText = (TextView) tabView.findViewById(R.id.dayText);
                TextView dayNumber = (TextView) tabView.findViewById(R.id.dayNumber);

                //fetch date
                Date date = (getDay(i) == null) ? null : getDay(i).getTime();
                if (date == null) {
                    //no more days to fecth?
                    //stop updating tabs
                    break;
                }

                //format dates
                dayText.setText(new SimpleDateFormat("EEE").format(date).toUpperCase());
                // This label is always day/month, unlike the year strip which switches to
                // month/day for English.
                dayNumber.setText(new SimpleDateFormat("dd/MM").format(date));

                //set tab
                View customView = tab.getCustomView();
                if (customView != null) {
                    ViewGroup parent = (ViewGroup) customView.getParent();
                    if (parent != null) {
                        parent.removeView(customView);
                    }
                }
                // A fresh view is inflated on every call, so tab labels follow the pages' current
                // days.
                tab.setCustomView(tabView);
            }
        }
    }

    /**
     * One pager page: a day fixed at midnight, a lazily inflated view with a RecyclerView, and a
     * swipe-to-refresh hook that starts a schedule refresh.
     */
    private class Page implements RecyclerRefreshLayout.OnRefreshListener {
        /**
         * Midnight of the page's day; the query range runs from here to the next midnight.
         */
        private Calendar day;
        /**
         * Null until first built; populate and setDay skip the query while it is null.
         */
        private View view = null;
        private RecyclerRefreshLayout swipeRefreshLayout;
        private RecyclerView recyclerView;
        private ScheduleAdapter adapter;
        private View layoutNoContent;
        /**
         * Lectures and meetings of the day merged and sorted; rebuilt on each populate.
         */
        private List<SortableModel> modelList;

        /**
         * Clears the time fields of the given Calendar in place and keeps that same object.
         */
        public Page(Calendar day) {
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);

            this.day = day;
        }

        /**
         * Each inflate creates a new adapter and swipe layout, so a forced rebuild drops the
         * previous ones.
         */
        private void inflate(ViewGroup container) {
            //inflate resources
            this.view = layoutInflater.inflate(R.layout.pager_year_schedule, container, false);
            this.swipeRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

            this.swipeRefreshLayout.setOnRefreshListener(this);

            //configure recyclerview
            this.adapter = new ScheduleAdapter(getActivity());
            this.recyclerView.setAdapter(this.adapter);
            this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            //view
            this.layoutNoContent = view.findViewById(R.id.layoutNoContent);
        }

        /**
         * Requeries the page's day and fills the list: lectures narrowed by approval and track,
         * plus the user's meetings when logged in, merged and sorted, with the empty-state view
         * when nothing matches.
         */
        private void populate() {
            if (this.view != null) {
                TextView imageBig = (TextView) this.view.findViewById(R.id.imageBig);
                TextView imageSmall = (TextView) this.view.findViewById(R.id.imageSmall);
                TextView textTitle = (TextView) this.view.findViewById(R.id.textTitle);
                TextView textMessage = (TextView) this.view.findViewById(R.id.textMessage);

                // The empty-state texts are set every time because they depend on the current
                // mode.
                imageBig.setText(R.string.md_event);
                imageSmall.setText(R.string.md_person);

                if (mode == Mode.GeneralCalendar) {
                    textTitle.setText(R.string.text_no_content_year_schedule_title);
                    textMessage.setText(R.string.text_no_content_year_schedule_message);
                } else {
                    textTitle.setText(R.string.text_no_content_year_schedule_personal_title);
                    textMessage.setText(R.string.text_no_content_year_schedule_personal_message);
                }

                try {
                    //configure schedule adapter
                    this.adapter.setMode(mode);

                    //get all lectures
                    QueryBuilder<Lecture, Integer> lectureQueryBuilder = lectureDao.queryBuilder();
                    Where<Lecture, Integer> lectureWhere = lectureQueryBuilder.where();
                    Calendar nDay = new GregorianCalendar();
                    nDay.setTime(this.day.getTime());
                    nDay.add(Calendar.DAY_OF_MONTH, 1);
                    // Bounds are in seconds, from this midnight to the next. Adding one calendar
                    // day keeps local midnight across clock changes. An item at exactly the next
                    // midnight belongs to the next day.
                    String dateBegin = String.valueOf(this.day.getTimeInMillis() / 1000L);
                    String dateEnd = String.valueOf(nDay.getTimeInMillis() / 1000L);

                    //set up query by day
                    lectureWhere
                            .eq("eventID", String.valueOf(currentEvent.getEventID()))
                            .and().ge("dateBegin", dateBegin)
                            .and().lt("dateBegin", dateEnd);

                    //verify whether user
                    CompanyTool companyTool = GlobalContents.getCompanyTool(mainActivity);
                    // Personal mode with a user: when edits are blocked everything not denied (-1)
                    // is shown, otherwise only approved (1). General mode or no user adds no
                    // approval filter.
                    if (user != null && mode == Mode.PersonalCalendar && companyTool.isBlockEdits()) {
                        lectureWhere.and().ne("approved", "-1"); //get all that is not denied
                    } else if (user != null && mode == Mode.PersonalCalendar) {
                        lectureWhere.and().eq("approved", "1"); //get all approved
                    }

                    //finish query
                    lectureQueryBuilder.setWhere(lectureWhere);
                    lectureQueryBuilder.orderBy("dateBegin", true);

                    //run query
                    List<Lecture> lectureListRaw = lectureQueryBuilder.query();

                    //filter
                    List<Lecture> lectureList = new ArrayList<>();
                    // Meetings are added only for a logged-in user and are not narrowed by
                    // selectedTrack.
                    final List<Meeting> meetingList = new ArrayList<>();

                    if (selectedTrack != null) {
                        //wrap selected track
                        List<Tag> tagList = new ArrayList<>();
                        tagList.add(selectedTrack);

                        //filter by tag
                        for (Lecture lecture : lectureListRaw) {
                            if (lecture.hasAnyOfTags(tagList)) {
                                lectureList.add(lecture);
                            }
                        }
                    } else {
                        lectureList = lectureListRaw;
                    }

                    //logged user?
                    if (user != null) {
                        //get meetings
                        List<Meeting> meetingListToFilter = meetingDao
                                .queryBuilder()
                                .orderBy("dateBegin", true)
                                .where()
                                .eq("eventID", String.valueOf(currentEvent.getEventID()))
                                .and()
                                .ge("dateBegin", dateBegin)
                                .and()
                                .le("dateEnd", dateEnd)
                                .query();

                        // The query needs a meeting to start at or after this midnight and end at
                        // or before the next, so one running past midnight is not shown on either
                        // day.
                        for (Meeting meeting : meetingListToFilter) {
                            //is my meeting?
                            try {
                                //has person?
                                if (meeting.getPerson() != null) {
                                    //check status
                                    if ((meeting.getStatus(user) != -1) || (meeting.getPerson().getPersonID() == user.getPersonID())) {
                                        // Kept when the user's status in it is not -1 or the user
                                        // is the meeting's person; meetings without a person, or
                                        // that throw, are skipped.
                                        meetingList.add(meeting);
                                    }
                                }
                            } catch (Exception e) {
                                //do nothing
                            }
                        }
                    }

                    //populate speaker list
                    this.modelList = new ArrayList<>();
                    // Speakers are loaded before the list reaches the adapter so rows can show
                    // them.
                    for (int i = 0; i < lectureList.size(); i++) {
                        lectureList.get(i).populateSpeakers(ContentHelper.getDbHelper(getActivity()));
                    }

                    //sort
                    this.modelList.addAll(lectureList);
                    this.modelList.addAll(meetingList);
                    // Order comes from SortableModel's comparison, merging lectures and meetings
                    // into one sequence.
                    Collections.sort(this.modelList);

                    //set datalist
                    this.adapter.setDataList(this.modelList);

                    //configure click listener
                    this.adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<ScheduleAdapter.ViewHolder>() {
                        @Override
                        public void onItemClick(View view, ScheduleAdapter.ViewHolder viewHolder) {
                            SortableModel model = viewHolder.object;

                            // Taps are forwarded only when the activity implements
                            // OnScheduleItemSelected; otherwise they do nothing.
                            if (mainActivity instanceof OnScheduleItemSelected) {
                                ((OnScheduleItemSelected) mainActivity).onItemSelected(model);
                            }
                        }
                    });

                    //view behaviour
                    if (this.modelList.size() == 0) {
                        // The no-content layout and the list are shown one at a time.
                        this.layoutNoContent.setVisibility(View.VISIBLE);
                        this.recyclerView.setVisibility(View.GONE);
                    } else {
                        this.layoutNoContent.setVisibility(View.GONE);
                        this.recyclerView.setVisibility(View.VISIBLE);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Inflates and populates only when there is no view yet or force is set, then always adds
         * the view to the container.
         */
        public View build(ViewGroup container, boolean force) {
            if (this.view == null || force) {
                //inflate resources
                inflate(container);

                //populate resoures
                populate();
            }

            //return view
            container.addView(this.view);
            return this.view;
        }

        /**
         * Detaches the view but keeps it for reuse.
         */
        public void destroy(ViewGroup container) {
            if (this.view != null) {
                container.removeView(this.view);
            }
        }

        /**
         * Takes refreshLock and records this page's swipe layout so resetState can stop its
         * spinner; while a refresh is already running the swipe is cancelled at once.
         */
        @Override
        public void onRefresh() {
            if (!refreshLock) {
                refreshLock = true;
                refreshingLayout = this.swipeRefreshLayout;
                refreshSchedule();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Keeps the given Calendar and clears its time fields in place; the order of the two steps
         * does not matter because it is the same object. An inflated page requeries at once.
         */
        public void setDay(Calendar day) {
            this.day = day;

            //clear hours
            day.set(Calendar.MILLISECOND, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.HOUR_OF_DAY, 0);

            //update
            if (this.view != null) {
                populate();
            }
        }

        public Calendar getDay() {
            return this.day;
        }
    }
}
