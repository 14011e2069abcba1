package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Check-in, badges, offline sync, statistics and presence, from More as bruno (staff in 101). */
public class CheckInTest extends MoreTabTest {

    /** The scanner of a mode; for the activity modes "Closing panel", on the schedule's last day. */
    ScannerActivity scanner(QRCodeSelectorActivity modes, int position) {
        choose(modes, position);
        if (position >= 2) {
            later(250); // the schedule loads
            waitFor(() -> texts(modes.findViewById(R.id.container)).contains("Closing panel"));
            clickRow(modes.findViewById(R.id.container), "Closing panel");
        }
        return start(ScannerActivity.class);
    }

    boolean present(Person person) {
        return person(bruno, person).get("present").getAsBoolean();
    }

    @Test
    public void staffChooseAmongTheQrCodeModes() {
        signIn("ana@example.com", "ana123");
        EventActivity event = more();
        assertEquals(View.GONE, event.findViewById(R.id.actionCheckIn).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.actionStats).getVisibility());

        ListView list = modes().findViewById(R.id.listView);
        assertEquals(7, list.getChildCount());
        assertTrue(texts(list).startsWith(text(R.string.qrcode_title_check_in_event)));
        assertTrue(texts(list).contains(text(R.string.qrcode_title_badge_print_email)));
    }

    @Test
    public void aScanChecksInOnceAndAnotherChecksOut() {
        Person attendee = newAttendee("Cleo Checkin");
        QRCodeSelectorActivity modes = modes();
        ScannerActivity scanner = scanner(modes, 0);
        scan(attendee.getPersonID() + "_0");
        await(CheckInOutSuccessEvent.class);
        assertTrue(present(attendee));
        assertTrue(shown(scanner).contains(text(R.string.snackbar_people_present, stats().get("presentAtEvent").getAsInt())));
        later(2500); // the dialog closes itself

        scan(attendee.getPersonID() + "_0");
        assertTrue(dialog().contains(text(R.string.dialog_scanner_cannot_checkin_twice_text)));
        assertEquals(1, events.stream().filter(e -> e instanceof CheckInOutService.CheckInAtEventEvent).count());

        back();
        scanner(modes, 1);
        scan(attendee.getPersonID() + "_0");
        await(CheckInOutSuccessEvent.class);
        assertFalse(present(attendee));
    }

    int presentAtClosingPanel() {
        for (var activity : stats().getAsJsonArray("presentAtActivities")) {
            if (activity.getAsJsonObject().get("name").getAsString().equals("Closing panel")) {
                return activity.getAsJsonObject().get("count").getAsInt();
            }
        }
        throw new AssertionError();
    }

    @Test
    public void anActivityCheckInAndCheckOutRecordTheActivity() {
        Person attendee = newAttendee("Alma Activity");
        QRCodeSelectorActivity modes = modes();
        int before = presentAtClosingPanel();
        ScannerActivity scanner = scanner(modes, 2);
        assertEquals(text(R.string.title_check_in_at_lecture, "Closing panel"), scanner.getSupportActionBar().getTitle());
        scan(attendee.getPersonID() + "_0");
        await(CheckInOutSuccessEvent.class);
        assertEquals(before + 1, presentAtClosingPanel());
        assertTrue(shown(scanner).contains(text(R.string.snackbar_people_present, before + 1)));

        back();
        modes.onBackPressed();
        scanner(modes, 3);
        scan(attendee.getPersonID() + "_0");
        await(CheckInOutSuccessEvent.class);
        assertEquals(before, presentAtClosingPanel());
    }

    @Test
    public void theEnrollModeEnrollsEachScannedAttendeeInThePickedActivity() {
        Person[] attendees = {newAttendee("Ines Enroll"), newAttendee("Joao Enroll")};
        QRCodeSelectorActivity modes = modes();
        for (Person attendee : attendees) {
            scanner(modes, 4);
            scan(attendee.getPersonID() + "_1");
            Activity back = back();
            waitFor(() -> shown(back).contains(text(R.string.qrcode_enrolled, String.valueOf(attendee.getPersonID()), "Closing panel")));
            modes.onBackPressed();
        }
        for (Person attendee : attendees) {
            assertTrue(ask("event.schedule.find&eventID=101&selection=personal&tokenID=" + attendee.getTokenID())
                    .get("lectures").toString().contains("\"name\":\"Closing panel\""));
        }
    }

    private BluetoothDevice printer;

    /** Bluetooth on; the printer mode, then the printer its scan finds. */
    void choosePrinter(int position) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        choose(modes(), position);
        printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Badge printer");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(printer, -40, new byte[0]);
        later(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // scan again
        later(0);
        ListView printers = dialog.findViewById(R.id.listView);
        assertEquals("Badge printer\n00:11:22:33:44:55\n", texts(printers));
        printers.performItemClick(null, 0, 0);
    }

    /** The printer connects and offers its service; what was written to it. */
    java.util.function.Supplier<String> connect() {
        BluetoothGatt gatt = shadowOf(printer).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BLE.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLE.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(printer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return () -> shadowOf(gatt).getLatestWrittenBytes() == null ? "" : new String(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void aScanPrintsTheBadgeOnTheChosenPrinterAndLogsThePrint() {
        Person attendee = newAttendee("Pia Print");
        choosePrinter(5);
        start(ScannerActivity.class);
        var written = connect();
        int prints = stats().get("prints").getAsInt();
        scan(attendee.getPersonID() + "_0");
        waitFor(() -> written.get().matches("[0-9a-f]{32}\\|" + attendee.getPersonID() + "\\|Pia Print"));
        waitFor(() -> stats().get("prints").getAsInt() == prints + 1);
        later(2500);
        assertTrue(dialog().contains(text(R.string.dialog_scanner_welcome, "Pia Print")));
    }

    @Test
    public void aBadgeIsPrintedByEmailAndAnEmptyFieldIsRefused() {
        Person attendee = newAttendee("Ema Mail");
        choosePrinter(6);
        start(ScannerActivity.class);
        EmailPrinterActivity printing = start(EmailPrinterActivity.class);
        var written = connect();
        EditText email = printing.findViewById(R.id.editEmail);
        email.setText(attendee.getEmail());
        click(printing, R.id.buttonSubmit);
        waitFor(() -> written.get().endsWith("|" + attendee.getPersonID() + "|Ema Mail"));

        later(5000); // the welcome closes itself
        email.setText("");
        click(printing, R.id.buttonSubmit);
        await(PersonService.PersonEvent.class);
        assertTrue(dialog().contains(text(R.string.dialog_scanner_invalid_email_text)));
        assertTrue(shown(printing).contains(text(R.string.snackbar_text_email_not_found)));
    }

    /** The upload as its alarm starts it: the receiver starts SyncCheckInService; it runs to its end. */
    void upload() {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        later(0);
        Robolectric.buildIntentService(SyncCheckInService.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
        waitFor(() -> text(R.string.checkin_background_upload_done).equals(shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(SyncCheckInService.NOTIFICATION_REQ_CODE).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void withTheServerStoppedACheckInIsQueuedAndTheUploadSendsItOnceTheServerIsBack() throws Exception {
        Person attendee = newAttendee("Otto Offline");
        scanner(modes(), 0);
        waitFor(() -> rows("person", "personID = " + attendee.getPersonID()) == 1); // kept for use offline
        stopServer();
        scan(attendee.getPersonID() + "_0");
        waitFor(() -> queued(false) == 1);

        // an upload while the server is still stopped keeps it, once
        upload();
        waitFor(() -> rows("pendingrequest", null) == 2);
        assertEquals(1, queued(false));

        startServer();
        upload();
        assertEquals(0, queued(false));
        assertTrue(present(attendee));
    }

    @Test
    public void theStatisticsShowTheServersCounts() throws Exception {
        bruno = signIn("bruno@example.com", "bruno123");
        click(more(), R.id.actionStats);
        EventStatisticsActivity statistics = start(EventStatisticsActivity.class);
        later(150);
        await(CheckInOutService.LoadedStatsEvent.class);
        JsonObject stats = stats();
        String expected = text(R.string.statistics_qr_code_printed) + "\n" + stats.get("prints") + "\n"
                + text(R.string.statistics_present_at_event) + "\n" + stats.get("presentAtEvent") + "\n";
        for (var activity : stats.getAsJsonArray("presentAtActivities")) {
            expected += activity.getAsJsonObject().get("name").getAsString() + "\n" + activity.getAsJsonObject().get("count") + "\n";
        }
        assertEquals(expected, texts(statistics.findViewById(R.id.recyclerView)));

        stopServer();
        statistics.onRefresh(); // pulled down
        await(CheckInOutService.LoadedStatsErrorEvent.class);
        assertTrue(shown(statistics).contains(text(R.string.snackbar_text_network_error)));
    }

    @Test
    public void anAttendeesPhonePublishesItsPresenceAndTheProximityCheckInFindsIt() {
        // the company checks in by proximity
        waitFor(() -> GlobalContents.getCompanyTool(app()).getCompanyID() != 0);
        var tool = ask("company.tool.get&companyID=331");
        tool.addProperty("proximity", true);
        EventBus.getDefault().post(new CompanyService.CompanyToolSaveEvent(Response.success(new Gson().fromJson(tool, CompanyTool.class)), app()));
        waitFor(() -> GlobalContents.getCompanyTool(app()).isProximity());

        Person attendee = newAttendee("Nico Near");
        signIn(attendee.getEmail(), "secret1");
        openEvent();
        Intent discoverable = shadowOf(app()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(0, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, -1));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(String.valueOf(attendee.getPersonID()), adapter.getName());

        // at the door, staff's Check-in finds the attendee's phone
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(phone).setName(adapter.getName());
        shadowOf(adapter).setEnabled(true);
        bruno = signIn("bruno@example.com", "bruno123");
        click(more(), R.id.actionCheckIn);
        adapter.setName("Front desk");
        CheckInActivity door = start(CheckInActivity.class);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        await(CheckInOutSuccessEvent.class);
        assertTrue(present(attendee));
        assertTrue(shown(door).contains(text(R.string.snackbar_people_present, stats().get("presentAtEvent").getAsInt())));
        back(); // staff, known as such, publish nothing
        assertEquals("Front desk", adapter.getName());
    }
}
