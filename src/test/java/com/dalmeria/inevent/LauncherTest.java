/*
 * Drives the launcher, the event screen and the enrollment wizard under Robolectric against the
 * test server. It asserts on started intents, the fragment in the container, toasts, alarms and
 * what the server holds afterwards. Small helpers turn intents and screens into short strings so
 * several facts collapse into one assertEquals. The code-taking open answers the access-code
 * dialog before capturing the started screen. Tests that change shared server data write it back,
 * and the wizard test holds the TestInEvent.server lock across a recreation.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.*;
import android.widget.*;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.net.URLEncoder;
import java.util.ArrayList;

import static com.dalmeria.inevent.EventActivity.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher (MainActivity), the event screen and the enrollment wizard. */
public class LauncherTest extends AppTest {

    private static String name(Intent intent) {
        // For a class in the app's own package the short name starts with a dot, so .EventActivity
        // becomes EventActivity. This throws if the intent has no component.
        return intent.getComponent().getShortClassName().substring(1);
    }

    private static String started(Activity activity) {
        // Takes the next started intent off the shadow's queue, so two calls in a row return
        // successive starts.
        return name(shadowOf(activity).getNextStartedActivity());
    }

    private static String page(EventActivity screen) {
        // The fragment class in R.id.container is how the tests tell which tab or page is showing.
        return screen.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName();
    }

    private static void set(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens the event that asks for an access code, giving code; answers the screen started. */
    private Intent open(MainActivity main, int eventID, String code) {
        // An event that asks for a code shows a dialog instead of starting a screen, so the plain
        // open must answer null.
        assertNull(open(main, eventID));
        AlertDialog ask = dialog(0);
        ((EditText) ((ViewGroup) ask.findViewById(R.id.custom)).getChildAt(0)).setText(code);
        // Confirming the code starts the next screen later. The test polls with peek, which leaves
        // the intent queued, and then takes it with get.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theLauncherListsAndOpensTheEvents() {
        MainActivity guest = main();
        ListView list = guest.findViewById(R.id.list);
        assertEquals("Demo Summit 2026", text(list.getAdapter().getView(0, null, list), R.id.textName));
        guest.findViewById(R.id.actionSignIn).performClick();
        assertEquals("SignInActivity", started(guest));
        assertEquals("EventActivity", name(open(guest, 102)));
        // A guest opening event 101 goes straight to the event screen. Clearing the current event
        // lets the signed-in half start from the list.
        session().destroyCurrentEventForSession();

        signIn("ana@example.com");
        MainActivity main = main();
        assertFalse(main.findViewById(R.id.actionSignIn).isShown());
        Intent wizard = open(main, 102);
        // For a signed-in user, event 102 leads to the wizard. Joining name, eventID and
        // skipEnrollment gives "EventEnrollmentActivity 102 false". The default of true means a
        // missing extra would show as true.
        assertEquals("EventEnrollmentActivity 102 false", name(wizard) + " " + wizard.getIntExtra("eventID", 0)
                + " " + wizard.getBooleanExtra("skipEnrollment", true));
        // The code typed into event 103's dialog is handed to the started screen as the accessCode
        // extra.
        assertEquals("ABC123", open(main, 103, "ABC123").getStringExtra("accessCode"));
        assertEquals("EventActivity", name(open(main, 101)));
        // Opening event 101 also makes it the session's current event.
        assertEquals(101, session().getCurrentEvent().getEventID());
    }

    @Test
    public void enteringShowsTheTabsAndRefreshesTheBadges() {
        EventActivity screen = enter("ana@example.com", 101);
        GridView tabs = screen.findViewById(R.id.bottomTab);
        String titles = "";
        // Joins every column's title with a trailing space, which yields the five-tab string
        // checked below.
        for (int i = 0; i < tabs.getNumColumns(); i++) {
            titles += text(tabs.getAdapter().getView(i, null, tabs), R.id.tabTitle) + " ";
        }
        assertEquals("News Schedule People Notifications Menu ", titles);
        assertEquals("FeedFragment", page(screen));
        // The badge counts arrive with a later BadgeListEvent, so the badge views are read only
        // after it.
        await(EventService.BadgeListEvent.class);
        View notifications = tabs.getAdapter().getView(3, null, tabs);
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.tabBadge).getVisibility());
        // By the title order, column 3 is Notifications and column 1 is Schedule, so "2 1" pairs
        // their badge texts.
        assertEquals("2 1", text(notifications, R.id.tabBadge) + " " + text(tabs.getAdapter().getView(1, null, tabs), R.id.tabBadge));
        // Badges and the event tool for 101 are written to the database in the background, so the
        // test polls until both are stored.
        waitFor(() -> db(db -> db.getBadgeDao().countOf() == 2 && db.getEventToolDao().idExists(101)));
        assertEquals("1", session().getCurrentEvent().getApproved());
    }

    @Test
    public void eachTabOpensItsPageButNotForGuests() {
        EventActivity screen = enter("ana@example.com", 101);
        String pages = "";
        View bar = screen.findViewById(R.id.bottomTab);
        int[] at = new int[2];
        // FEED comes last, so every other tab is visited and then left.
        for (EventActivity.Type type : new EventActivity.Type[]{SCHEDULE, NETWORKING, NOTIFICATIONS, MORE, FEED}) {
            tab(screen, type);
            pages += page(screen) + " ";
            later(100); // a frame: the layout
            bar.getLocationInWindow(at);
            // The bar's top from getLocationInWindow plus its height must not exceed the decor
            // view's height. A page that enlarged the layout would push the tabs below the window.
            assertTrue(type + " hides the tabs", at[1] + bar.getHeight() <= screen.getWindow().getDecorView().getHeight());
        }
        assertEquals("ScheduleFragment NetworkingFragment NotificationsFragment MoreFragment FeedFragment ", pages);

        // Entering without a user makes a guest. For a guest, Notifications and People are refused
        // with an UnauthorizedEvent and the feed stays.
        session().setAuthenticatedUser(null);
        EventActivity guest = enter(null, 101);
        for (EventActivity.Type type : new EventActivity.Type[]{NOTIFICATIONS, NETWORKING}) {
            tab(guest, type);
            await(InEvent.UnauthorizedEvent.class);
            assertEquals("FeedFragment", page(guest));
        }
    }

    @Test
    public void backThenBackTwiceOrHomeToLeave() {
        EventActivity screen = enter("ana@example.com", 101);
        assertNull(screen.getToolbar().getNavigationIcon()); // no Home under the company's QuickPreview
        tab(screen, SCHEDULE);
        // Back from a tab returns to the feed. From the feed, the first Back only shows the toast
        // and the second finishes the screen.
        screen.onBackPressed();
        waitFor(() -> page(screen).equals("FeedFragment"));
        screen.onBackPressed();
        assertEquals(app().getString(R.string.press_back_one_more_time), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        companyTool(new JsonObject()); // without QuickPreview
        EventActivity again = enter(null, 101);
        ArrayList<View> home = new ArrayList<>();
        // The Home button has no id to search by, so it is found through the toolbar's navigation
        // content description.
        again.getToolbar().findViewsWithText(home, again.getToolbar().getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        home.get(0).performClick();
        assertTrue(again.isFinishing());
        // Leaving through Home also clears the current event, which keeps a fresh launcher on the
        // list.
        assertNull(session().getCurrentEvent());
        MainActivity main = start(MainActivity.class);
        assertFalse(main.isFinishing()); // the list: the event is not reopened
    }

    @Test
    public void aRequestedPageStaysWhenTheEventIsRefreshed() {
        companyTool(new JsonObject()); // without the feed, whose page the refresh shows
        signIn("ana@example.com");
        // The showPage extra asks for the schedule. Waiting for EventLoaded plus one loop turn
        // gives a refresh the chance to switch pages before the check.
        EventActivity screen = start(EventActivity.class, open(main(), 101).putExtra("showPage", SCHEDULE));
        await(EventService.EventLoaded.class);
        later(0);
        assertEquals("ScheduleFragment", page(screen));
    }

    @Test
    public void automaticEnrollmentAsksAGuestToSignIn() {
        // A guest entering event 102 is sent to sign in for a result. Request code and target join
        // as "6 SignInActivity".
        ShadowActivity.IntentForResult asked = shadowOf(enter(null, 102)).getNextStartedActivityForResult();
        assertEquals("6 SignInActivity", asked.requestCode + " " + name(asked.intent));
    }

    private static void next(EventEnrollmentActivity wizard) {
        wizard.findViewById(R.id.buttonNext).performClick();
    }

    @Test
    public void theWizardSendsItsAnswers() {
        Person user = newUser("Wizard User", 0);
        EventEnrollmentActivity wizard = start(EventEnrollmentActivity.class, open(main(), 101));
        set(wizard, R.id.editRole, "QA");
        set(wizard, R.id.editCompany, "Initech");
        // The first Next, with role QA, is refused with an error on the role field.
        next(wizard);
        assertNotNull(((EditText) wizard.findViewById(R.id.editRole)).getError());
        set(wizard, R.id.editRole, "Tester");
        next(wizard);
        // The second Next enrolls. The test takes the server's answer, expects status 200, and
        // then waits for the privacy step.
        assertEquals(200, await(EventService.PersonEnrolledEvent.class).response.code());
        waitFor(() -> wizard.findViewById(R.id.switchPrivate) != null);
        ((SwitchCompat) wizard.findViewById(R.id.switchPrivate)).setChecked(false);
        next(wizard);
        waitFor(() -> wizard.findViewById(R.id.list) != null && ((ListView) wizard.findViewById(R.id.list)).getCount() == 2);
        // With no tag chosen, Next shows the error view and stays on the tags step.
        next(wizard);
        assertTrue(wizard.findViewById(R.id.error).isShown());

        // turned on its tags step, the wizard stays there and enrolls no more; Next while the tags
        // are asked for again (the server holds its answers), their wait closed, asks for one
        EventEnrollmentActivity turned;
        synchronized (TestInEvent.server) {
            turned = (EventEnrollmentActivity) recreate();
            assertNotNull(turned.findViewById(R.id.list));
            ShadowDialog.getLatestDialog().cancel();
            next(turned);
            assertTrue(turned.findViewById(R.id.error).isShown());
        }
        // Counts the EnrollPersonEvent instances among the recorded events, which gives the number
        // of enroll requests made.
        assertEquals(1, events.stream().filter(e -> e instanceof EventService.EnrollPersonEvent).count());
        waitFor(() -> ((ListView) turned.findViewById(R.id.list)).getCount() == 2);
        ListView tags = turned.findViewById(R.id.list);
        // Choosing the first tag lets the final Next finish the wizard.
        tags.performItemClick(null, 0, tags.getItemIdAtPosition(0));
        next(turned);
        waitFor(turned::isFinishing);

        // The server's record of the new user confirms the second role, the company and the chosen
        // tag, joined as "Tester Initech Developer".
        JsonObject self = get("person.get&tokenID=" + user.getTokenID()).get(0).getAsJsonObject();
        assertEquals("Tester Initech Developer", self.get("role").getAsString() + " " + self.get("company").getAsString()
                + " " + self.getAsJsonArray("tags").get(0).getAsJsonObject().get("name").getAsString());
        // Ana's token comes from signing her in on the server directly. Her search for the new
        // user's email then finds nobody.
        String ana = get("person.signIn&username=ana@example.com&password=ana123").get(0).getAsJsonObject().get("tokenID").getAsString();
        assertEquals(0, get("event.person.find&eventID=101&tokenID=" + ana + "&query=" + user.getEmail()).size()); // private
    }

    /** The wizard's first step sent (with role and company when given); answers its toast. */
    private String refused(Intent intent, String role) {
        EventEnrollmentActivity wizard = start(EventEnrollmentActivity.class, intent);
        // Role and company get the same text, and a null role leaves both fields as they are.
        if (role != null) {
            set(wizard, R.id.editRole, role);
            set(wizard, R.id.editCompany, role);
        }
        next(wizard);
        // A refusal finishes the wizard and returns to the launcher, and the reason is read from
        // the latest toast.
        waitFor(wizard::isFinishing);
        assertEquals("MainActivity", started(wizard));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theWizardEndsOnAWrongCodeARevokedAccessOrCancel() {
        newUser("Wrong Code", 0);
        // A code that matches no invitation ends the wizard with the invitation-not-found toast.
        assertEquals(app().getString(R.string.invitation_not_found), refused(open(main(), 103, "WRONG"), "Tester"));

        signIn("carla@example.com");
        MainActivity main = main();
        EventEnrollmentActivity wizard = start(EventEnrollmentActivity.class, open(main, 102));
        // Back on the first step finishes the wizard and starts the launcher. Carla's next attempt
        // at 102 is refused as revoked.
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
        assertEquals("MainActivity", started(wizard));
        assertEquals(app().getString(R.string.event_auth_revoked), refused(open(main, 102), null));
    }

    @Test
    public void aWaitingUserSkipsEnrollingAndListsAreSaved() {
        signIn("diego@example.com");
        Intent intent = open(main(), 101);
        // For this user the launcher sets skipEnrollment, so Next goes straight to the privacy
        // step and no EnrollPersonEvent is posted.
        assertTrue(intent.getBooleanExtra("skipEnrollment", false));
        EventEnrollmentActivity wizard = start(EventEnrollmentActivity.class, intent);
        next(wizard);
        waitFor(() -> wizard.findViewById(R.id.switchPrivate) != null);
        assertFalse(events.stream().anyMatch(e -> e instanceof EventService.EnrollPersonEvent));
        // the event's people (Ana, Bruno) and speakers (Eva)
        waitFor(() -> db(db -> db.getPersonDao().idExists(1) && db.getPersonDao().idExists(2) && db.getPersonDao().idExists(5)));
    }

    @Test
    public void copiedTextGetsTheSuffix() {
        ClipboardManager clipboard = (ClipboardManager) main().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "See you there"));
        // After one loop turn the clip reads back with the via and powered-by suffix added.
        later(0);
        assertEquals("See you there - via " + app().getString(R.string.app_name) + " - powered by InEvent",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void staffEditTheEventInformation() throws Exception {
        Person bruno = signIn("bruno@example.com");
        EventActivity screen = start(EventActivity.class, open(main(), 101).putExtra("showPage", EVENT));
        View root = screen.getWindow().getDecorView();
        // The place is shown as address and city, joined here with the name into one string.
        assertEquals("Demo Summit 2026 Rua Augusta 1500, Sao Paulo", text(root, R.id.textName) + " " + text(root, R.id.textPlace));
        assertNotNull(screen.getToolbar().getMenu().findItem(R.id.action_edit_event));
        shadowOf(screen).clickMenuItem(R.id.action_edit_event);
        waitFor(() -> page(screen).equals("EventEditInformationFragment"));
        set(screen, R.id.editName, "ab");
        // A two-letter name is refused with an error on the name field.
        screen.findViewById(R.id.buttonSave).performClick();
        assertNotNull(((EditText) screen.findViewById(R.id.editName)).getError());
        set(screen, R.id.editName, "Demo Summit 2026");
        set(screen, R.id.editCity, "Campinas");
        // The city edit changes shared server data. The finally block writes Sao Paulo back
        // through event.edit whether or not the checks pass, so later tests still see the seeded
        // place.
        try {
            screen.findViewById(R.id.buttonSave).performClick();
            waitFor(() -> text(root, R.id.textPlace).equals("Rua Augusta 1500, Campinas"));
            assertEquals("Campinas", get("event.get&eventID=101").get(0).getAsJsonObject().get("city").getAsString());
        } finally {
            get("event.edit&eventID=101&tokenID=" + bruno.getTokenID() + "&content="
                    + URLEncoder.encode("[{\"key\":\"city\",\"value\":\"Sao Paulo\"}]", "UTF-8"));
        }
    }

    @Test
    public void enteringAnEventSetsARemindOfEachJoinedActivityAhead() {
        // eva joined activity 401 of event 103, which the server starts within the hour
        tab(enter("eva@example.com", 103), SCHEDULE);
        // The first visit only loads and saves Eva's joined activities. The second enter then
        // schedules exactly one alarm, set in the future.
        await(LectureService.LectureMeetingListSavedEvent.class);
        enter(null, 103);

        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
    }
}
