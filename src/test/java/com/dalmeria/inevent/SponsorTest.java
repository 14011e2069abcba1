package com.dalmeria.inevent;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.offlinesync.SyncCheckInService;
import com.dalmeria.inevent.service.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

/** Sponsors and lead capture, from the More tab. Eva is a sponsor in event 101. */
public class SponsorTest extends MoreTabTest {

    @Test
    public void theSponsorsAreListedByCategoryAndOneOpensWithItsDetails() {
        click(more(), R.id.actionSeeSponsors);
        SponsorsActivity list = start(SponsorsActivity.class);
        LinearLayout rows = list.findViewById(R.id.layoutSponsors);
        waitFor(() -> rows.getChildCount() == 5);
        assertEquals("Gold\nInitech\nSilver\nAcme\nGlobex\n", texts(rows));

        clickRow(rows, "Globex");
        SponsorsActivity globex = start(SponsorsActivity.class);
        await(SponsorService.SponsorEvent.class);
        assertEquals("Globex\nSilver\nDesign studio.\nhttps://globex.example.com\n+55 21 5555-0202\n"
                + "contact@globex.example.com\n", texts(globex.findViewById(R.id.container)));
    }

    @Test
    public void aSponsorScansABadgeAndTheLeadIsStoredOnTheServer() throws Exception {
        Person attendee = newAttendee("Lena Lead");
        Person eva = signIn("eva@example.com", "eva123");
        EventActivity event = more();
        click(event, R.id.actionScanner);
        ScannerActivity scanner = start(ScannerActivity.class);

        scan(attendee.getPersonID() + "_0");
        waitFor(() -> dialog().contains(text(R.string.dialog_scanner_person_text)));
        await(ApplicationSubscribers.OnRequestSuccessEvent.class);
        assertTrue(person(eva, attendee).get("favorite").getAsBoolean());
        later(2500); // the dialog closes itself
        assertTrue(shown(scanner).contains(text(R.string.snackbar_text_added_to_leads)));

        // leaving the scanner says nothing of a code
        back();
        assertFalse(shown(event).contains(text(R.string.snackbar_text_invalid_qrcode)));
    }

    @Test
    public void withTheServerStoppedTheLeadIsQueuedAndReachesTheServerOnceItIsBack() throws Exception {
        Person attendee = newAttendee("Aaron Offline"); // first in the list of people
        Person eva = signIn("eva@example.com", "eva123");
        EventActivity event = openEvent();
        // the People tab keeps the attendees for use offline
        tab(event, 2);
        waitFor(() -> rows("person", "personID = " + attendee.getPersonID()) == 1);
        tab(event, -1);
        click(event, R.id.actionScanner);
        start(ScannerActivity.class);

        stopServer();
        scan(attendee.getPersonID() + "_0");
        waitFor(() -> queued(false) == 1);
        startServer();
        assertFalse(person(eva, attendee).get("favorite").getAsBoolean());

        Robolectric.buildIntentService(SyncCheckInService.class, new Intent(SyncCheckInService.ACTION)).create().handleIntent();
        waitFor(() -> queued(true) == 1);
        assertTrue(person(eva, attendee).get("favorite").getAsBoolean());
    }

    @Test
    public void onlySponsorsAndStaffScanAndACodeThatIsNoPersonsIsRefused() {
        signIn("ana@example.com", "ana123");
        assertEquals(View.GONE, more().findViewById(R.id.actionScanner).getVisibility());

        signIn("eva@example.com", "eva123");
        click(more(), R.id.actionScanner);
        ScannerActivity scanner = start(ScannerActivity.class);
        scan("999999_0");
        waitFor(() -> dialog().contains(text(R.string.dialog_scanner_invalid_qr_code_text)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        later(0);
        scan("not a badge");
        assertTrue(shown(scanner).contains(text(R.string.snackbar_text_invalid_qrcode)));
        assertFalse(events.stream().anyMatch(e -> e instanceof SponsorService.AddLeadEvent));
    }
}
