/*
 * Advertises the signed-in attendee over classic Bluetooth so nearby devices can detect their
 * check-in, using a listening socket named after the person's ID. A single shared instance holds
 * the context and a static adapter reference; callers obtain it with getInstance, may ask
 * canStartPublish, then call startPublishing, and finally dispose. Eligibility depends on the
 * company tool's proximity flag, a current event and an authenticated user who is neither staff
 * nor already present. The listening socket's service UUID embeds the current event ID, so each
 * event gets its own record.
 */
package com.dalmeria.inevent.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.io.IOException;
import java.util.UUID;

public class BTCheckInHelper {
    /**
     * Shared instance; created lazily by getInstance and reset to null by dispose so the next
     * getInstance builds a fresh one.
     */
    private static BTCheckInHelper instance = null;
    /**
     * Static and re-read on every getInstance call; it is null on devices without Bluetooth, which
     * eligibility treats as incompatible.
     */
    private static BluetoothAdapter bluetoothAdapter;

    private Context hookContext;
    private AcceptThread acceptThread;

    private BTCheckInHelper(Context c) {
        hookContext = c;
    }

    /**
     * The context is stored only when the instance is first created; later calls with a different
     * context keep the original one but still refresh the adapter.
     */
    public static BTCheckInHelper getInstance(Context c) {
        if (instance == null) {
            instance = new BTCheckInHelper(c);
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return instance;
    }

    /**
     * The finally block clears the listener even if cancel throws; afterwards every field and the
     * shared instance are null, so this object must not be reused.
     */
    public void dispose() {
        try {
            if (acceptThread != null) {
                acceptThread.cancel();
            }
        } finally {
             acceptThread = null;
        }
        bluetoothAdapter = null;
        hookContext = null;
        instance = null;
    }

    /**
     * Returns true only when a company tool exists with proximity enabled, an adapter is present,
     * there is a current event and an authenticated user, and that user is neither staff nor
     * marked present; any missing piece yields false.
     */
    public boolean isEligibleToPublishCheckIn() {
        CompanyTool tool = GlobalContents.getCompanyTool(hookContext);
        boolean toPublish = false;

        if (tool != null) {
            boolean toPublishFlag = tool.isProximity();
            boolean isDeviceCompatible = bluetoothAdapter != null;

            GlobalContents c = GlobalContents.getGlobalContents(hookContext);

            Event e = c.getCurrentEvent();
            Person p = c.getAuthenticatedUser();
            if (e != null) {

                if (p != null) {
                    toPublish = toPublishFlag && isDeviceCompatible && !p.isStaff(hookContext) && !p.isPresent();
                }
            }
        }

        return toPublish;
    }

    /**
     * Adds the adapter-enabled check to eligibility; the null check comes first so isEnabled is
     * never called on a missing adapter.
     */
    public boolean canStartPublish() {
        return bluetoothAdapter != null && isEligibleToPublishCheckIn() && bluetoothAdapter.isEnabled();
    }

    /**
     * Performs no eligibility check of its own, so callers are expected to consult canStartPublish
     * first; with no authenticated user nothing happens.
     */
    public void startPublishing() {
        GlobalContents c = GlobalContents.getGlobalContents(hookContext);
        Person p = c.getAuthenticatedUser();

        if (p != null) {
            // One listener at a time, held until dispose or the next start
            if (acceptThread != null) {
                acceptThread.cancel();
            }
            acceptThread = new AcceptThread(p);
            acceptThread.start();
        }
    }

    /**
     * Runs the blocking accept loop off the caller's thread; stopping it relies on closing the
     * server socket, which makes accept throw.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread(Person _p) {
            // Use a temporary object that is later assigned to mmServerSocket,
            // because mmServerSocket is final
            BluetoothServerSocket tmp = null;

            try {
                // Renames the local adapter to the person's ID so scanning devices see that ID as
                // the device name.
                bluetoothAdapter.setName(String.valueOf(_p.getPersonID()));
                tmp = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(String.valueOf(_p.getPersonID()), UUID.fromString(makeUUID()));
            } catch (IOException e) { }
            // Stays null if opening the listener failed, in which case run returns at once and
            // cancel does nothing.
            mmServerSocket = tmp;
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            // Keep listening until exception occurs or a socket is returned (none if it could not open)
            while (mmServerSocket != null) {
                try {
                    // Blocks until a peer connects or the socket is closed; a close from cancel
                    // surfaces here as an IOException and ends the thread.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    return;
                }

                // If a connection was accepted
                if (socket != null) {
                    try {
                        // After one accepted connection the listener is closed, so only a single
                        // connection is ever taken per thread.
                        mmServerSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        /** Will cancel the listening socket, and cause the thread to finish */
        public void cancel() {
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Returns the UUID text with the event ID zero-padded to 12 digits as its last group; for
     * example event 42 becomes "...-000000000042". IDs of 12 or more digits get no padding, and
     * with no current event an empty string is returned.
     */
    private String makeUUID() {
        String toReturn = "";

        GlobalContents cnt = GlobalContents.getGlobalContents(hookContext);
        Event e = cnt.getCurrentEvent();
        if (e != null) {
            String id = String.valueOf(e.getEventID());
            StringBuilder sb = new StringBuilder();
            sb.append(id);
            sb.reverse();

            // Left-pad the event id with zeros to 12 digits
            int remaining = 12 - id.length();
            for (; remaining > 0; remaining--) {
                sb.append("0");
            }

            sb.reverse();
            toReturn = "68BDA01F-6094-46C6-8339-" + sb.toString();
        }

        return toReturn;
    }
}
