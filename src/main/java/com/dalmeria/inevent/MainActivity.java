package com.dalmeria.inevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.EventService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher, and the screen every exit returns to: the company's events, first from the
 * database, then from the server. Opening one enters it (EventActivity), or the enrollment wizard
 * when the signed-in user has not joined it yet. Signed out, it offers sign-in.
 */
public class MainActivity extends ToolbarActivity {

    private GlobalContents globalContents;
    private EventsAdapter adapter;
    private View actionSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(this);
        setContentView(R.layout.activity_main);

        adapter = new EventsAdapter();
        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.textEmptyText));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEvent(adapter.getItem(position));
            }
        });

        actionSignIn = findViewById(R.id.actionSignIn);
        actionSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SignInActivity.class));
                GlobalContents.slideTransitionBegin(MainActivity.this);
            }
        });

        try {
            adapter.setEvents(ContentHelper.getDbHelper(this).getEventDao().queryBuilder().orderBy("pos", true).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The event kept for the session (last run, or a sign-in from inside it) is reopened.
        Event current = globalContents.getCurrentEvent();
        if (current != null) {
            openEvent(current);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        EventBusHelper.register(EventBus.getDefault(), this);
        Person user = globalContents.getAuthenticatedUser();
        actionSignIn.setVisibility(user == null ? View.VISIBLE : View.GONE);
        getSupportActionBar().setSubtitle(user == null ? null : user.getName());
        EventBus.getDefault().post(new EventService.LoadEventListEvent(user));
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Stores the events (EventEnrollmentActivity reads its event from the database) and asks for
     * each one's tool settings, which EventActivity reads when it starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventList(EventService.EventListEvent ev) {
        if (ev.response.body() == null) {
            return;
        }
        for (Event event : ev.response.body()) {
            event.saveToBD(this);
            EventBus.getDefault().post(new EventService.LoadEventTool(event, getApplicationContext()));
        }
        adapter.setEvents(ev.response.body());
    }

    /**
     * Guests and approved users enter the event. Others join it through the wizard: those waiting
     * for approval ("0") skip the enrolment itself, the others first give the access code when
     * the event needs one.
     */
    private void openEvent(final Event event) {
        Person user = globalContents.getAuthenticatedUser();
        if (user == null || event.getApproved().equals("1")) {
            globalContents.setCurrentEvent(event);
            globalContents.storeCurrentEventForSession();
            go(new Intent(this, EventActivity.class));
        } else if (event.isAccessCode() && !event.getApproved().equals("0")) {
            final EditText code = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.main_access_code)
                    .setView(code)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            enroll(event, code.getText().toString().trim());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            enroll(event, null);
        }
    }

    private void enroll(Event event, String accessCode) {
        // The wizard makes the event current when it ends; until then Back comes here.
        globalContents.destroyCurrentEventForSession();
        go(new Intent(this, EventEnrollmentActivity.class)
                .putExtra("eventID", event.getEventID())
                .putExtra("accessCode", accessCode)
                .putExtra("skipEnrollment", event.getApproved().equals("0")));
    }

    private void go(Intent intent) {
        startActivity(intent);
        finish();
    }

    private class EventsAdapter extends BaseAdapter {
        private List<Event> events = new ArrayList<>();

        void setEvents(List<Event> events) {
            this.events = events;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Event getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getEventID();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_event, parent, false);
            }
            EventInformationFragment.showEvent(view, getItem(position));
            return view;
        }
    }
}
