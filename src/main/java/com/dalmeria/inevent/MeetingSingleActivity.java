/*
 * Shows one meeting from the database and lets an invited user accept or decline it. onCreate
 * loads the meeting by the meetingID extra and wires the two action buttons. show redraws the
 * time, the host, each invitee's answer and the user's own state, using invitation to find the
 * user among the people. answer posts the choice through Retrofit, stores the returned meeting
 * with the local eventID, replaces the field and calls show again.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.j256.ormlite.dao.Dao;

import org.greenrobot.eventbus.EventBus;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * A meeting of the schedule (extra meetingID): time, who set it up, the invited people and their
 * answers. An invited user accepts or declines it (result 100 when answered); a user answers its
 * survey.
 */
public class MeetingSingleActivity extends ToolbarActivity {

    /**
     * The user's token goes as a query parameter and meetingID as a form field. The reply is a
     * whole Meeting, so the client replaces its copy rather than patching one field.
     */
    public interface Calls {
        /** Both answer the meeting as event.schedule.find gives it. */
        @FormUrlEncoded
        @POST("?action=meeting.accept")
        Call<Meeting> accept(@Query("tokenID") String tokenID, @Field("meetingID") int meetingID);

        @FormUrlEncoded
        @POST("?action=meeting.decline")
        Call<Meeting> decline(@Query("tokenID") String tokenID, @Field("meetingID") int meetingID);
    }

    private Meeting meeting;
    private Person user;
    /**
     * Kept from onCreate so that answer can save without asking the helper again.
     */
    private Dao<Meeting, Integer> meetingDao;
    private Button buttonAccept, buttonDecline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.meetingTitle);

        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        try {
            meetingDao = ContentHelper.getDbHelper(this).getMeetingDao();
            // The extra is -1 when absent. queryForId returns null for an unknown id, and the
            // screen then closes before any view is used.
            meeting = meetingDao.queryForId(getIntent().getIntExtra("meetingID", -1));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (meeting == null) {
            ToastHelper.make(R.string.scheduleItemMissing, this);
            finish();
            return;
        }
        // Uses LectureActivity's layout, and a meeting shows no description.
        findViewById(R.id.itemDescription).setVisibility(View.GONE);
        buttonAccept = (Button) findViewById(R.id.buttonAction1);
        buttonDecline = (Button) findViewById(R.id.buttonAction2);
        buttonAccept.setText(R.string.meetingAccept);
        buttonDecline.setText(R.string.meetingDecline);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer(true);
            }
        });
        buttonDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer(false);
            }
        });
        show();
    }

    /** The user's entry among the invited, or null (not invited, or the host). */
    private Meeting.Attendee invitation() {
        for (Meeting.Attendee attendee : meeting.getPeople()) {
            // Matches by personID. With no signed-in user nothing matches, so both buttons stay
            // hidden.
            if (user != null && attendee.getPersonID() == user.getPersonID()) {
                return attendee;
            }
        }
        return null;
    }

    private void show() {
        ((TextView) findViewById(R.id.itemTime)).setText(
                new SimpleDateFormat("EEE dd/MM", Locale.getDefault()).format(new Date(meeting.getDate() * 1000L))
                        + "  " + ScheduleAdapter.formatTime(meeting));
        Person host = meeting.getPerson();
        // The header names the host, or an empty name when the meeting has none.
        StringBuilder people = new StringBuilder(getString(R.string.meetingWith, host == null ? "" : host.getName()));
        for (Meeting.Attendee attendee : meeting.getPeople()) {
            Person person = null;
            try {
                // Each invitee is looked up locally. An unknown person shows as # and its id, for
                // example "#42: " followed by the answer.
                person = ContentHelper.getDbHelper(this).getPersonDao().queryForId(attendee.getPersonID());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            people.append('\n').append(person != null ? person.getName() : "#" + attendee.getPersonID())
                    .append(": ").append(getString(statusText(attendee.getStatus())));
        }
        ((TextView) findViewById(R.id.itemPeople)).setText(people);

        Meeting.Attendee mine = invitation();
        ((TextView) findViewById(R.id.itemStatus)).setText(mine == null ? R.string.meetingYours : statusText(mine.getStatus()));
        buttonAccept.setVisibility(mine == null ? View.GONE : View.VISIBLE);
        buttonDecline.setVisibility(mine == null ? View.GONE : View.VISIBLE);
        if (mine != null) {
            // The button for the current answer is disabled. Accepted (1) leaves only decline,
            // declined (-1) leaves only accept, and waiting leaves both.
            buttonAccept.setEnabled(mine.getStatus() != 1);
            buttonDecline.setEnabled(mine.getStatus() != -1);
        }
    }

    /**
     * 1 means accepted, -1 declined, and every other value waiting.
     */
    private static int statusText(int status) {
        return status == 1 ? R.string.meetingAccepted : status == -1 ? R.string.meetingDeclined : R.string.meetingWaiting;
    }

    private void answer(boolean accept) {
        Calls calls = NetworkHelper.getRetrofit().create(Calls.class);
        // user is non-null here, since the buttons are shown only when invitation found the
        // signed-in user.
        Call<Meeting> call = accept ? calls.accept(user.getTokenID(), meeting.getMeetingID())
                : calls.decline(user.getTokenID(), meeting.getMeetingID());
        call.enqueue(new Callback<Meeting>() {
            @Override
            public void onResponse(Call<Meeting> call, Response<Meeting> response) {
                // A null body means an error status or an empty reply. A 401 also raises
                // UnauthorizedEvent, and the meeting is left as it was.
                if (response.body() == null) {
                    if (response.code() == 401) {
                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                    }
                    SnackbarHelper.error(coordinatorLayout, R.string.scheduleSaveError);
                    return;
                }
                Meeting answered = response.body();
                // The event id is copied from the local copy, and prepareToSave runs before the
                // write.
                answered.setEventID(meeting.getEventID());
                answered.prepareToSave();
                try {
                    // createOrUpdate replaces the row with the same id or inserts one. A failure
                    // is only printed, and the screen still shows the answer.
                    meetingDao.createOrUpdate(answered);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The answered meeting becomes the shown one, so show reflects the new statuses.
                meeting = answered;
                // Tells the caller its schedule data changed.
                setResult(Constants.FOR_REFRESH_OK);
                show();
            }

            @Override
            public void onFailure(Call<Meeting> call, Throwable t) {
                // The buttons are not disabled during the call, so nothing needs re-enabling here.
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rating needs a signed-in user and the company's feedback tool.
        if (user != null && GlobalContents.getCompanyTool(this).isFeedback()) {
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.rating);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            // The feedback dialog gets the meeting by its id.
            startActivity(new Intent(this, DialogFeedbackActivity.class).putExtra("meetingID", meeting.getMeetingID()));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
