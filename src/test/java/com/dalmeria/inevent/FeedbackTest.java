/*
 * Robolectric tests that drive the event app's feedback features the way a user would: activity,
 * event, meeting and pre-qualification surveys, staff quizzes, and the questions asked on an
 * activity. Each survey test signs a user in, opens the survey from a screen, fills its rows by
 * index, presses OK, waits for DialogFeedbackActivity to finish and compares the values that
 * feedback.find returns. The dialog helpers all read Robolectric's single latest AlertDialog, so a
 * newly shown dialog replaces the one they see. The activity's schedule has to be loaded through
 * lecture() before a screen or quick action needs it, and staff() has to run before a staff-only
 * action is used.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.dalmeria.inevent.adapter.MoreAdapter;
import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.service.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.dalmeria.inevent.EventActivity.Type.MORE;
import static com.dalmeria.inevent.EventActivity.Type.NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Surveys, quizzes and an activity's questions. */
public class FeedbackTest extends AppTest {

    /**
     * The notification text that the tests opening a survey from a notification look for; it is
     * matched with contains, not equality.
     */
    private static final String ASKS_FEEDBACK = "Tell us what you liked most so far.";

    /**
     * Robolectric keeps only the most recently shown AlertDialog, so ok(), nextDialog() and the
     * quiz test all act on whichever dialog appeared last.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Event 101's activities as the app keeps them; startsNow: this one begins now. */
    private Lecture lecture(int activityID, boolean startsNow) {
        // Waiting for the saved event means the activities are in the local database before the
        // query below reads them.
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(session().getAuthenticatedUser(), event(101), false));
        await(LectureService.LectureMeetingListSavedEvent.class);
        return db(db -> {
            if (startsNow) {
                // Epoch seconds (millis / 1000) make the activity begin now; the tests that later
                // open a survey or quiz from the More tab pass true.
                db.getLectureDao().updateRaw("UPDATE lecture SET dateBegin = ? WHERE activityID = ?",
                        String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(activityID));
            }
            return db.getLectureDao().queryForId(activityID);
        });
    }

    /** The notification row with the text, once the list is in. */
    private static View notification(EventActivity activity, String text) {
        tab(activity, NOTIFICATIONS);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A one-element array, because the lambda cannot assign a local variable.
        View[] row = {null};
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Every visible child is checked on each poll; a non-matching child keeps the
                // earlier match and a later match replaces it.
                row[0] = texts(list.getChildAt(i), 0).contains(text) ? list.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The survey's rows, once its questions are in. */
    private static ViewGroup survey() {
        // Each child of the returned container is one question row, and answer(), choose() and the
        // RatingBar casts address rows by that index.
        return dialog(R.id.layoutContent).findViewById(R.id.layoutContent);
    }

    private static void ok() {
        // The positive button submits the survey or, in quiz(), confirms the option dialog.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(0);
    }

    /**
     * The row must hold an answerText field, or the cast and setText fail.
     */
    private static void answer(ViewGroup rows, int row, String text) {
        ((EditText) rows.getChildAt(row).findViewById(R.id.answerText)).setText(text);
    }

    /**
     * Each option is clicked in turn with position and id equal, so choose(rows, 3, 0, 2) selects
     * the first and third options of a multi-choice row.
     */
    private static void choose(ViewGroup rows, int row, int... options) {
        for (int option : options) {
            ((ListView) rows.getChildAt(row).findViewById(R.id.answersOptions)).performItemClick(null, option, option);
        }
    }

    /** The user's answers the server keeps for the survey. */
    private String stored(String survey) {
        // The values come out in the order the server lists the questions and are compared as one
        // JSON string.
        JsonArray values = new JsonArray();
        // The survey argument is a query fragment such as activityID=201 or
        // eventID=101&selection=prequalify.
        for (JsonElement question : get("feedback.find&tokenID=" + session().getAuthenticatedUser().getTokenID() + "&" + survey)) {
            values.add(question.getAsJsonObject().get("value"));
        }
        return values.toString();
    }

    @Test
    public void anActivitysSurveyFromMoreIsAnsweredWithEachTypeAndStored() {
        newUser("Activity Rater", 101);
        EventActivity activity = enter(null, 101);
        lecture(201, true);
        quick(activity, MoreAdapter.Type.FEEDBACK);
        DialogFeedbackActivity feedback = start(DialogFeedbackActivity.class);
        ViewGroup rows = survey(); // rating (required), text, yes/no, several options (required), one option
        // The required rating is still empty, so the toast names that question and the dialog
        // activity stays open.
        ok();
        assertEquals("Falta preencher o campo: Rate the keynote", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((RatingBar) rows.getChildAt(0).findViewById(R.id.answerInteger)).setRating(4);
        answer(rows, 1, "Clear and short");
        ((RadioGroup) rows.getChildAt(2).findViewById(R.id.answerBool)).check(R.id.radioYes);
        choose(rows, 3, 0, 2);
        choose(rows, 4, 1);
        ok();
        waitFor(feedback::isFinishing);
        toast(R.string.toastThanksFeedback);
        // The stored values are option ids, not positions: positions 0 and 2 of row 3 become
        // [7,9], position 1 of row 4 becomes 11, the rating 4 becomes "4" and Yes becomes "1".
        assertEquals("[\"4\",\"Clear and short\",\"1\",\"[7,9]\",\"11\"]", stored("activityID=201"));
    }

    @Test
    public void theEventsFeedbackOpensFromItsNotificationAndAnEmptyRequiredTextIsRefused() {
        newUser("Event Rater", 101);
        // Clicking the notification opens the event's survey, whose single required row is a text
        // field.
        notification(enter(null, 101), ASKS_FEEDBACK).performClick();
        DialogFeedbackActivity feedback = start(DialogFeedbackActivity.class);
        ViewGroup rows = survey();
        ok();
        assertEquals("Falta preencher o campo: What did you like most?", ShadowToast.getTextOfLatestToast());
        answer(rows, 0, "The talks");
        ok();
        waitFor(feedback::isFinishing);
        assertEquals("[\"The talks\"]", stored("feedbackID=1"));
    }

    /** The survey that the screen's menu item starts, answered with a rating (and the text). */
    private void rate(Activity screen, String text) {
        // Menu.FIRST is the screen's feedback item; performIdentifierAction returns true only if
        // the menu handled it.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(Menu.FIRST, 0));
        DialogFeedbackActivity feedback = start(DialogFeedbackActivity.class);
        ViewGroup rows = survey();
        ((RatingBar) rows.getChildAt(text == null ? 0 : 1).findViewById(R.id.answerInteger)).setRating(4);
        if (text != null) {
            answer(rows, 0, text);
        }
        ok();
        waitFor(feedback::isFinishing);
    }

    @Test
    public void anAttendeeAnswersTheEventSurveyFromItsInformationAndTheMeetingSurveyFromItsScreen() {
        EventActivity activity = enter("carla@example.com", 101); // invited to meeting 1
        tab(activity, MORE);
        activity.findViewById(R.id.actionEventInformation).performClick();
        rate(start(EventInformationActivity.class), "The people");
        // startsWith, because further values may follow the two that were answered.
        assertTrue(stored("eventID=101").startsWith("[\"The people\",\"4\""));

        lecture(201, false); // the schedule, with the meeting
        rate(start(MeetingSingleActivity.class, new Intent(app(), MeetingSingleActivity.class).putExtra("meetingID", 1)), null);
        assertEquals("[\"4\"]", stored("meetingID=1"));
    }

    @Test
    public void thePreQualificationShowsAfterEnrolling() {
        newUser("Pre Qualified", 0);
        EventEnrollmentActivity wizard = start(EventEnrollmentActivity.class, open(main(), 101));
        ((EditText) wizard.findViewById(R.id.editRole)).setText("Engineer");
        ((EditText) wizard.findViewById(R.id.editCompany)).setText("Acme");
        // Next is clicked step by step until the wizard finishes; on a step that shows a tag list,
        // the first tag is picked once the list has loaded.
        while (!wizard.isFinishing()) {
            Fragment step = wizard.getSupportFragmentManager().findFragmentById(R.id.container);
            ListView tags = wizard.findViewById(R.id.list);
            if (tags != null) {
                waitFor(() -> tags.getCount() > 0);
                tags.performItemClick(null, 0, 0);
            }
            wizard.findViewById(R.id.buttonNext).performClick();
            // The loop waits for a different fragment or for the wizard to finish; without this
            // wait the next pass could click the same step again.
            waitFor(() -> wizard.isFinishing() || wizard.getSupportFragmentManager().findFragmentById(R.id.container) != step);
        }
        // Entering the event after enrolling is what brings up the pre-qualification survey.
        start(EventActivity.class);
        DialogFeedbackActivity feedback = start(DialogFeedbackActivity.class);
        ViewGroup rows = survey();
        assertTrue(texts(rows, 0).containsAll(Arrays.asList("What is your job role?", "Company size")));
        answer(rows, 0, "Engineer");
        choose(rows, 1, 1);
        ok();
        waitFor(feedback::isFinishing);
        assertEquals(DialogFeedbackActivity.RES_PREQUALIFY_FEEDBACK_OK, shadowOf(feedback).getResultCode());
        // "14" is the id of the option at position 1 in the company size row.
        assertEquals("[\"Engineer\",\"14\"]", stored("eventID=101&selection=prequalify"));
    }

    /** The activity's screen as the schedule opens it. */
    private LectureActivity lectureScreen(int activityID) {
        return start(LectureActivity.class, new Intent(app(), LectureActivity.class).putExtra("lectureID", lecture(activityID, false).getActivityID()));
    }

    private static MenuItem quizItem(LectureActivity screen) {
        // A fresh RoboMenu holds exactly what onCreateOptionsMenu adds; findItem returns null when
        // no quiz item was added, which is the non-staff check.
        Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(Menu.FIRST);
    }

    /** The staff's quiz action on the activity's screen, then the quiz filled in and saved. */
    private QuizAddActivity quiz(LectureActivity from, String question, String... options) {
        // Each option is typed into its own dialog and confirmed before the question is set and
        // saved.
        shadowOf(from).clickMenuItem(Menu.FIRST);
        QuizAddActivity add = start(QuizAddActivity.class);
        for (String option : options) {
            add.findViewById(R.id.buttonAddAnswer).performClick();
            ((EditText) dialog(R.id.editOption).findViewById(R.id.editOption)).setText(option);
            ok();
        }
        ((EditText) add.findViewById(R.id.editQuestion)).setText(question);
        ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        return add;
    }

    /** Bruno, with his staff role in event 101 as EventActivity's refresh on entry stores it. */
    private void staff() {
        Person bruno = signIn("bruno@example.com");
        // The refresh event stores Bruno's staff role, and the wait lasts until isStaff reports
        // it.
        EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(bruno, event(101), app()));
        waitFor(() -> session().getAuthenticatedUser().isStaff(app()));
    }

    /** The dialog that the action opens. */
    private static AlertDialog nextDialog(Runnable action) {
        // latest() returns the previous dialog until a new one shows, so the snapshot lets the
        // wait tell the two apart.
        AlertDialog before = latest();
        action.run();
        waitFor(() -> latest() != before && latest().isShowing());
        return latest();
    }

    /** The activity's questions, from its screen's menu: the list's dialog. */
    private AlertDialog questions() {
        LectureActivity screen = lectureScreen(201);
        // Menu.FIRST + 1 is the questions item, next to the quiz item at Menu.FIRST.
        return nextDialog(() -> shadowOf(screen).clickMenuItem(Menu.FIRST + 1));
    }

    /**
     * Items read as the text followed by the vote count, e.g. "... (0)"; the first exact match
     * wins and -1 means the question is absent.
     */
    private static int row(AlertDialog list, String text) {
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (list.getListView().getItemAtPosition(i).toString().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void staffCreateAQuizWhichIsFoundAndAnsweredOnce() {
        staff();
        LectureActivity screen = lectureScreen(201);
        assertNotNull(quizItem(screen));
        // With no options, saving is refused with the at-least-one-answer toast.
        quiz(screen, "Which language do you use?");
        toast(R.string.toastAtLeastOneAnswer);
        // "Hm?" is short enough to set an error on the question field.
        EditText question = quiz(screen, "Hm?", "Kotlin").findViewById(R.id.editQuestion);
        assertEquals(string(R.string.errTextTooShort), question.getError().toString());
        offline(true);
        // Offline, saving fails with a network error and the wait dialog is closed.
        quiz(screen, "Which language do you use?", "Kotlin", "Java");
        toast(R.string.toastNetworkError);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait ends with it
        offline(false);
        QuizAddActivity add = quiz(screen, "Which language do you use?", "Kotlin", "Java");
        waitFor(add::isFinishing);
        // A successful save finishes the screen with result code 100.
        assertEquals(100, shadowOf(add).getResultCode());

        Person user = newUser("Quiz Taker", 101);
        EventActivity activity = enter(null, 101);
        lecture(201, true);
        quick(activity, MoreAdapter.Type.QUIZ);
        DialogQuizActivity answer = start(DialogQuizActivity.class);
        waitFor(() -> latest().getListView() != null);
        ListView answers = latest().getListView();
        assertEquals(2, answers.getCount()); // added in parallel: in either order
        // Java is clicked at whichever of the two positions it landed on.
        shadowOf(latest()).clickOnItem("Java".equals(answers.getItemAtPosition(0).toString()) ? 0 : 1);
        waitFor(answer::isFinishing);
        toast(R.string.toastQuizAnswered);
        assertEquals("1", get("quiz.get&quizID=" + answer.getIntent().getIntExtra("quizID", 0) + "&tokenID=" + user.getTokenID())
                .get(0).getAsJsonObject().get("answered").getAsString());

        // Reopening with the same intent makes the dialog finish with the already-answered toast.
        DialogQuizActivity again = start(DialogQuizActivity.class, answer.getIntent());
        waitFor(again::isFinishing);
        toast(R.string.toastQuizAlreadyAnswered);
    }

    @Test
    public void anActivitysQuestionIsApprovedUpVotedAndRemovedFromItsScreen() {
        Person asker = newUser("Question Asker", 101);
        // The nanoTime suffix makes the question unique, so rows left by earlier runs never match.
        String text = "Will the slides be shared? " + System.nanoTime();
        get("question.create&activityID=201&text=" + text.replace(' ', '+') + "&tokenID=" + asker.getTokenID());

        assertEquals(-1, row(questions(), text + " (0)")); // not approved yet
        staff();
        AlertDialog list = questions();
        // Staff click the unapproved question to open its actions; action 0 approves it, and the
        // count stays (0).
        AlertDialog actions = nextDialog(() -> shadowOf(list).clickOnItem(row(list, text + " (0)")));
        assertNotEquals(-1, row(nextDialog(() -> shadowOf(actions).clickOnItem(0)), text + " (0)"));
        // Switching back to the asker makes the click below an up-vote, which raises the count to
        // (1).
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(asker, app());
        AlertDialog approved = questions();
        assertNotEquals(-1, row(nextDialog(() -> shadowOf(approved).clickOnItem(row(approved, text + " (0)"))), text + " (1)"));
        staff();
        AlertDialog all = questions();
        AlertDialog remove = nextDialog(() -> shadowOf(all).clickOnItem(row(all, text + " (1)")));
        // Action 1 removes the question, so it is gone from the reopened list.
        assertEquals(-1, row(nextDialog(() -> shadowOf(remove).clickOnItem(1)), text + " (1)"));
    }

    @Test
    public void aQuizFromANonStaffPersonAndASurveyWithTheServerStoppedAreRefused() {
        newUser("Not Staff", 101);
        EventActivity activity = enter(null, 101);
        assertNull(quizItem(lectureScreen(201)));
        back();

        View row = notification(activity, ASKS_FEEDBACK);
        offline(true);
        // Going offline before the click makes the survey load fail, so the dialog finishes with
        // the no-feedback toast.
        row.performClick();
        DialogFeedbackActivity feedback = start(DialogFeedbackActivity.class);
        waitFor(feedback::isFinishing);
        toast(R.string.toastNoFeedbackAvailable);
    }
}
