package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.*;
import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dalmeria.inevent.EventActivity.Type.NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends EventScreens {

    private static final String WELCOME = "Welcome to Demo Summit 2026! Badges are at the entrance.";

    private JsonArray serverList(int eventID) throws Exception {
        return get("action=notification.find&selection=internal&eventID=" + eventID + "&tokenID=" + user.getTokenID()).getAsJsonArray("data");
    }

    private long saved() {
        try {
            return ContentHelper.getDbHelper(app()).getNotificationDao().countOf();
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static RecyclerView list(EventActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void theTabShowsTheServersNotificationsThenTheSavedOnesWithTheServerStopped() throws Exception {
        EventActivity activity = enter(101, null).get();
        int count = serverList(101).size() - 1; // less the RSVP row
        tab(activity, NOTIFICATIONS);
        settle(() -> list(activity).getAdapter().getItemCount() == count);
        assertTrue(texts(list(activity)).contains(WELCOME));
        assertEquals(View.GONE, activity.rsvpLayout.getVisibility()); // the event has ended
        assertNull(activity.getToolbar().getMenu().findItem(R.id.action_send_message)); // not staff
        settle(() -> count == saved());

        String server = stopServer();
        try {
            events.clear();
            EventActivity again = Robolectric.buildActivity(EventActivity.class).setup().get();
            tab(again, NOTIFICATIONS);
            settle(() -> list(again).getAdapter().getItemCount() == count);
            assertTrue(await(NotificationService.NotificationListEvent.class).fromBd);
        } finally {
            System.setProperty(NetworkHelper.SERVER_PROPERTY, server);
        }
    }

    @Test
    public void aPullShowsEachNotificationOnce() throws Exception {
        EventActivity activity = enter(101, null).get();
        int count = serverList(101).size() - 1; // less the RSVP row
        tab(activity, NOTIFICATIONS);
        settle(() -> list(activity).getAdapter().getItemCount() == count);
        events.clear();
        // the layout calls its listener, the fragment, once its spinner has settled
        ((RecyclerRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        await(NotificationService.NotificationListEvent.class);
        settle(() -> true);
        assertEquals(count, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void theRsvpBarAcceptsAndDeclinesAndTheServerRecordsIt() throws Exception {
        for (int answer : new int[]{1, 0}) {
            ActivityController<EventActivity> controller = enter(103, "ABC123");
            EventActivity activity = controller.get();
            tab(activity, NOTIFICATIONS);
            settle(() -> activity.rsvpLayout.getVisibility() == View.VISIBLE);
            activity.findViewById(answer == 1 ? R.id.actionAcceptRsvp : R.id.actionDeclineRsvp)
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertEquals(View.GONE, activity.rsvpLayout.getVisibility());
            await(PersonService.SendRsvpSuccessEvent.class);
            settle(() -> texts(activity.coordinatorLayout).contains(string(R.string.toastThankYouRSVP)));
            assertEquals(answer, serverList(103).get(0).getAsJsonObject().get("rsvp").getAsInt());
            controller.pause().stop().destroy();
            // the next person as on a fresh install
            GlobalContents.getGlobalContents(app()).destroyCurrentEventForSession();
            UpdateManager.reset(app());
        }
    }

    /** Staff's menu item, then a row of its dialog (0 the event, 1 an activity, 2 a person). */
    private static void sendMessageTo(EventActivity activity, int row) {
        assertTrue(activity.getToolbar().getMenu().performIdentifierAction(R.id.action_send_message, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = (ListView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        assertFalse(dialog.isShowing());
    }

    private static String write(SendMessageActivity send, String text) {
        ((EditText) send.findViewById(R.id.editMessage)).setText(text);
        send.findViewById(R.id.buttonSend).performClick();
        return text;
    }

    @Test
    public void staffSendAMessageToTheEventAndItShowsInTheList() throws Exception {
        signIn("bruno@example.com", "bruno123");
        ActivityController<EventActivity> controller = open(101, EventActivity.class);
        EventActivity activity = controller.get();
        tab(activity, NOTIFICATIONS);
        sendMessageTo(activity, 0);
        SendMessageActivity send = next(activity, SendMessageActivity.class).get();
        write(send, "   ");
        assertEquals(string(R.string.errTextTooShort), ((EditText) send.findViewById(R.id.editMessage)).getError().toString());
        assertFalse(send.isFinishing()); // refused, nothing sent
        String server = stopServer();
        try {
            write(send, "Doors open at 9");
            settle(() -> string(R.string.toastNetworkError).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(send.isFinishing()); // kept, to send again
        } finally {
            System.setProperty(NetworkHelper.SERVER_PROPERTY, server);
        }

        String text = write(send, "Doors open at 9 " + System.nanoTime());
        settle(send::isFinishing);
        assertEquals(string(R.string.toastMessageSent), ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        settle(() -> texts(list(activity)).contains(text));
        assertTrue(serverList(101).toString().contains(text));
    }

    @Test
    public void staffSendAMessageToAnActivityChosenFromTheList() throws Exception {
        signIn("bruno@example.com", "bruno123");
        ActivityController<EventActivity> controller = open(101, EventActivity.class);
        EventActivity activity = controller.get();
        tab(activity, NOTIFICATIONS);
        sendMessageTo(activity, 1);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        LectureSelectorActivity selector = Robolectric.buildActivity(LectureSelectorActivity.class, choose).setup().get();
        ListView lectures = selector.findViewById(R.id.listView);
        settle(() -> lectures.getCount() > 0); // none saved yet: the schedule is asked for
        for (int i = 0; i < lectures.getCount(); i++) {
            if (lectures.getItemAtPosition(i).equals("Opening keynote")) {
                lectures.performItemClick(null, i, i);
            }
        }
        assertTrue(selector.isFinishing());
        shadowOf(activity).receiveResult(choose, shadowOf(selector).getResultCode(), null);

        SendMessageActivity send = next(activity, SendMessageActivity.class).get();
        assertEquals(string(R.string.send_message_to, "Opening keynote"), ((TextView) send.findViewById(R.id.textTarget)).getText().toString());
        String text = write(send, "The keynote moves to room B " + System.nanoTime());
        settle(send::isFinishing);
        controller.pause().resume();
        settle(() -> texts(list(activity)).contains(text));
        JsonElement sent = null;
        for (JsonElement n : serverList(101)) {
            sent = n.toString().contains(text) ? n : sent;
        }
        assertEquals(201, sent.getAsJsonObject().get("activityID").getAsInt());
    }

    @Test
    public void staffSendAMessageToAPersonChosenFromThePeopleAndOnlyThatPersonGetsIt() throws Exception {
        newUser(101, null);
        Person to = user;
        newUser(101, null);
        Person other = user;
        signIn("bruno@example.com", "bruno123");
        EventActivity activity = open(101, EventActivity.class).get();
        tab(activity, NOTIFICATIONS);
        sendMessageTo(activity, 2);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        PersonSelectorActivity selector = Robolectric.buildActivity(PersonSelectorActivity.class, choose).setup().get();
        ListView people = selector.findViewById(R.id.listView);
        settle(() -> people.getCount() > 0);
        for (int i = 0; i < people.getCount(); i++) {
            if (((Person) people.getItemAtPosition(i)).getPersonID() == to.getPersonID()) {
                people.performItemClick(null, i, i);
            }
        }
        shadowOf(activity).receiveResult(choose, shadowOf(selector).getResultCode(), null);
        SendMessageActivity send = next(activity, SendMessageActivity.class).get();
        String text = write(send, "Your badge is at desk 3 " + System.nanoTime());
        settle(send::isFinishing);

        // on the person's phone the tab shows it; no one else gets it
        ContentHelper.getDbHelper(app()).getNotificationDao().deleteBuilder().delete();
        UpdateManager.reset(app());
        GlobalContents.getGlobalContents(app()).destroyCurrentEventForSession();
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user = to, app());
        EventActivity theirs = open(101, EventActivity.class).get();
        tab(theirs, NOTIFICATIONS);
        settle(() -> texts(list(theirs)).contains(text));
        user = other;
        assertFalse(serverList(101).toString().contains(text));
    }
}
