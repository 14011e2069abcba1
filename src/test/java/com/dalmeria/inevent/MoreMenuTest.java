package com.dalmeria.inevent;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.service.LinkService;
import com.google.gson.Gson;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.ApiServer;

import static com.dalmeria.inevent.EventActivity.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The More tab: its entries, their screens, quick actions on an activity within the hour, the company's links. */
public class MoreMenuTest extends UserSteps {

    // sign in, sign out, profile, event information, my code, quick actions, about us, change event,
    // scanner, check-in, statistics, ranking, materials, speakers, sponsors, photos
    private static final int[] ENTRIES = {R.id.actionSignIn, R.id.actionSignOut, R.id.actionEditProfile,
            R.id.actionEventInformation, R.id.actionMyCode, R.id.layoutQuickActions, R.id.actionAboutUs,
            R.id.actionSearchEvents, R.id.actionScanner, R.id.actionCheckIn, R.id.actionStats, R.id.actionPeopleRanking,
            R.id.actionDirectory, R.id.actionSeeSpeakers, R.id.actionSeeSponsors, R.id.actionSeePhotos};

    /** The More tab of the event, as username (null: as before). */
    private EventActivity more(String username, int eventID) {
        EventActivity screen = enter(username, eventID);
        tab(screen, MORE);
        return screen;
    }

    private static String shown(EventActivity screen) {
        String shown = "";
        for (int id : ENTRIES) {
            shown += screen.findViewById(id).isShown() ? 1 : 0;
        }
        return shown;
    }

    /** Taps the entry; answers the screen it opened. */
    private static <T extends Activity> T opens(EventActivity screen, int entry, Class<T> type) {
        screen.findViewById(entry).performClick();
        return start(type, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theEntriesFollowToolAndRole() {
        EventActivity screen = more("ana@example.com", 101);
        assertEquals("0111101100011111", shown(screen));
        assertEquals("Menu Ranking", screen.getSupportActionBar().getTitle() + " " + text(screen.findViewById(R.id.container), R.id.titleRanking));
        assertEquals("0111101111111111", shown(more("bruno@example.com", 101)));
        session().setAuthenticatedUser(null);
        assertEquals("1000001100011111", shown(more(null, 101)));
        session().setCompanyTool(new Gson().fromJson("{companyID:331}", CompanyTool.class));
        assertEquals("0110000000000000", shown(more("bruno@example.com", 101)));
    }

    private static String items(Activity screen) {
        GridView grid = screen.findViewById(R.id.grid);
        waitFor(() -> grid.getCount() > 0);
        String items = "";
        for (int i = 0; i < grid.getCount(); i++) {
            items += (i == 0 ? "" : ", ") + grid.getItemAtPosition(i);
        }
        return items;
    }

    @Test
    public void eachEntryOpensItsScreen() {
        EventActivity screen = more("ana@example.com", 101);
        View info = opens(screen, R.id.actionEventInformation, EventInformationActivity.class).getWindow().getDecorView();
        assertEquals("Demo Summit 2026", text(info, R.id.textName));
        View about = opens(screen, R.id.actionAboutUs, AboutUsActivity.class).getWindow().getDecorView();
        assertTrue(text(about, R.id.aboutTerms).contains("https://example.com/inevent-demo/terms"));
        assertEquals("Version 1.0", text(about, R.id.aboutVersion));
        assertEquals("Event guide, Keynote slides, Serverless checklist", items(opens(screen, R.id.actionDirectory, MaterialsActivity.class)));
        assertEquals(3, items(opens(screen, R.id.actionSeePhotos, PhotoActivity.class)).split(", ").length);
        screen.findViewById(R.id.actionSearchEvents).performClick();
        assertEquals("MainActivity", started(screen));
        assertTrue(screen.isFinishing());
        assertNull(session().getCurrentEvent());
    }

    /** Eva's More tab once her schedule is loaded, with 401 (event 103, seeded to begin within the hour). */
    private EventActivity running() {
        EventActivity screen = enter("eva@example.com", 103);
        tab(screen, SCHEDULE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // its refresh is posted for later
        waitFor(() -> db(db -> db.getLectureDao().idExists(401)));
        tab(screen, MORE);
        assertTrue(screen.findViewById(R.id.layoutQuickActions).isShown());
        assertEquals(5, ((GridView) screen.findViewById(R.id.gridview)).getCount());
        return screen;
    }

    private String token() {
        return session().getAuthenticatedUser().getTokenID();
    }

    /** Taps the quick action at position and picks the running activity; answers the dialog. */
    private static AlertDialog quick(EventActivity screen, int position) {
        ((GridView) screen.findViewById(R.id.gridview)).performItemClick(null, position, position);
        AlertDialog dialog = (AlertDialog) dialog();
        ListView lectures = dialog.findViewById(R.id.listView);
        assertEquals(1, lectures.getCount());
        lectures.performItemClick(null, 0, 0);
        waitFor(() -> true);
        return dialog;
    }

    private static void send(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void questionAndCommentOnARunningActivity() {
        EventActivity screen = running();
        send(quick(screen, 0), R.id.editQuestion, "Where are the slides?");
        snackbar(screen, R.string.toastYourQuestionWasSent);
        assertTrue(get("question.find&activityID=401&tokenID=" + token()).toString().contains("Where are the slides?"));
        send(quick(screen, 0), R.id.editQuestion, "");
        snackbar(screen, R.string.toastNetworkError);
        send(quick(screen, 1), R.id.editComment, "Great answers");
        snackbar(screen, R.string.toastCommentSent);
    }

    @Test
    public void quizFeedbackAndMaterialsOfARunningActivity() {
        EventActivity screen = running();
        quick(screen, 2);
        snackbar(screen, R.string.snackbar_text_no_quiz);
        int quizID = get("quiz.create&activityID=401&text=Ready&tokenID=" + token()).get(0).getAsJsonObject().get("quizID").getAsInt();
        quick(screen, 2);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent quiz = shadowOf(screen).getNextStartedActivity();
        assertEquals("DialogQuizActivity " + quizID, name(quiz) + " " + quiz.getIntExtra("quizID", 0));
        quick(screen, 3);
        Intent feedback = shadowOf(screen).getNextStartedActivity();
        assertEquals("DialogFeedbackActivity 401", name(feedback) + " " + feedback.getIntExtra("activityID", 0));
        quick(screen, 4);
        assertEquals("Partner kit", items(start(MaterialsActivity.class, shadowOf(screen).getNextStartedActivity())));
    }

    @Test
    public void linksAreSavedOpenedAndListedOffline() throws Exception {
        EventActivity screen = more(null, 101);
        RecyclerView links = screen.findViewById(R.id.recyclerLink);
        waitFor(() -> links.getChildCount() == 2 && db(db -> db.getLinkDao().countOf()) == 2);
        assertEquals("Our website", text(links.getChildAt(0), R.id.title));
        Uri site = Uri.parse("https://example.com/inevent-demo");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, site), browser);
        links.getChildAt(0).performClick();
        assertEquals(site, shadowOf(screen).getNextStartedActivity().getData());

        Field field = TestInEvent.class.getDeclaredField("server");
        field.setAccessible(true);
        ApiServer server = (ApiServer) field.get(null);
        int port = server.getPort();
        server.stop();
        try {
            tab(screen, FEED);
            tab(screen, MORE);
            await(LinkService.LinkListFromBDEvent.class);
            waitFor(() -> screen.findViewById(R.id.recyclerLink) != links
                    && ((RecyclerView) screen.findViewById(R.id.recyclerLink)).getChildCount() == 2);
        } finally {
            server.listen(port);
        }
    }
}
