/*
 * Drives the check-in screens as staff member bruno through their UI, then checks each outcome
 * against the server's own answers: a person's presence flag, the check-in statistics and an
 * attendee's personal schedule. Most tests begin at modes(), which signs bruno in and opens the
 * list of QR-code modes. scanner() or printer() then picks a mode and returns the scanner, after
 * waiting until the event's people are in the local database. present() and stats() send the token
 * of the bruno field, so they only work after a sign-in has set it. printer() sets the printer
 * field, which connect() and the badge tests read afterwards.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.*;

import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.BLE;
import com.dalmeria.inevent.offlinesync.SyncCheckInService;
import com.dalmeria.inevent.service.*;
import com.dalmeria.inevent.service.CheckInOutService.CheckInOutSuccessEvent;
import com.google.gson.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Check-in, badges, offline sync, statistics and presence, from More as bruno (staff in 101). */
@Config(qualifiers = "h1200dp") // every row of a list on the screen
public class CheckInTest extends AppTest {

    /**
     * Staff person whose token present() and stats() send. It stays null until modes(), or a
     * test's own signIn, assigns it.
     */
    private Person bruno;

    /** More, Check-in as bruno: the list of QR-code modes. */
    private QRCodeSelectorActivity modes() {
        bruno = signIn("bruno@example.com");
        more(null).findViewById(R.id.actionCheckIn).performClick();
        return start(QRCodeSelectorActivity.class);
    }

    /**
     * Clicks the row at the given position of the mode list, then calls later(0) so the work the
     * click posted is handled before the caller inspects the screen.
     */
    private static void choose(QRCodeSelectorActivity modes, int position) {
        ((ListView) modes.findViewById(R.id.listView)).performItemClick(null, position, 0);
        later(0);
    }

    /** The scanner of a mode; for the activity modes "Closing panel", on the schedule's last day. */
    private ScannerActivity scanner(QRCodeSelectorActivity modes, int position) {
        choose(modes, position);
        // Positions 2 to 4, as used here, are the activity modes, which first list activities in
        // the container. The wait covers the schedule loading before the Closing panel row can be
        // clicked.
        if (position >= 2) {
            waitFor(() -> texts(modes.findViewById(R.id.container), 0).contains("Closing panel"));
            clickRow(modes.findViewById(R.id.container), "Closing panel");
        }
        // Enrolling (4) returns the started scanner straight away. Every other mode goes through
        // peopleKept(), because that mode is the one that does not store people first.
        return position == 4 ? scanner() : peopleKept();
    }

    /**
     * The scanner the app started, once it has kept the event's people for use offline, as every
     * mode but enrolling does first. Carla, seeded in 101, is one of them.
     */
    private ScannerActivity peopleKept() {
        ScannerActivity scanner = scanner();
        // Person ID 3 is Carla's. Her row in the local person table shows that the offline copy
        // has been written.
        waitFor(() -> db(db -> db.getPersonDao().idExists(3)));
        return scanner;
    }

    private boolean present(Person person) {
        return person(bruno, person).get("present").getAsBoolean();
    }

    /**
     * Asks the server for event 101's statistics with bruno's token and takes the first element of
     * the answer. Callers read its prints, presentAtEvent and presentAtActivities fields.
     */
    private JsonObject stats() {
        return get("checklog.stats&eventID=101&tokenID=" + bruno.getTokenID()).get(0).getAsJsonObject();
    }

    /**
     * The h1200dp qualifier lets all seven rows be laid out as children, so getChildCount counts
     * every mode rather than only those that fit on screen.
     */
    @Test
    public void staffChooseAmongTheQrCodeModes() {
        ListView list = modes().findViewById(R.id.listView);
        assertEquals(7, list.getChildCount());
        assertEquals(string(R.string.qrcode_title_check_in_event), texts(list, 0).get(0));
        assertTrue(texts(list, 0).contains(string(R.string.qrcode_title_badge_print_email)));
    }

    @Test
    public void aScanChecksInOnceAndAnotherChecksOut() {
        Person attendee = attendee("Cleo Checkin");
        QRCodeSelectorActivity modes = modes();
        ScannerActivity scanner = scanner(modes, 0);
        scan(attendee.getPersonID() + "_0");
        await(CheckInOutSuccessEvent.class);
        assertTrue(present(attendee));
        // The snackbar count must equal the server's presentAtEvent value read after the check-in.
        assertTrue(shown(scanner.getWindow()).contains(string(R.string.snackbar_people_present, stats().get("presentAtEvent").getAsInt())));
        later(2500); // the dialog closes itself

        // The same code scanned again in mode 0 shows the refusal dialog. The event list still
        // holds a single CheckInAtEventEvent, so the repeat never sent a second check-in.
        scan(attendee.getPersonID() + "_0");
        assertTrue(shown(dialog(0).getWindow()).contains(string(R.string.dialog_scanner_cannot_checkin_twice_text)));
        assertEquals(1, events.stream().filter(e -> e instanceof CheckInOutService.CheckInAtEventEvent).count());

        // back() leaves the scanner for the mode list, and mode 1 then checks the same attendee
        // out.
        back();
        scanner(modes, 1);
        scan(attendee.getPersonID() + "_0");
        await(CheckInOutSuccessEvent.class);
        assertFalse(present(attendee));
    }

    /**
     * Returns the count of the activity named Closing panel among the per-activity counts in the
     * stats. If no activity has that name, it fails the test with an AssertionError.
     */
    private int presentAtClosingPanel() {
        for (JsonElement activity : stats().getAsJsonArray("presentAtActivities")) {
            if (activity.getAsJsonObject().get("name").getAsString().equals("Closing panel")) {
                return activity.getAsJsonObject().get("count").getAsInt();
            }
        }
        throw new AssertionError();
    }

    @Test
    public void anActivityCheckInAndCheckOutRecordTheActivity() {
        Person attendee = attendee("Alma Activity");
        QRCodeSelectorActivity modes = modes();
        // The count is taken before the scan so the test holds whatever the seeded presence at
        // Closing panel is.
        int before = presentAtClosingPanel();
        ScannerActivity scanner = scanner(modes, 2);
        assertEquals(string(R.string.title_check_in_at_lecture, "Closing panel"), scanner.getSupportActionBar().getTitle());
        scan(attendee.getPersonID() + "_0");
        await(CheckInOutSuccessEvent.class);
        assertEquals(before + 1, presentAtClosingPanel());
        assertTrue(shown(scanner.getWindow()).contains(string(R.string.snackbar_people_present, before + 1)));

        back();
        // Leaving the scanner is not enough; the activity list shown inside the mode screen must
        // also be backed out before mode 3 can be chosen from the mode list.
        modes.onBackPressed();
        scanner(modes, 3);
        scan(attendee.getPersonID() + "_0");
        await(CheckInOutSuccessEvent.class);
        assertEquals(before, presentAtClosingPanel());
    }

    @Test
    public void theEnrollModeEnrollsEachScannedAttendeeInThePickedActivity() {
        Person[] attendees = {attendee("Ines Enroll"), attendee("Joao Enroll")};
        QRCodeSelectorActivity modes = modes();
        // Each attendee goes through mode 4 in turn. back() returns the screen under the scanner,
        // which must show the enrolled message with that person's ID and the activity name.
        for (Person attendee : attendees) {
            scanner(modes, 4);
            scan(attendee.getPersonID() + "_1");
            Activity back = back();
            waitFor(() -> shown(back.getWindow()).contains(string(R.string.qrcode_enrolled, String.valueOf(attendee.getPersonID()), "Closing panel")));
            // Returns to the mode list, ready for the next attendee's round.
            modes.onBackPressed();
        }
        // Each attendee's own token asks for the personal schedule, which must now include Closing
        // panel.
        for (Person attendee : attendees) {
            assertTrue(get("event.schedule.find&eventID=101&selection=personal&tokenID=" + attendee.getTokenID())
                    .toString().contains("\"name\":\"Closing panel\""));
        }
    }

    /**
     * The fake LE device that printer() creates. connect() and the badge tests use the GATT
     * connections the app opened on it.
     */
    private BluetoothDevice printer;

    /** Bluetooth on, with Bluetooth LE. */
    private BluetoothAdapter bluetooth() {
        // Declares the LE feature and enables the default adapter through Robolectric shadows, so
        // the app's Bluetooth checks pass.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Bluetooth on; the printer mode, then the printer its scan finds: the scanner. */
    private ScannerActivity printer(int position) {
        BluetoothAdapter adapter = bluetooth();
        choose(modes(), position);
        printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Badge printer");
        // Hands the device to the single registered LE scan callback, with RSSI -40 and an empty
        // scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(printer, -40, new byte[0]);
        later(0);
        AlertDialog dialog = dialog(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // scan again
        later(0);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size()); // the first scan ended
        ListView printers = dialog.findViewById(R.id.listView);
        // The dialog's list shows the found printer as its name, then its address.
        assertEquals(List.of("Badge printer", "00:11:22:33:44:55"), texts(printers, 0));
        // Picking row 0 chooses that printer. peopleKept() then waits for the scanner and for the
        // offline copy of the people.
        printers.performItemClick(null, 0, 0);
        return peopleKept();
    }

    @Test
    public void thePrintersScanEndsOnScanAgainOnCancelAndWithItsScreen() {
        BluetoothAdapter adapter = bluetooth();
        QRCodeSelectorActivity modes = modes();
        choose(modes, 5);
        AlertDialog dialog = dialog(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // scan again, within the first scan's second
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        choose(modes, 5);
        destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /** The printer connects and offers its service; what was written to it. */
    private Supplier<String> connect() {
        // Takes the first GATT client the app opened on the printer. It is given a primary service
        // with one writable characteristic under the app's BLE UUIDs, then reported as connected.
        BluetoothGatt gatt = shadowOf(printer).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BLE.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLE.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(printer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Reads the latest write lazily, giving "" before any write, so callers can poll it inside
        // waitFor.
        return () -> shadowOf(gatt).getLatestWrittenBytes() == null ? "" : new String(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void aScanPrintsTheBadgeOnTheChosenPrinterAndLogsThePrint() {
        Person attendee = attendee("Pia Print");
        ScannerActivity scanner = printer(5);
        Supplier<String> written = connect();
        int prints = stats().get("prints").getAsInt();
        scan(attendee.getPersonID() + "_0");
        // The written text must be 32 lowercase hex characters, a bar, the person ID, a bar and
        // the name. For person 42 that is "<32 hex>|42|Pia Print".
        waitFor(() -> written.get().matches("[0-9a-f]{32}\\|" + attendee.getPersonID() + "\\|Pia Print"));
        // The server's print count must rise by exactly one for the single scan.
        waitFor(() -> stats().get("prints").getAsInt() == prints + 1);
        later(2500);
        assertTrue(shown(dialog(0).getWindow()).contains(string(R.string.dialog_scanner_welcome, "Pia Print")));

        // the printer goes away: the screen says so and ends
        shadowOf(printer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // A disconnect must show the could-not-connect toast and finish the scanner.
        toast(R.string.snackbar_text_could_not_connect_to_printer);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aBadgeIsPrintedByEmailAndAnEmptyFieldIsRefused() {
        Person attendee = attendee("Ema Mail");
        // Mode 6, printing by email, picks its printer first. The email screen is then started as
        // the activity under test.
        printer(6);
        EmailPrinterActivity printing = start(EmailPrinterActivity.class);
        Supplier<String> written = connect();
        EditText email = printing.findViewById(R.id.editEmail);
        email.setText(attendee.getEmail());
        printing.findViewById(R.id.buttonSubmit).performClick();
        waitFor(() -> written.get().endsWith("|" + attendee.getPersonID() + "|Ema Mail"));
        later(5000); // the welcome closes itself

        // a keyboard's Enter, down then up, looks up once: the person, kept now, prints at once
        events.clear();
        email.setText(attendee.getEmail());
        email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        later(5000);
        // events was cleared just before, so any LoadEventPersonEvent here would be a request for
        // the person from the server.
        assertFalse(events.stream().anyMatch(e -> e instanceof PersonService.LoadEventPersonEvent));

        // An empty field still goes through a PersonService event. It then shows both the
        // invalid-email dialog and the email-not-found snackbar.
        email.setText("");
        printing.findViewById(R.id.buttonSubmit).performClick();
        await(PersonService.PersonEvent.class);
        assertTrue(shown(dialog(0).getWindow()).contains(string(R.string.dialog_scanner_invalid_email_text)));
        assertTrue(shown(printing.getWindow()).contains(string(R.string.snackbar_text_email_not_found)));
        later(2500);

        // the screen ends while printing: no welcome follows, and the printer is let go
        email.setText(attendee.getEmail());
        printing.findViewById(R.id.buttonSubmit).performClick();
        destroy();
        later(2500);
        assertFalse(shown(ShadowDialog.getLatestDialog().getWindow()).contains(string(R.string.dialog_scanner_welcome, "Ema Mail")));
        assertTrue(shadowOf(shadowOf(printer).getBluetoothGatts().get(0)).isClosed());
    }

    /** The upload as its alarm starts it: the receiver starts SyncCheckInService; it runs to its end. */
    private SyncCheckInService upload() {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // Until the request is stored no alarm exists, so firing must wait for one.
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null); // set once the request is kept
        // Firing the alarm makes its receiver start the service. later(0) lets the broadcast be
        // delivered before the started-service intent is read.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        later(0);
        // Builds the IntentService from the intent the app started and runs handleIntent in the
        // test itself, so the whole run finishes inside this call.
        SyncCheckInService service = Robolectric.buildIntentService(SyncCheckInService.class, shadowOf(app()).getNextStartedService()).create().handleIntent().get();
        // The run counts as finished when the service's notification shows the upload-done text.
        waitFor(() -> string(R.string.checkin_background_upload_done).equals(shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(SyncCheckInService.NOTIFICATION_REQ_CODE).extras.getCharSequence(Notification.EXTRA_TEXT)));
        return service;
    }

    @Test
    public void withTheServerStoppedACheckInIsQueuedAndTheUploadSendsItOnceTheServerIsBack() {
        Person attendee = attendee("Otto Offline");
        scanner(modes(), 0); // the event's people, the attendee among them, kept for use offline
        offline(true);
        scan(attendee.getPersonID() + "_0");
        waitFor(() -> queued(false) == 1);

        // an upload while the server is still stopped keeps it, once
        upload();
        // The pending-request table then has 2 rows while queued(false) still gives 1, so the
        // failed run did not queue the check-in twice.
        waitFor(() -> db(db -> db.getPendingRequestDao().countOf()) == 2);
        assertEquals(1, queued(false));

        // With the server back, the next upload empties the queue and the server reports the
        // attendee present.
        offline(false);
        upload();
        assertEquals(0, queued(false));
        assertTrue(present(attendee));

        // a kept row the app can't rebuild is passed over, and the run ends
        db(db -> db.getPendingRequestDao().create(new PendingRequest("{}", "com.dalmeria.inevent.NoSuchRequest", false)));
        upload();
        // with nothing it can send, a run ends at once: off the bus, its wake lock released
        db(db -> db.getPendingRequestDao().deleteBuilder().delete());
        SyncCheckInService idle = upload();
        assertFalse(EventBus.getDefault().isRegistered(idle));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theStatisticsShowTheServersCounts() {
        bruno = signIn("bruno@example.com");
        more(null).findViewById(R.id.actionStats).performClick();
        EventStatisticsActivity statistics = start(EventStatisticsActivity.class);
        await(CheckInOutService.LoadedStatsEvent.class);
        JsonObject stats = stats();
        List<String> expected = new ArrayList<>(List.of(string(R.string.statistics_qr_code_printed), stats.get("prints").getAsString(),
                string(R.string.statistics_present_at_event), stats.get("presentAtEvent").getAsString()));
        for (JsonElement activity : stats.getAsJsonArray("presentAtActivities")) {
            expected.add(activity.getAsJsonObject().get("name").getAsString());
            expected.add(activity.getAsJsonObject().get("count").getAsString());
        }
        assertEquals(expected, texts(statistics.findViewById(R.id.recyclerView), 0));

        // Offline, a pull-to-refresh ends in LoadedStatsErrorEvent and the network-error snackbar.
        offline(true);
        statistics.onRefresh(); // pulled down
        await(CheckInOutService.LoadedStatsErrorEvent.class);
        assertTrue(shown(statistics.getWindow()).contains(string(R.string.snackbar_text_network_error)));
    }

    @Test
    public void anAttendeesPhonePublishesItsPresenceAndTheProximityCheckInFindsIt() {
        // the company checks in by proximity
        JsonObject tool = get("company.tool.get&companyID=331").get(0).getAsJsonObject();
        // The company's tool record is fetched from the server, proximity is set true on it, and
        // it is handed back through companyTool.
        tool.addProperty("proximity", true);
        companyTool(tool);

        Person attendee = newUser("Nico Near", 101);
        // Entering event 101 as the new user must ask the system for discoverability with duration
        // 0, and must name the adapter after the person ID.
        enter(null, 101);
        Intent discoverable = shadowOf(app()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(0, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, -1));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(String.valueOf(attendee.getPersonID()), adapter.getName());

        // at the door, staff's Check-in finds the attendee's phone
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(phone).setName(adapter.getName());
        shadowOf(adapter).setEnabled(true);
        bruno = signIn("bruno@example.com");
        more(null).findViewById(R.id.actionCheckIn).performClick();
        // The adapter is renamed after staff sign in, so the final assert shows whether the staff
        // screen renames it.
        adapter.setName("Front desk");
        CheckInActivity door = start(CheckInActivity.class);
        // The found broadcast carries the phone whose name is the attendee's ID. The screen must
        // check that person in.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        await(CheckInOutSuccessEvent.class);
        assertTrue(present(attendee));
        assertTrue(shown(door.getWindow()).contains(string(R.string.snackbar_people_present, stats().get("presentAtEvent").getAsInt())));
        back(); // staff, known as such, publish nothing
        assertEquals("Front desk", adapter.getName());
    }
}
