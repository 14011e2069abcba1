/*
 * Checks the More tab: which entries show for each user and company tool, the screens they open,
 * the quick actions offered while an activity runs, and the company's links both online and from
 * the database. Visibility is encoded as a string of 1s and 0s in ENTRIES order, so one
 * assertEquals covers all sixteen entries. The running helper prepares Eva's event so quick
 * actions appear. The send helper drives one quick-action dialog until its answer shows.
 */
package com.dalmeria.inevent;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.dalmeria.inevent.adapter.MoreAdapter;
import com.dalmeria.inevent.service.LinkService;
import com.google.gson.JsonObject;

import org.junit.Test;

import static com.dalmeria.inevent.EventActivity.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The More tab: its entries, their screens, quick actions on an activity within the hour, the company's links. */
public class MoreMenuTest extends AppTest {

    // sign in, sign out, profile, event information, my code, quick actions, about us, change event,
    // scanner, check-in, statistics, ranking, materials, speakers, sponsors, photos
    private static final int[] ENTRIES = {R.id.actionSignIn, R.id.actionSignOut, R.id.actionEditProfile,
            R.id.actionEventInformation, R.id.actionMyCode, R.id.layoutQuickActions, R.id.actionAboutUs,
            R.id.actionSearchEvents, R.id.actionScanner, R.id.actionCheckIn, R.id.actionStats, R.id.actionPeopleRanking,
            R.id.actionDirectory, R.id.actionSeeSpeakers, R.id.actionSeeSponsors, R.id.actionSeePhotos};

    private static String entries(EventActivity screen) {
        String shown = "";
        for (int id : ENTRIES) {
            // isShown is also false when an ancestor is hidden, so an entry inside a hidden
            // section counts as 0.
            shown += screen.findViewById(id).isShown() ? 1 : 0;
        }
        return shown;
    }

    /** Taps the entry; answers the screen it opened. */
    private <T extends Activity> T opens(EventActivity screen, int entry, Class<T> type) {
        screen.findViewById(entry).performClick();
        return start(type);
    }

    @Test
    public void theEntriesFollowToolAndRole() {
        EventActivity screen = more("ana@example.com");
        // Read against ENTRIES, Ana gets everything except sign in, quick actions, scanner,
        // check-in and statistics.
        assertEquals("0111101100011111", entries(screen));
        assertEquals("Menu Ranking", screen.getSupportActionBar().getTitle() + " " + text(screen.findViewById(R.id.container), R.id.titleRanking));
        // Bruno additionally gets scanner, check-in and statistics.
        assertEquals("0111101111111111", entries(more("bruno@example.com")));
        session().setAuthenticatedUser(null);
        // A guest keeps sign in, about us, change event and the last five entries. The guest loses
        // sign out, profile, event information and my code.
        assertEquals("1000001100011111", entries(more(null)));
        companyTool(new JsonObject());
        // With an empty company tool, only sign out and edit profile remain.
        assertEquals("0110000000000000", entries(more("bruno@example.com")));
    }

    private static String items(Activity screen) {
        GridView grid = screen.findViewById(R.id.grid);
        // The grid fills later, so this waits for a first item before joining each item's toString
        // with commas.
        waitFor(() -> grid.getCount() > 0);
        String items = "";
        for (int i = 0; i < grid.getCount(); i++) {
            items += (i == 0 ? "" : ", ") + grid.getItemAtPosition(i);
        }
        return items;
    }

    @Test
    public void eachEntryOpensItsScreen() {
        EventActivity screen = more("ana@example.com");
        View info = opens(screen, R.id.actionEventInformation, EventInformationActivity.class).getWindow().getDecorView();
        assertEquals("Demo Summit 2026", text(info, R.id.textName));
        View about = opens(screen, R.id.actionAboutUs, AboutUsActivity.class).getWindow().getDecorView();
        assertTrue(text(about, R.id.aboutTerms).contains("https://example.com/inevent-demo/terms"));
        assertEquals("Version 1.0", text(about, R.id.aboutVersion));
        assertEquals("Event guide, Keynote slides, Serverless checklist", items(opens(screen, R.id.actionDirectory, MaterialsActivity.class)));
        // Only the number of photos is checked, by splitting the joined list.
        assertEquals(3, items(opens(screen, R.id.actionSeePhotos, PhotoActivity.class)).split(", ").length);
        opens(screen, R.id.actionSearchEvents, MainActivity.class);
        // Change event finishes the event screen and clears the current event.
        assertTrue(screen.isFinishing());
        assertNull(session().getCurrentEvent());
    }

    /** Eva's event 103 once her schedule is loaded, with 401, seeded to begin within the hour. */
    private EventActivity running() {
        EventActivity screen = enter("eva@example.com", 103);
        tab(screen, SCHEDULE);
        // The schedule tab is visited first and the test waits until activity 401 is saved, before
        // going back to More.
        waitFor(() -> db(db -> db.getLectureDao().idExists(401)));
        tab(screen, MORE);
        assertTrue(screen.findViewById(R.id.layoutQuickActions).isShown());
        assertEquals(5, ((GridView) screen.findViewById(R.id.gridview)).getCount());
        return screen;
    }

    private void send(EventActivity screen, MoreAdapter.Type type, int field, String text, int answer) {
        quick(screen, type);
        AlertDialog dialog = dialog(field);
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Succeeds once the answer string appears anywhere in the screen's window.
        waitFor(() -> shown(screen.getWindow()).contains(string(answer)));
    }

    @Test
    public void questionAndCommentOnARunningActivity() {
        EventActivity screen = running();
        send(screen, MoreAdapter.Type.QUESTION, R.id.editQuestion, "Where are the slides?", R.string.toastYourQuestionWasSent);
        assertTrue(get("question.find&activityID=401&tokenID=" + session().getAuthenticatedUser().getTokenID()).toString().contains("Where are the slides?"));
        // An empty question is expected to end with the network-error text instead of a sent one.
        send(screen, MoreAdapter.Type.QUESTION, R.id.editQuestion, "", R.string.toastNetworkError);
        send(screen, MoreAdapter.Type.COMMENT, R.id.editComment, "Great answers", R.string.toastCommentSent);
    }

    @Test
    public void theMaterialsOfARunningActivity() {
        quick(running(), MoreAdapter.Type.MATERIAL);
        // The running activity's materials hold only Partner kit, unlike the three in the event's
        // directory.
        assertEquals("Partner kit", items(start(MaterialsActivity.class)));
    }

    @Test
    public void linksAreSavedOpenedAndListedOffline() throws Exception {
        EventActivity screen = more(null);
        RecyclerView links = screen.findViewById(R.id.recyclerLink);
        // Both the list and the database must hold two links before the first row is checked.
        waitFor(() -> links.getChildCount() == 2 && db(db -> db.getLinkDao().countOf()) == 2);
        assertEquals("Our website", text(links.getChildAt(0), R.id.title));
        Uri site = Uri.parse("https://example.com/inevent-demo");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // Registering a handler for the site's VIEW intent lets the click resolve. The started
        // intent then carries the site as its data.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, site), browser);
        links.getChildAt(0).performClick();
        assertEquals(site, shadowOf(screen).getNextStartedActivity().getData());

        // Offline, leaving and re-entering More rebuilds the page. The new RecyclerView is a
        // different view from the old one and is filled from the database after
        // LinkListFromBDEvent.
        offline(true);
        tab(screen, FEED);
        tab(screen, MORE);
        await(LinkService.LinkListFromBDEvent.class);
        waitFor(() -> screen.findViewById(R.id.recyclerLink) != links
                && ((RecyclerView) screen.findViewById(R.id.recyclerLink)).getChildCount() == 2);
    }
}
