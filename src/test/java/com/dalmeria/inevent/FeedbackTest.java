package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.dalmeria.inevent.adapter.MoreAdapter;
import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.dalmeria.inevent.EventActivity.Type.MORE;
import static com.dalmeria.inevent.EventActivity.Type.NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends EventScreens {

    private static final String ASKS_FEEDBACK = "Tell us what you liked most so far.";

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void toast(int id) {
        assertEquals(string(id), ShadowToast.getTextOfLatestToast());
    }

    /** More's quick action, the activity chosen in its first step: its dialog. */
    private static AlertDialog quickAction(EventActivity activity, MoreAdapter.Type type, int activityID) {
        tab(activity, MORE);
        GridView grid = activity.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((MoreAdapter) grid.getAdapter()).getType(i) == type) {
                grid.performItemClick(null, i, i);
            }
        }
        settle(() -> true);
        ListView lectures = dialog().findViewById(R.id.listView);
        for (int i = 0; i < lectures.getCount(); i++) {
            if (((Lecture) lectures.getItemAtPosition(i)).getActivityID() == activityID) {
                lectures.performItemClick(null, i, i);
            }
        }
        return dialog();
    }

    /** The notification row with the text, once the list is in. */
    private static View notification(EventActivity activity, String text) {
        tab(activity, NOTIFICATIONS);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View[] row = {null};
        settle(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                row[0] = texts(list.getChildAt(i)).contains(text) ? list.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The survey's rows, once its questions are in. */
    private static ViewGroup survey() {
        settle(() -> dialog().isShowing() && dialog().findViewById(R.id.layoutContent) != null);
        return dialog().findViewById(R.id.layoutContent);
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> true);
    }

    private static void answer(ViewGroup rows, int row, String text) {
        ((EditText) rows.getChildAt(row).findViewById(R.id.answerText)).setText(text);
    }

    private static void choose(ViewGroup rows, int row, int... options) {
        for (int option : options) {
            ((ListView) rows.getChildAt(row).findViewById(R.id.answersOptions)).performItemClick(null, option, option);
        }
    }

    /** The user's answers the server keeps for the survey. */
    private String stored(String survey) throws Exception {
        JsonArray values = new JsonArray();
        for (JsonElement question : get("action=feedback.find&tokenID=" + user.getTokenID() + "&" + survey).getAsJsonArray("data")) {
            values.add(question.getAsJsonObject().get("value"));
        }
        return values.toString();
    }

    @Test
    public void anActivitysSurveyFromMoreIsAnsweredWithEachTypeAndStored() throws Exception {
        EventActivity activity = enter(101, null).get();
        lecture(201, true);
        quickAction(activity, MoreAdapter.Type.FEEDBACK, 201);
        DialogFeedbackActivity feedback = next(activity, DialogFeedbackActivity.class).get();
        ViewGroup rows = survey(); // rating (required), text, yes/no, several options (required), one option
        ok();
        assertEquals("Falta preencher o campo: Rate the keynote", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((RatingBar) rows.getChildAt(0).findViewById(R.id.answerInteger)).setRating(4);
        answer(rows, 1, "Clear and short");
        ((RadioGroup) rows.getChildAt(2).findViewById(R.id.answerBool)).check(R.id.radioYes);
        choose(rows, 3, 0, 2);
        choose(rows, 4, 1);
        ok();
        settle(feedback::isFinishing);
        toast(R.string.toastThanksFeedback);
        assertEquals("[\"4\",\"Clear and short\",\"1\",\"[7,9]\",\"11\"]", stored("activityID=201"));
    }

    @Test
    public void theEventsFeedbackOpensFromItsNotificationAndAnEmptyRequiredTextIsRefused() throws Exception {
        EventActivity activity = enter(101, null).get();
        notification(activity, ASKS_FEEDBACK).performClick();
        DialogFeedbackActivity feedback = next(activity, DialogFeedbackActivity.class).get();
        ViewGroup rows = survey();
        ok();
        assertEquals("Falta preencher o campo: What did you like most?", ShadowToast.getTextOfLatestToast());
        answer(rows, 0, "The talks");
        ok();
        settle(feedback::isFinishing);
        assertEquals("[\"The talks\"]", stored("feedbackID=1"));
    }

    /** The survey that the screen's menu item starts, answered with a rating (and the text). */
    private void rate(android.app.Activity screen, String text) {
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(Menu.FIRST, 0));
        DialogFeedbackActivity feedback = next(screen, DialogFeedbackActivity.class).get();
        ViewGroup rows = survey();
        ((RatingBar) rows.getChildAt(text == null ? 0 : 1).findViewById(R.id.answerInteger)).setRating(4);
        if (text != null) {
            answer(rows, 0, text);
        }
        ok();
        settle(feedback::isFinishing);
    }

    @Test
    public void anAttendeeAnswersTheEventSurveyFromItsInformationAndTheMeetingSurveyFromItsScreen() throws Exception {
        signIn("carla@example.com", "carla123"); // invited to meeting 1
        EventActivity activity = open(101, EventActivity.class).get();
        tab(activity, MORE);
        activity.findViewById(R.id.actionEventInformation).performClick();
        rate(next(activity, EventInformationActivity.class).get(), "The people");
        assertTrue(stored("eventID=101").startsWith("[\"The people\",\"4\""));

        lecture(201, false); // the schedule, with the meeting
        rate(Robolectric.buildActivity(MeetingSingleActivity.class, new android.content.Intent(app(), MeetingSingleActivity.class)
                .putExtra("meetingID", 1)).setup().get(), null);
        assertEquals("[\"4\"]", stored("meetingID=1"));
    }

    @Test
    public void thePreQualificationShowsAfterEnrolling() throws Exception {
        newUser(0, null);
        EventEnrollmentActivity wizard = open(101, EventEnrollmentActivity.class).get();
        ((EditText) wizard.findViewById(R.id.editRole)).setText("Engineer");
        ((EditText) wizard.findViewById(R.id.editCompany)).setText("Acme");
        while (!wizard.isFinishing()) {
            Fragment step = wizard.getSupportFragmentManager().findFragmentById(R.id.container);
            ListView tags = wizard.findViewById(R.id.list);
            if (tags != null) {
                settle(() -> tags.getCount() > 0);
                tags.performItemClick(null, 0, 0);
            }
            wizard.findViewById(R.id.buttonNext).performClick();
            settle(() -> wizard.isFinishing() || wizard.getSupportFragmentManager().findFragmentById(R.id.container) != step);
        }
        EventActivity activity = next(wizard, EventActivity.class).get();
        DialogFeedbackActivity feedback = next(activity, DialogFeedbackActivity.class).get();
        ViewGroup rows = survey();
        assertTrue(texts(rows).containsAll(Arrays.asList("What is your job role?", "Company size")));
        answer(rows, 0, "Engineer");
        choose(rows, 1, 1);
        ok();
        settle(feedback::isFinishing);
        assertEquals(DialogFeedbackActivity.RES_PREQUALIFY_FEEDBACK_OK, shadowOf(feedback).getResultCode());
        assertEquals("[\"Engineer\",\"14\"]", stored("eventID=101&selection=prequalify"));
    }

    /** The activity's screen as the schedule opens it. */
    private LectureActivity lectureScreen(int activityID) throws Exception {
        return Robolectric.buildActivity(LectureActivity.class, new android.content.Intent(app(), LectureActivity.class)
                .putExtra("lectureID", lecture(activityID, false).getActivityID())).setup().get();
    }

    private static MenuItem quizItem(LectureActivity screen) {
        Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(Menu.FIRST);
    }

    /** The staff's quiz action on the activity's screen, then the quiz filled in and saved. */
    private QuizAddActivity quiz(LectureActivity from, String question, String... options) {
        shadowOf(from).clickMenuItem(Menu.FIRST);
        QuizAddActivity add = next(from, QuizAddActivity.class).get();
        for (String option : options) {
            add.findViewById(R.id.buttonAddAnswer).performClick();
            ((EditText) dialog().findViewById(R.id.editOption)).setText(option);
            ok();
        }
        ((EditText) add.findViewById(R.id.editQuestion)).setText(question);
        ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        return add;
    }

    /** Bruno, with his staff role in event 101 as EventActivity's refresh on entry stores it. */
    private void staff() {
        signIn("bruno@example.com", "bruno123");
        EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(user, event(101), app()));
        settle(() -> GlobalContents.getGlobalContents(app()).getAuthenticatedUser().isStaff(app()));
    }

    /** The dialog that the action opens. */
    private static AlertDialog nextDialog(Runnable action) {
        AlertDialog before = dialog();
        action.run();
        settle(() -> dialog() != before && dialog().isShowing());
        return dialog();
    }

    /** The activity's questions, from its screen's menu: the list's dialog. */
    private AlertDialog questions() throws Exception {
        LectureActivity screen = lectureScreen(201);
        return nextDialog(() -> shadowOf(screen).clickMenuItem(Menu.FIRST + 1));
    }

    private static int row(AlertDialog list, String text) {
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (list.getListView().getItemAtPosition(i).toString().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void staffCreateAQuizWhichIsFoundAndAnsweredOnce() throws Exception {
        staff();
        LectureActivity screen = lectureScreen(201);
        assertNotNull(quizItem(screen));
        quiz(screen, "Which language do you use?");
        toast(R.string.toastAtLeastOneAnswer);
        EditText question = quiz(screen, "Hm?", "Kotlin").findViewById(R.id.editQuestion);
        assertEquals(string(R.string.errTextTooShort), question.getError().toString());
        QuizAddActivity add = quiz(screen, "Which language do you use?", "Kotlin", "Java");
        settle(add::isFinishing);
        assertEquals(100, shadowOf(add).getResultCode());

        EventActivity activity = enter(101, null).get();
        lecture(201, true);
        quickAction(activity, MoreAdapter.Type.QUIZ, 201);
        DialogQuizActivity answer = next(activity, DialogQuizActivity.class).get();
        settle(() -> dialog().getListView() != null);
        ListView answers = dialog().getListView();
        assertEquals(2, answers.getCount()); // added in parallel: in either order
        shadowOf(dialog()).clickOnItem("Java".equals(answers.getItemAtPosition(0).toString()) ? 0 : 1);
        settle(answer::isFinishing);
        toast(R.string.toastQuizAnswered);
        assertEquals("1", get("action=quiz.get&quizID=" + answer.getIntent().getIntExtra("quizID", 0) + "&tokenID=" + user.getTokenID())
                .getAsJsonArray("data").get(0).getAsJsonObject().get("answered").getAsString());

        DialogQuizActivity again = Robolectric.buildActivity(DialogQuizActivity.class, answer.getIntent()).setup().get();
        settle(again::isFinishing);
        toast(R.string.toastQuizAlreadyAnswered);
    }

    @Test
    public void aQuestionAskedFromMoreIsApprovedUpVotedAndRemoved() throws Exception {
        EventActivity activity = enter(101, null).get();
        lecture(201, true);
        AlertDialog dialog = quickAction(activity, MoreAdapter.Type.QUESTION, 201);
        String text = "Will the slides be shared? " + System.nanoTime();
        ((EditText) dialog.findViewById(R.id.editQuestion)).setText(text);
        ok();
        settle(() -> texts(activity.coordinatorLayout).contains(string(R.string.toastYourQuestionWasSent)));
        assertTrue(get("action=question.find&selection=mine&activityID=201&tokenID=" + user.getTokenID()).toString().contains(text));

        Person asker = user;
        assertEquals(-1, row(questions(), text + " (0)")); // not approved yet
        staff();
        AlertDialog list = questions();
        AlertDialog actions = nextDialog(() -> shadowOf(list).clickOnItem(row(list, text + " (0)")));
        assertNotEquals(-1, row(nextDialog(() -> shadowOf(actions).clickOnItem(0)), text + " (0)"));
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(asker, app());
        AlertDialog approved = questions();
        assertNotEquals(-1, row(nextDialog(() -> shadowOf(approved).clickOnItem(row(approved, text + " (0)"))), text + " (1)"));
        staff();
        AlertDialog all = questions();
        AlertDialog remove = nextDialog(() -> shadowOf(all).clickOnItem(row(all, text + " (1)")));
        assertEquals(-1, row(nextDialog(() -> shadowOf(remove).clickOnItem(1)), text + " (1)"));
    }

    @Test
    public void aQuizFromANonStaffPersonAndASurveyWithTheServerStoppedAreRefused() throws Exception {
        EventActivity activity = enter(101, null).get();
        assertNull(quizItem(lectureScreen(201)));

        View row = notification(activity, ASKS_FEEDBACK);
        String server = stopServer();
        try {
            row.performClick();
            DialogFeedbackActivity feedback = next(activity, DialogFeedbackActivity.class).get();
            settle(feedback::isFinishing);
            toast(R.string.toastNoFeedbackAvailable);
        } finally {
            System.setProperty(NetworkHelper.SERVER_PROPERTY, server);
        }
    }
}
