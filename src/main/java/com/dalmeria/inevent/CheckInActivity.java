/*
 * Checks attendees in by Bluetooth while this screen is in the foreground. onResume registers the
 * receiver and starts discovery. Each found device whose name parses as an integer id and whose
 * address is new posts a check-in to CheckInOutService and adds a line to the list. When a
 * discovery finishes, the receiver starts another, until onPause cancels discovery and
 * unregisters. Success events from the service update the present count.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CheckInOutService;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Staff side of proximity check-in: while shown, Bluetooth discovery runs over and over, and each
 * phone named after a person's id (BTCheckInHelper publishes that on attendees' phones) is checked
 * in at the event once. The list shows who was found, the line above it the server's count.
 */
public class CheckInActivity extends ToolbarActivity {

    /**
     * Hardware addresses already checked in during this screen's life; a phone seen again in a
     * later discovery round is skipped.
     */
    private final Set<String> addresses = new HashSet<>();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True only while the receiver is registered and discovery was started, so onPause undoes
     * exactly what onResume did. It stays false when Bluetooth is missing or off.
     */
    private boolean discovering;
    private ArrayAdapter<String> adapter;
    private TextView textPresent;
    private Person user;
    private Event event;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                onDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else {
                // A discovery lasts about 12 s; it starts again while the screen is shown.
                bluetoothAdapter.startDiscovery();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_check_in_proximity);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        textPresent = (TextView) findViewById(R.id.textPresent);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery finds nothing on API 23+ without the location permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // Discovery starts on the resume that follows.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        // User and event are read again on each resume, so every check-in uses the session's
        // current values.
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // Without an adapter an error shows and nothing is registered. When Bluetooth is off
        // nothing starts, and a later resume that finds it on starts discovery.
        if (bluetoothAdapter == null) {
            SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_bluetooth_no_support);
        } else if (bluetoothAdapter.isEnabled()) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // Receiving the end of each discovery is what lets the receiver start the next round.
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(receiver, filter);
            discovering = true;
            bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (discovering) {
            discovering = false;
            bluetoothAdapter.cancelDiscovery();
            unregisterReceiver(receiver);
        }
    }

    private void onDeviceFound(BluetoothDevice device) {
        int personID;
        try {
            // A device name that isn't a whole number, or is null, throws here and the device is
            // ignored. For example, a device named "42" becomes person 42.
            personID = Integer.parseInt(device.getName());
        } catch (NumberFormatException e) {
            return;
        }
        // Set.add returns false for an address already present, so each phone is checked in once.
        if (!addresses.add(device.getAddress())) {
            return;
        }

        // The time is sent as Unix seconds in a string: milliseconds divided by 1000, so
        // 1700000000123 becomes "1700000000".
        EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(user.getTokenID(), event.getEventID(), personID, String.valueOf(new Date().getTime() / 1000)));

        Person person = null;
        try {
            // The name comes from the local database. If the person isn't stored or the lookup
            // throws, the list shows the id instead, for example "#42".
            person = ContentHelper.getDbHelper(this).getPersonDao().queryForId(personID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.add(person != null ? person.getName() : "#" + personID);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckIn(CheckInOutService.CheckInOutSuccessEvent ev) {
        // Only replies with a body carry the present count, read from the self object.
        if (ev.jsonResponse != null) {
            textPresent.setText(String.format(getString(R.string.snackbar_people_present), ev.jsonResponse.self.get("present").getAsInt()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
