/*
 * Shows one schedule activity and lets a signed-in user join or leave it. onCreate takes the
 * globally current lecture, or loads it from the database by the lectureID extra, and makes it
 * current again. It fills the views and keeps lecture, user, textStatus and buttonJoin as fields
 * for later steps. operate sends join or leave through Retrofit, stores the returned approval on
 * the lecture and in the database, and showStatus redraws from it. The options menu opens the quiz
 * editor or builds the inner Questions delegate, which fetches, lists and moderates the activity's
 * questions and fetches again after each change.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * An activity of the schedule (extra lectureID): time, speakers, description and the user's
 * enrollment, which a signed-in user changes with join / leave (result 100 when changed).
 */
public class LectureActivity extends ToolbarActivity {

    /**
     * Retrofit endpoints: the token goes as a query parameter and the ids as form fields. Both
     * join overloads post to the same action and differ only in the personID field; operate uses
     * the two-argument one, for the user themself.
     */
    public interface Calls {
        /** Answers {activityID, approved}: "1" joined, "0" waiting (room full). */
        @FormUrlEncoded
        @POST("?action=activity.join")
        Call<Lecture> join(@Query("tokenID") String tokenID, @Field("activityID") int activityID);

        /** Staff enroll the person (QRCodeSelectorActivity's scan); the same answer. */
        @FormUrlEncoded
        @POST("?action=activity.join")
        Call<Lecture> join(@Query("tokenID") String tokenID, @Field("activityID") int activityID,
                           @Field("personID") String personID);

        /** Answers {activityID, approved: "-1"}. */
        @FormUrlEncoded
        @POST("?action=activity.leave")
        Call<Lecture> leave(@Query("tokenID") String tokenID, @Field("activityID") int activityID);
    }

    /**
     * The shown activity. Its approved value drives showStatus and isEnrolled and is overwritten
     * by each server answer.
     */
    private Lecture lecture;
    /**
     * Null when signed out. The join button and both menu items are offered only when it is
     * non-null, which operate and Questions rely on when they call getTokenID.
     */
    private Person user;
    private TextView textStatus;
    private Button buttonJoin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        // The extra is -1 when missing. The global current lecture is reused only when its id
        // matches this one; otherwise the id is looked up in the database.
        int lectureID = getIntent().getIntExtra("lectureID", -1);
        lecture = globalContents.getCurrentLecture();
        try {
            if (lecture == null || lecture.getActivityID() != lectureID) {
                lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(lectureID);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // queryForId yields null for an unknown id. The screen then closes with a toast before any
        // view is touched, so the rest of onCreate may assume a lecture.
        if (lecture == null) {
            ToastHelper.make(R.string.scheduleItemMissing, this);
            finish();
            return;
        }
        // Making it current means a later opening with the same lectureID reuses it without a
        // query, through the check above.
        globalContents.setCurrentLecture(lecture);
        // Loads the speakers from the database ahead of the speakerNames call below.
        lecture.populateSpeakers(ContentHelper.getDbHelper(this));

        // After the title comes the date line. getDate is in seconds, so it is multiplied by 1000L
        // for Date's milliseconds; for example, 1700000000 becomes 1700000000000. Using long
        // arithmetic means large values do not overflow int.
        getSupportActionBar().setTitle(lecture.getName());
        ((TextView) findViewById(R.id.itemTime)).setText(
                new SimpleDateFormat("EEE dd/MM", Locale.getDefault()).format(new Date(lecture.getDate() * 1000L))
                        + "  " + ScheduleAdapter.formatTime(lecture));
        String speakers = ScheduleAdapter.speakerNames(lecture);
        TextView textPeople = (TextView) findViewById(R.id.itemPeople);
        textPeople.setText(getString(R.string.lectureSpeakers, speakers));
        // The speakers line is hidden when speakerNames gives an empty string, so no bare label is
        // shown.
        textPeople.setVisibility(speakers.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.itemDescription)).setText(lecture.getDescription());
        textStatus = (TextView) findViewById(R.id.itemStatus);
        buttonJoin = (Button) findViewById(R.id.buttonAction1);
        // The schedule item layout, shared with MeetingSingleActivity, has two action buttons;
        // this screen needs only the first.
        findViewById(R.id.buttonAction2).setVisibility(View.GONE);

        // Joining follows the schedule's fab: a user, and edits not blocked
        boolean canEdit = user != null && !GlobalContents.getCompanyTool(this).isBlockEdits();
        buttonJoin.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        buttonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                operate();
            }
        });
        // Sets the status text and button label from the approval loaded with the lecture.
        showStatus();
    }

    /**
     * Approved ("1") and waiting ("0") both count as enrolled, so the button offers leave in
     * either case. "-1" from leave, or any other value, means not enrolled.
     */
    private boolean isEnrolled() {
        return "1".equals(lecture.getApproved()) || "0".equals(lecture.getApproved());
    }

    /**
     * Picks one of three texts. Because equals is called on the literal, a null approval also
     * reads as not joined.
     */
    private void showStatus() {
        textStatus.setText("1".equals(lecture.getApproved()) ? R.string.scheduleJoined
                : "0".equals(lecture.getApproved()) ? R.string.scheduleWaiting : R.string.lectureNotJoined);
        buttonJoin.setText(isEnrolled() ? R.string.lectureLeave : R.string.lectureJoin);
    }

    private void operate() {
        Calls calls = NetworkHelper.getRetrofit().create(Calls.class);
        // Join or leave is chosen from the state shown at tap time; for example, approved "0"
        // sends leave.
        Call<Lecture> call = isEnrolled()
                ? calls.leave(user.getTokenID(), lecture.getActivityID())
                : calls.join(user.getTokenID(), lecture.getActivityID());
        // The button stays disabled until one of the callbacks runs, so a second tap cannot send a
        // second request in the meantime.
        buttonJoin.setEnabled(false);
        call.enqueue(new Callback<Lecture>() {
            @Override
            public void onResponse(Call<Lecture> call, Response<Lecture> response) {
                buttonJoin.setEnabled(true);
                // Retrofit gives a null body for a non-2xx answer or an empty reply. A 401 is also
                // broadcast as UnauthorizedEvent, and every such case shows the save error and
                // leaves the lecture unchanged.
                if (response.body() == null) {
                    if (response.code() == 401) {
                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                    }
                    SnackbarHelper.error(coordinatorLayout, R.string.scheduleSaveError);
                    return;
                }
                // Only approved is taken from the reply, so the rest of the local lecture stays as
                // loaded.
                lecture.setApproved(response.body().getApproved());
                try {
                    // Saving keeps the database copy, which onCreate loads from, in step. A
                    // failure is only printed, and the shown state still changes.
                    ContentHelper.getDbHelper(LectureActivity.this).getLectureDao().update(lecture);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Tells the caller that started this screen for a result that its data changed.
                setResult(Constants.FOR_REFRESH_OK);
                showStatus();
            }

            @Override
            public void onFailure(Call<Lecture> call, Throwable t) {
                buttonJoin.setEnabled(true);
                // Transport failures such as no connection or a timeout leave the state unchanged
                // and only re-enable the button.
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
            }
        });
    }

    /**
     * Where the company has these tools, staff create the activity's quizzes (QuizAddActivity
     * takes the current lecture) and a user sees its audience questions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CompanyTool tool = GlobalContents.getCompanyTool(this);
        // Quiz creation needs staff, while questions need only a signed-in user; both also need
        // the company tool. The item ids Menu.FIRST and Menu.FIRST + 1 are matched in
        // onOptionsItemSelected.
        if (user != null && user.isStaff(this) && tool.isQuiz()) {
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.quickQuiz);
        }
        if (user != null && tool.isQuestion()) {
            menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.lectureQuestions);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The activity's questions, most voted first: staff see them all and approve or remove one,
     * others see the approved ones and up-vote one. Each change lists them again.
     */
    class Questions extends Delegate {
        /**
         * The field initializer runs before the constructor body, so the find call below already
         * sees it. Each listing builds a new Questions, so staff status is read again every time.
         */
        private final boolean staff = user.isStaff(LectureActivity.this);

        Questions() {
            if (staff) {
                // Staff send no filter and so get every question, while others pass "approved".
                // The activity id goes as a string, and DefAPI reports back to this delegate's
                // requestResults.
                Question.find(user.getTokenID(), String.valueOf(lecture.getActivityID()), new DefAPI(this));
            } else {
                Question.find(user.getTokenID(), String.valueOf(lecture.getActivityID()), "approved", new DefAPI(this));
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
            // The connection flag is checked first so response is not read when there is none. Any
            // status other than 200 counts as a network error.
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            // This delegate receives both the find answer and the answers of upVote, approve and
            // remove. Anything not from question.find is a change, after which a new Questions
            // lists the questions again.
            if (url.contains("question.find")) {
                show(result.optJSONArray("data"));
            } else {
                new Questions();
            }
        }

        private void show(JSONArray data) {
            final List<Question> questions = new ArrayList<>();
            // rows and questions share indices, so the dialog's which maps straight back to a
            // Question. Each row reads as text then votes in brackets, for example "Why? (3)".
            String[] rows = new String[data.length()];
            for (int i = 0; i < rows.length; i++) {
                questions.add(new Question(data.optJSONObject(i)));
                rows[i] = questions.get(i).getText() + " (" + questions.get(i).getVotes() + ")";
            }
            new AlertDialog.Builder(LectureActivity.this).setTitle(R.string.lectureQuestions)
                    .setItems(rows, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            moderate(questions.get(which));
                        }
                    }).show();
        }

        /**
         * A non-staff tap up-votes the question at once. Staff pick approve (index 0) or remove
         * (index 1).
         */
        private void moderate(final Question question) {
            if (!staff) {
                question.upVote(user.getTokenID(), new DefAPI(this));
                return;
            }
            String[] actions = {getString(R.string.questionApprove), getString(R.string.questionRemove)};
            new AlertDialog.Builder(LectureActivity.this).setTitle(question.getText())
                    .setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // Questions.this is needed because this inside the listener is the
                                // anonymous OnClickListener, not the delegate.
                                question.approve(user.getTokenID(), new DefAPI(Questions.this));
                            } else {
                                question.remove(user.getTokenID(), new DefAPI(Questions.this));
                            }
                        }
                    }).show();
        }

        @Override
        public Context getContext() {
            return LectureActivity.this;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            startActivityForResult(new Intent(this, QuizAddActivity.class), Constants.FOR_REFRESH);
            return true;
        }
        if (item.getItemId() == Menu.FIRST + 1) {
            // Building Questions sends the fetch; the dialog appears when the answer arrives.
            new Questions();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Home acts like Back, so it returns whatever result operate has set.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
