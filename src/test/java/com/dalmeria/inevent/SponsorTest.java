/*
 * Tests the sponsor list and lead capture reached from event 101's More tab. One test reads the
 * list rows and a sponsor's detail screen. The scanner tests scan badge codes of the form personID
 * + "_0" as Eva, a sponsor. A stored lead shows up on the server as "favorite" on the attendee as
 * Eva sees them. Offline, the lead is queued locally and SyncCheckInService later sends it. A code
 * naming no person, or text not in badge form, is refused and posts no AddLeadEvent. The tall
 * h1200dp screen keeps every list row laid out at once.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.widget.LinearLayout;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.offlinesync.SyncCheckInService;
import com.dalmeria.inevent.service.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.*;

/** Sponsors and lead capture, from the More tab. Eva is a sponsor in event 101. */
@Config(qualifiers = "h1200dp") // every row of a list on the screen
public class SponsorTest extends AppTest {

    @Test
    public void theSponsorsAreListedByCategoryAndOneOpensWithItsDetails() {
        more(null).findViewById(R.id.actionSeeSponsors).performClick();
        SponsorsActivity list = start(SponsorsActivity.class);
        LinearLayout rows = list.findViewById(R.id.layoutSponsors);
        // The list holds five rows: the category headers Gold and Silver, each followed by its
        // sponsors.
        waitFor(() -> rows.getChildCount() == 5);
        assertEquals(List.of("Gold", "Initech", "Silver", "Acme", "Globex"), texts(rows, 0));

        clickRow(rows, "Globex");
        // Tapping a sponsor opens a second SponsorsActivity. Its fields are read only after
        // SponsorEvent arrives.
        SponsorsActivity globex = start(SponsorsActivity.class);
        await(SponsorService.SponsorEvent.class);
        // The detail order is name, category, description, site, phone and e-mail.
        assertEquals(List.of("Globex", "Silver", "Design studio.", "https://globex.example.com", "+55 21 5555-0202",
                "contact@globex.example.com"), texts(globex.findViewById(R.id.container), 0));
    }

    @Test
    public void aSponsorScansABadgeAndTheLeadIsStoredOnTheServer() {
        Person attendee = attendee("Lena Lead");
        Person eva = signIn("eva@example.com");
        EventActivity event = more(null);
        event.findViewById(R.id.actionScanner).performClick();
        ScannerActivity scanner = scanner();

        // The badge code is the attendee's personID followed by "_0".
        scan(attendee.getPersonID() + "_0");
        waitFor(() -> shown(dialog(0).getWindow()).contains(string(R.string.dialog_scanner_person_text)));
        // The test waits for the request to succeed before asking the server whether Eva now has
        // the attendee as a favorite.
        await(ApplicationSubscribers.OnRequestSuccessEvent.class);
        assertTrue(person(eva, attendee).get("favorite").getAsBoolean());
        // The snackbar appears only after the dialog has closed itself, so the clock is moved on
        // 2500 ms first.
        later(2500); // the dialog closes itself
        assertTrue(shown(scanner.getWindow()).contains(string(R.string.snackbar_text_added_to_leads)));

        // leaving the scanner says nothing of a code
        back();
        assertFalse(shown(event.getWindow()).contains(string(R.string.snackbar_text_invalid_qrcode)));
    }

    @Test
    public void withTheServerStoppedTheLeadIsQueuedAndReachesTheServerOnceItIsBack() {
        Person attendee = attendee("Aaron Offline"); // first in the list of people
        Person eva = signIn("eva@example.com");
        EventActivity event = enter(null, 101);
        // the People tab keeps the attendees for use offline
        tab(event, EventActivity.Type.NETWORKING);
        // The scan has to find the attendee offline. The test waits until the People tab has saved
        // them in the local database.
        waitFor(() -> db(db -> db.getPersonDao().idExists(attendee.getPersonID())));
        tab(event, EventActivity.Type.MORE);
        event.findViewById(R.id.actionScanner).performClick();
        scanner();

        offline(true);
        scan(attendee.getPersonID() + "_0");
        // With no connection, the lead goes into the local queue as one entry not yet sent, and
        // the server's favorite flag stays false.
        waitFor(() -> queued(false) == 1);
        offline(false);
        assertFalse(person(eva, attendee).get("favorite").getAsBoolean());

        // The sync service is built and run directly with its ACTION intent rather than waiting
        // for the app to start it.
        Robolectric.buildIntentService(SyncCheckInService.class, new Intent(SyncCheckInService.ACTION)).create().handleIntent();
        // Once the service has run, the one queued entry counts as sent and the favorite flag is
        // set on the server.
        waitFor(() -> queued(true) == 1);
        assertTrue(person(eva, attendee).get("favorite").getAsBoolean());
    }

    @Test
    public void aCodeThatIsNoPersonsIsRefused() {
        signIn("eva@example.com");
        more(null).findViewById(R.id.actionScanner).performClick();
        ScannerActivity scanner = scanner();
        // "999999_0" has badge form but names no person, so it gets the invalid-code dialog rather
        // than a snackbar.
        scan("999999_0");
        waitFor(() -> shown(dialog(0).getWindow()).contains(string(R.string.dialog_scanner_invalid_qr_code_text)));
        dialog(0).dismiss();
        // later(0) runs any pending tasks, so the dismissal takes effect before the next scan.
        later(0);
        // Text that is not in badge form gets only the snackbar, and no AddLeadEvent is posted for
        // either scan.
        scan("not a badge");
        assertTrue(shown(scanner.getWindow()).contains(string(R.string.snackbar_text_invalid_qrcode)));
        assertFalse(events.stream().anyMatch(e -> e instanceof SponsorService.AddLeadEvent));
    }
}
