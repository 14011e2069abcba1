/*
 * Drives the Notifications tab of EventActivity and checks what it lists against the server's
 * notification list, fetched with the same user's token. The first test loads from the server,
 * then goes offline and starts a new EventActivity to show the rows saved in the local database.
 * The second fills more than a page and pulls to refresh, and the third taps the RSVP bar. The
 * last three walk the staff send flow: from the toolbar item through the target dialog and the
 * selectors into SendMessageActivity, then back to the tab. Steps clear the shared events list
 * before an action, so that a later await or filter sees only what that action posted.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.service.*;
import android.support.v4.widget.SwipeRefreshLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.dalmeria.inevent.EventActivity.Type.NOTIFICATIONS;
import static org.junit.Assert.*;

public class NotificationsTest extends AppTest {

    private static final String WELCOME = "Welcome to Demo Summit 2026! Badges are at the entrance.";

    /**
     * Asks the server for the event's internal notifications as this user sees them. For event 103
     * the first element carries the user's rsvp answer, and for event 101 the array holds one row
     * more than the tab lists.
     */
    private static JsonArray serverList(Person user, int eventID) {
        return get("notification.find&selection=internal&eventID=" + eventID + "&tokenID=" + user.getTokenID());
    }

    private static RecyclerView list(EventActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void theTabShowsTheServersNotificationsThenTheSavedOnesWithTheServerStopped() {
        Person user = newUser("Reader", 101);
        EventActivity activity = enter(null, 101);
        int count = serverList(user, 101).size() - 1; // less the RSVP row
        tab(activity, NOTIFICATIONS);
        waitFor(() -> list(activity).getAdapter().getItemCount() == count);
        assertTrue(texts(list(activity), 0).contains(WELCOME));
        assertEquals(View.GONE, activity.rsvpLayout.getVisibility()); // the event has ended
        assertNull(activity.getToolbar().getMenu().findItem(R.id.action_send_message)); // not staff
        // The tab also writes each fetched row into the local notification table. Waiting for the
        // DAO count to reach the same number ensures the offline pass below has rows to read.
        waitFor(() -> count == db(db -> db.getNotificationDao().countOf()));

        offline(true);
        // Dropping the first run's events means the await below can match only the list event
        // posted by the second activity, which is started with a bare intent.
        events.clear();
        EventActivity again = start(EventActivity.class, new Intent(app(), EventActivity.class));
        tab(again, NOTIFICATIONS);
        waitFor(() -> list(again).getAdapter().getItemCount() == count);
        // A true fromBd on the awaited list event shows the list came from the database, since the
        // server is unreachable.
        assertTrue(await(NotificationService.NotificationListEvent.class).fromBd);
    }

    /** A message from the user to themselves. */
    private static void note(Person user, String text) {
        get("notification.send&eventID=101&personID=" + user.getPersonID() + "&message=" + text.replace(' ', '+') + "&tokenID=" + user.getTokenID());
    }

    @Test
    public void aPullAfterAFullPageShowsTheNewestFromTheStartEachOnce() throws Exception {
        Person user = newUser("Puller", 101);
        for (int i = 0; i < 30; i++) {
            note(user, "Note " + i);
        }
        EventActivity activity = enter(null, 101);
        tab(activity, NOTIFICATIONS);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 25);
        note(user, "The newest");
        events.clear();
        // pulled: the layout calls its listener once its spinner has settled, an animation this host doesn't run
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.pullToRefreshLayout))).onRefresh();
        await(NotificationService.NotificationListEvent.class);
        later(0);
        assertEquals(25, list(activity).getAdapter().getItemCount());
        assertEquals("The newest", ((NotificationAdapter) list(activity).getAdapter()).getItem(0).getMessage());
    }

    @Test
    public void theRsvpBarAcceptsAndDeclinesAndTheServerRecordsIt() {
        // One pass per answer: 1 taps accept and 0 taps decline, and the same number is expected
        // back in the server's rsvp field. Each pass signs up a new guest, so the second answer is
        // not recorded over the first.
        for (int answer : new int[]{1, 0}) {
            Person user = newUser("Guest " + answer, 103);
            EventActivity activity = enter(null, 103);
            tab(activity, NOTIFICATIONS);
            waitFor(() -> activity.rsvpLayout.getVisibility() == View.VISIBLE);
            activity.findViewById(answer == 1 ? R.id.actionAcceptRsvp : R.id.actionDeclineRsvp)
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // The bar hides at once on the tap, before the server call's success event is awaited
            // below.
            assertEquals(View.GONE, activity.rsvpLayout.getVisibility());
            await(PersonService.SendRsvpSuccessEvent.class);
            waitFor(() -> texts(activity.coordinatorLayout, 0).contains(string(R.string.toastThankYouRSVP)));
            assertEquals(answer, serverList(user, 103).get(0).getAsJsonObject().get("rsvp").getAsInt());
            // the next person as on a fresh install
            session().destroyCurrentEventForSession();
            UpdateManager.reset(app());
        }
    }

    /** Bruno's Notifications tab, his menu item, then a row of its dialog (0 the event, 1 an activity, 2 a person). */
    private EventActivity sendMessageTo(int row) {
        EventActivity activity = enter("bruno@example.com", 101);
        tab(activity, NOTIFICATIONS);
        assertTrue(activity.getToolbar().getMenu().performIdentifierAction(R.id.action_send_message, 0));
        AlertDialog dialog = dialog(0);
        // The dialog's custom view holds the ListView two containers down, at child 0 of child 0.
        // A change to that layout breaks this chain of casts.
        ListView rows = (ListView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        // The row's view is built by the list's own adapter, and row serves as both position and
        // id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        assertFalse(dialog.isShowing());
        return activity;
    }

    /**
     * Fills the message field and taps send. It returns the same text so a caller can build it
     * inline and reuse it, and it does not wait for the send to finish.
     */
    private static String write(SendMessageActivity send, String text) {
        ((EditText) send.findViewById(R.id.editMessage)).setText(text);
        send.findViewById(R.id.buttonSend).performClick();
        return text;
    }

    /** The message sent, back on the tab, which shows it. */
    private void sent(SendMessageActivity send, String text) {
        write(send, text);
        waitFor(send::isFinishing);
        EventActivity activity = (EventActivity) back();
        waitFor(() -> texts(list(activity), 0).contains(text));
    }

    @Test
    public void staffSendAMessageToTheEventAndItShowsInTheList() {
        sendMessageTo(0);
        SendMessageActivity send = start(SendMessageActivity.class);
        // Three spaces are refused with the too-short error, so whitespace does not count toward
        // the length, and the screen stays open.
        write(send, "   ");
        assertEquals(string(R.string.errTextTooShort), ((EditText) send.findViewById(R.id.editMessage)).getError().toString());
        assertFalse(send.isFinishing()); // refused, nothing sent
        // Offline, a text that passes the check reaches the network call and fails there.
        offline(true);
        write(send, "Doors open at 9");
        toast(R.string.toastNetworkError);
        assertFalse(send.isFinishing()); // kept, to send again
        offline(false);

        // The nanoTime suffix makes the text unique, so the contains checks on the tab and on the
        // server match only this message.
        String text = "Doors open at 9 " + System.nanoTime();
        sent(send, text);
        assertEquals(string(R.string.toastMessageSent), ShadowToast.getTextOfLatestToast());
        assertTrue(serverList(session().getAuthenticatedUser(), 101).toString().contains(text));
    }

    @Test
    public void staffSendAMessageToAnActivityChosenFromTheList() {
        sendMessageTo(1);
        LectureSelectorActivity selector = start(LectureSelectorActivity.class);
        ListView lectures = selector.findViewById(R.id.listView);
        waitFor(() -> lectures.getCount() > 0); // none saved yet: the schedule is asked for
        for (int i = 0; i < lectures.getCount(); i++) {
            // The click passes a null view; only the position and id carry the choice.
            if (lectures.getItemAtPosition(i).equals("Opening keynote")) {
                lectures.performItemClick(null, i, i);
            }
        }
        assertTrue(selector.isFinishing());
        back();

        SendMessageActivity send = start(SendMessageActivity.class);
        // The send screen names the chosen activity through the send_message_to format string.
        assertEquals(string(R.string.send_message_to, "Opening keynote"), text(send, R.id.textTarget));
        String text = "The keynote moves to room B " + System.nanoTime();
        sent(send, text);
        // Keeps the last server row whose JSON mentions the text. If none does, sent stays null
        // and the assertion below throws a NullPointerException.
        JsonElement sent = null;
        for (JsonElement n : serverList(session().getAuthenticatedUser(), 101)) {
            sent = n.toString().contains(text) ? n : sent;
        }
        assertEquals(201, sent.getAsJsonObject().get("activityID").getAsInt());
    }

    @Test
    public void staffSendAMessageToAPersonChosenFromThePeopleAndOnlyThatPersonGetsIt() {
        // Two fresh users on event 101: the addressee is picked by personID, and the bystander
        // serves only the negative check at the end.
        Person to = newUser("Addressee", 101), other = newUser("Bystander", 101);
        sendMessageTo(2);
        PersonSelectorActivity selector = start(PersonSelectorActivity.class);
        ListView people = selector.findViewById(R.id.listView);
        waitFor(() -> people.getCount() > 0);
        for (int i = 0; i < people.getCount(); i++) {
            if (((Person) people.getItemAtPosition(i)).getPersonID() == to.getPersonID()) {
                people.performItemClick(null, i, i);
            }
        }
        back();
        SendMessageActivity send = start(SendMessageActivity.class);
        String text = write(send, "Your badge is at desk 3 " + System.nanoTime());
        waitFor(send::isFinishing);

        // on the person's phone the tab shows it; no one else gets it
        db(db -> db.getNotificationDao().deleteBuilder().delete());
        // With the saved notifications deleted, resetting the update state and the session event
        // and storing the addressee as the signed-in user means the tab below can show the message
        // only by fetching it with the addressee's token.
        UpdateManager.reset(app());
        session().destroyCurrentEventForSession();
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(to, app());
        EventActivity theirs = enter(null, 101);
        tab(theirs, NOTIFICATIONS);
        waitFor(() -> texts(list(theirs), 0).contains(text));
        assertFalse(serverList(other, 101).toString().contains(text));
    }
}
