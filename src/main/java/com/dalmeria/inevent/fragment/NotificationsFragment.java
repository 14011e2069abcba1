/*
 * Shows a paged list of notifications for the current event, first from the local database and
 * then from the server, and lets staff open a send-message flow. onResume registers on the event
 * bus and posts a local event; its background handler queries stored notifications and hands them
 * to refreshNotifications. That method either republishes them as a list event marked fromBd or
 * asks the server through refresh. onListNotificationsEvent, on the main thread, takes out a
 * leading rsvp entry, sorts and shows the rest, and posts a save request for server lists. The
 * offset and counter fields hold the paging position shared by pull-to-refresh, endless scroll and
 * that handler.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.PersonSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessRecyclerOnScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class NotificationsFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, InEventFragment {

    /**
     * Kept as a field so the row click listener built in onOptionsItemSelected can dismiss the
     * dialog it belongs to.
     */
    private AlertDialog dialog;
    private View rootView = null;
    private EventActivity mainActivity = null;
    private NotificationAdapter adapter;

    private View layoutNoContent;
    private RecyclerView recyclerView;
    private RecyclerRefreshLayout mPullToRefreshLayout;
    private GlobalContents globalContents;
    /**
     * Null until onResume reads the authenticated user, and it is sent with every server request
     * made by onRefresh.
     */
    private Person user;
    /**
     * Start position of the next server page; recomputed after each list is shown and set to 0 by
     * flushLoadNotification.
     */
    private int offset = 0;
    /**
     * Counts list events handled since the last flush; loadNotificationsOnUiEvent multiplies it by
     * the page limit to build offset.
     */
    private int counter = 0;

    /**
     * onResume passes this value to the activity's bottom tab adapter to mark this tab as
     * selected.
     */
    @Override
    public EventActivity.Type getType() {
        return EventActivity.Type.NOTIFICATIONS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be an EventActivity, or this cast throws ClassCastException.
        mainActivity = ((EventActivity) getActivity());
        CompanyTool companyTool = GlobalContents.getCompanyTool(mainActivity);
        // The toolbar title is the company tool's tab text for the key notification, with the Flow
        // string passed as the second argument.
        mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("notification",getString(R.string.Flow)));

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
        TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        mPullToRefreshLayout = (RecyclerRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        // A pull reloads the newest notifications from the start
        mPullToRefreshLayout.setOnRefreshListener(new RecyclerRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        // Initialize recycler view
        adapter = new NotificationAdapter(mainActivity);

        //set for no content view
        imageBig.setText(R.string.md_public);
        imageSmall.setText(R.string.md_person);
        textTitle.setText(R.string.text_no_content_flow_internal_title);
        textMessage.setText(R.string.text_no_content_flow_internal_message);

        // configureEndlessScrollListener casts the recycler's layout manager to
        // LinearLayoutManager, so it must stay this type.
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        if( user != null && user.isStaff(mainActivity) ) {
            inflater.inflate(R.menu.flow_staff, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_send_message:

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(R.string.dialog_send_message_title);
                ViewGroup layout = (ViewGroup) mainActivity.getLayoutInflater().inflate(R.layout.dialog_select_message, null);
                // Depends on the dialog layout having the ListView as its first child.
                ListView listView = (ListView) layout.getChildAt(0);

                List<MenuEventAdapter.Data> dataList = new ArrayList<MenuEventAdapter.Data>();
                MenuEventAdapter.Data data = new MenuEventAdapter.Data();
                data.title = mainActivity.getString(R.string.dialog_send_message_event);
                data.subtitle = "";
                data.icon = getString(R.string.md_event);
                // The tag values 0, 1 and 2 are the choices: event-wide, per activity and one person.
                data.tag = Constants.MESSAGE_EVENT;
                data.badge = 0;
                dataList.add(data);

                data = new MenuEventAdapter.Data();
                data.title = mainActivity.getString(R.string.dialog_send_message_activity);
                data.subtitle = "";
                data.icon = getString(R.string.md_group);
                data.tag = Constants.MESSAGE_ACTIVITY;
                data.badge = 0;
                dataList.add(data);

                data = new MenuEventAdapter.Data();
                data.title = mainActivity.getString(R.string.dialog_send_message_person);
                data.subtitle = "";
                data.icon = getString(R.string.md_person);
                data.tag = Constants.MESSAGE_PERSON;
                data.badge = 0;
                dataList.add(data);

                MenuEventAdapter adapter = new MenuEventAdapter(getActivity());
                adapter.setDataList(dataList);
                adapter.setSelectedPosition(-1);
                listView.setAdapter(adapter);

                builder.setView(layout);
                // The dialog is shown before the click listener is attached; the listener
                // dismisses the instance stored here.
                dialog = builder.show();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The target is read from the id on the row's ViewHolder tag, not from the
                        // clicked position.
                        MenuEventAdapter.ViewHolder identification = (MenuEventAdapter.ViewHolder) view.getTag();
                        Intent intent;
                        switch(identification.identification.id) {
                            case Constants.MESSAGE_EVENT:
                                // Each branch starts the activity on mainActivity, so its result
                                // and request code go to the activity's onActivityResult rather
                                // than to this fragment.
                                intent = new Intent(mainActivity, SendMessageActivity.class);
                                intent.putExtra("TARGET", Constants.MESSAGE_EVENT);
                                mainActivity.startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                break;
                            case Constants.MESSAGE_ACTIVITY:
                                intent = new Intent(mainActivity, LectureSelectorActivity.class);
                                mainActivity.startActivityForResult(intent, Constants.FOR_SELECTION_LECTURE);
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                break;
                            case Constants.MESSAGE_PERSON:
                                intent = new Intent(mainActivity, PersonSelectorActivity.class);
                                mainActivity.startActivityForResult(intent, Constants.FOR_SELECTION_PEOPLE);
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                break;
                        }
                        // The dialog closes on any tap, including a position matching no
                        // case.
                        dialog.dismiss();
                    }
                });

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration must come before the post below, or the database load event would find no
        // subscriber.
        EventBusHelper.register(EventBus.getDefault(), this);
        mainActivity = (EventActivity) getActivity();

        mainActivity.bottomTabAdapter.setSelected(getType());
        mainActivity.uncollapseToolbar();

        // Starts the cached load on the ASYNC handler. The server request follows from
        // refreshNotifications.
        EventBus.getDefault().post(new LoadNotificationsFromDBEvent());

        // Called on each resume; setOnScrollListener replaces the listener set on the previous
        // resume.
        configureEndlessScrollListener();

        globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();

        // Two tracking records are sent per resume, one for the notifications screen path and one
        // for the social screen path.
        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "screen/notifications", 0, new Date().getTime()));
        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(),"screen/social",0,new Date().getTime()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once unregistered, list and error events stop reaching this fragment, so the spinner is
        // stopped here because no handler would stop it.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (null != mPullToRefreshLayout) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs on a background thread, so the database queries do not block the UI.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotificationsFromDBEvent(LoadNotificationsFromDBEvent event) {

        List<Notification> notifications = new ArrayList<Notification>();
        try {
            Dao<Notification, Integer> notificationDao = ContentHelper.getDbHelper(mainActivity).getNotificationDao();
            Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(getActivity()).getLectureDao();

            QueryBuilder<Lecture, Integer> lectureDaoBuilder = lectureDao.queryBuilder();
            Where<Lecture, Integer> where = lectureDaoBuilder.where();
            // Lectures are matched by the event id as a string, and their activity ids are
            // collected to widen the notification query below.
            List<Lecture> lectures = where.eq("eventID", String.valueOf(mainActivity.currentEvent.getEventID())).query();
            List<String> activitiesIds = new ArrayList<String>();
            for (int i = 0; i < lectures.size(); i++)
                activitiesIds.add(String.valueOf(lectures.get(i).getActivityID()));

            // Selects notifications whose eventID equals the current event or whose activityID is
            // in the collected list, newest timestamp first.
            notifications = notificationDao.queryBuilder().orderBy("timestamp", false).where().eq("eventID", mainActivity.currentEvent.getEventID()).or().in("activityID", activitiesIds).query();
        } catch (SQLException exception) {
            //avoid crash the app
        }

        // Also runs after an SQLException, with the empty list, which sends control to the server
        // path.
        refreshNotifications(notifications);
    }

    /**
     *
     * Basic auxiliar, subscriber and auxiliar methods for
     * refresh feed
     *
     * Especific operations to refresh control are developed here
     *
     * Methods of basic refresh
     *
     */
    private void refreshNotifications(List<Notification> notificationList) {

        // Stored rows are wrapped in a successful Response and posted with fromBd true, so the
        // main-thread list handler shows them as if they came from the server.
        if (null != notificationList && notificationList.size() > 0) {
            EventBus.getDefault().post(new NotificationService.NotificationListEvent(Response.success(notificationList), true));
        } else {
            // Nothing stored: a loud refresh resets paging and shows the spinner while the server
            // is asked.
            refreshNotificationsOnMainThread(true);
        }
    }

    /**
     * Can be reached from the background database handler, so the refresh is posted to the main
     * looper with a 250 ms delay before any view is touched.
     */
    private void refreshNotificationsOnMainThread(final boolean loud) {

        // Proceeds only when UpdateManager.shouldUpdate returns true for the key notifications,
        // with 1000 * 75L = 75,000 ms passed as the interval.
        if (UpdateManager.shouldUpdate("notifications", getActivity(), 1000 * 75L)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    refresh(loud);
                }
            }, 250);
        }
    }

    /**
     * A loud refresh always restarts paging and shows the spinner; a quiet one keeps offset,
     * though onRefresh may still restart it.
     */
    public void refresh(boolean loud) {

        if (loud) {
            flushLoadNotification();
            mPullToRefreshLayout.setRefreshing(true);
        }

        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Below one full page of 25, paging restarts, so a partial first page is fetched again
        // from the start and replaces the list.
        if (offset < Constants.API_LIMIT) flushLoadNotification();
        // The request goes over the event bus; this fragment handles the NotificationListEvent and
        // NotificationErrorEvent subscriptions below.
        EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(user, mainActivity.currentEvent, "internal",Constants.API_LIMIT, offset));
    }

    /**
     * Resetting both fields makes the next list event replace the adapter's data instead of
     * appending to it.
     */
    private void flushLoadNotification() {

        counter = 0;
        offset = 0;
    }

    /**
     *
     * Especific subscriber and auxiliar methods for
     * refresh feed and control
     *
     * Methods of main refresh
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListNotificationsEvent(NotificationService.NotificationListEvent event) {

        // A null or empty body becomes an error marked as empty content, so the error handler
        // shows the empty layout without a network snackbar.
        if(null == event.response.body() || event.response.body().isEmpty()) {
            EventBus.getDefault().post(new NotificationService.NotificationErrorEvent(new Throwable()).setEmptyContent(true));
        } else {
            //get feed from response. if has RSVP setup and verify it
            List<Notification> notificationList = event.response.body();
            // verifyRsvp runs before loadNotificationsOnUiEvent sorts, so it checks the first item
            // in the order received, and it removes that item from the list shown.
            verifyRsvp(notificationList);

            //update data on ui
            loadNotificationsOnUiEvent(event.response.body(), event.fromBd);

            //setup other operations
            if(!event.fromBd) {
                // Only server lists are saved; lists marked fromBd were just read from the
                // database.
                EventBus.getDefault().post(new NotificationService.NotificationListSaveEvent(event.response, getActivity().getApplicationContext()));
            }
        }

        // The follow-up server refresh is loud only for an empty result. After a stored list is
        // shown, this quiet call reaches onRefresh, which restarts at offset 0 and replaces the
        // list with the server page.
        refreshNotificationsOnMainThread(null == event.response.body() || event.response.body().isEmpty());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadNotificationErrorEvent(NotificationService.NotificationErrorEvent event) {

        // The empty layout appears only when nothing is displayed, so an error keeps any list
        // already shown.
        if(adapter.getItemCount() == 0)
            layoutNoContent.setVisibility(View.VISIBLE);

        // Empty-content errors come from onListNotificationsEvent and get no snackbar.
        if (!event.isEmptyContent())
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        mPullToRefreshLayout.setRefreshing(false);
    }

    private void loadNotificationsOnUiEvent(List<Notification> notifications, boolean fromBd) {

        // Sorting runs only on a non-null list; a null list is then replaced by an empty one so
        // the code below can call size().
        if (null != notifications) {
            sortListOfNotifications(notifications);
        }

        if (null == notifications) {
            notifications = new ArrayList<Notification>();
        }

        // Only server pages after the first are appended; database loads and first pages replace
        // the adapter's data.
        if (0 != offset && !fromBd) {
            adapter.addToDataList(notifications);
        } else {

            //if null content from server set layout
            if (notifications.size() == 0 && adapter.getItemCount() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            adapter.setDataList(notifications);
        }


        // With page limit L and counter 0, a full first server page of L items gives offset L; the
        // next appended page gives L + 1·L = 2L. A database load gives 0 + counter·L, which is 0
        // on the first load.
        offset = (!fromBd ? notifications.size() : 0) + counter * Constants.API_LIMIT;
        counter++;

        // The spinner stops 250 ms later on the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshLayout.setRefreshing(false);
            }
        }, 250);
    }

    /**
     * Newest first: the comparator returns -1 when lhs has the larger timestamp and never
     * subtracts values. Collections.sort is stable, so equal timestamps keep their order.
     */
    private void sortListOfNotifications(List<Notification> notificationList) {

        if (!notificationList.isEmpty()) {

            Collections.sort(notificationList, new Comparator<Notification>() {
                @Override
                public int compare(Notification lhs, Notification rhs) {

                    return lhs.getTimestamp() > rhs.getTimestamp() ? -1 :
                            (lhs.getTimestamp() < rhs.getTimestamp()) ? 1 : 0;
                }
            });
        }
    }

    // Check if we have the first json as rsvp.
    private void verifyRsvp(List<Notification> notificationList){
        // The first item's type must be non-null, or equals throws NullPointerException.
        if(notificationList.size() > 0 && notificationList.get(0).type.equals("rsvp") ){
            setupRsvp(notificationList.get(0).rsvp);

            //remove it from list
            notificationList.remove(0);
        }
    }

    // Show the rsvp content on the top of the screen only if the user hasn't responded yet and the event hasn't ended.
    private void setupRsvp(int status) {

        // getDateEnd must hold whole seconds as a decimal string; for example "86400" gives
        // 86,400,000 ms. A non-numeric value makes parseLong throw NumberFormatException.
        Calendar timeNow = new GregorianCalendar();

        Calendar eventEndTime = new GregorianCalendar();
        eventEndTime.setTime(new Timestamp(Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000L));
        // The comparison below uses epoch milliseconds, which the time zone calls do not change.
        eventEndTime.setTimeZone(TimeZone.getDefault());
        timeNow.setTimeZone(TimeZone.getDefault());

        // The end instant itself still counts, because the check uses <=.
        if( status == -1 && timeNow.getTimeInMillis() <= eventEndTime.getTimeInMillis() ){ //no valid response yet
            mainActivity.rsvpLayout.setVisibility(View.VISIBLE);

            // Listeners are set again on every call and replace those from an earlier list load.
            mainActivity.rsvpLayout.findViewById(R.id.actionAcceptRsvp).setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        // Acts only on ACTION_UP; sends 1 and hides the banner at once, before any
                        // reply arrives.
                        EventBus.getDefault().post(new PersonService.SendRsvpEvent(user, mainActivity.currentEvent, 1));
                        mainActivity.rsvpLayout.setVisibility(View.GONE);
                        return true;
                    }
                    return false;
                }
            });

            mainActivity.rsvpLayout.findViewById(R.id.actionDeclineRsvp).setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        // Same as accept, but sends 0.
                        EventBus.getDefault().post(new PersonService.SendRsvpEvent(user, mainActivity.currentEvent, 0));
                        mainActivity.rsvpLayout.setVisibility(View.GONE);
                        return true;
                    }
                    return false;
                }
            });
        }else{
            // Also hides a banner left visible by an earlier load once a response exists or the
            // event has ended.
            mainActivity.rsvpLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRsvpSuccessEvent(PersonService.SendRsvpSuccessEvent event){
        // Confirms a sent RSVP; failures come through PersonErrorEvent below.
        SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.toastThankYouRSVP);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRsvpErrorEvent(PersonService.PersonErrorEvent event){
        // Shows the network error snackbar for every PersonErrorEvent received while registered,
        // not only RSVP failures.
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    private void configureEndlessScrollListener() {
        recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int current_page, int totalItemCount) {

                // More is loaded only when the list holds more than 10 items. The current offset
                // is used without a flush, so the reply is appended.
                if (totalItemCount > 10) {

                    mPullToRefreshLayout.setRefreshing(true);

                    // Reads the authenticated user again here instead of using the user field.
                    Person user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
                    EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(user, mainActivity.currentEvent, "internal", Constants.API_LIMIT, offset));
                }
            }
        });
    }

    /**
     *
     * Events
     *
     * Local event used to load the notifications from the DB
     * on a background thread
     *
     */
    private static class LoadNotificationsFromDBEvent {
    }
}
