/*
 * Connects to a BLE printer, finds its write characteristic and sends each attendee's label data
 * to it. The constructor starts the GATT connection and shows a wait dialog; the callback then
 * discovers services, stores the characteristic and dismisses the dialog, or shows an error and
 * finishes the activity on any failure. print only works once that characteristic is set, and
 * close releases the connection when the screen ends.
 */
package com.dalmeria.inevent.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Classe que abstrai o uso do aparelho BLE do tablet. Não mexa aqui!
 */
public class PrinterHelper {

    /**
     * Set by connectGatt in the constructor and again by the callback once connected; stays null
     * below Android 4.3.
     */
    private BluetoothGatt gatt;
    /**
     * Assigned only in onServicesDiscovered; while null, print silently does nothing.
     */
    private BluetoothGattCharacteristic characteristic;
    private ProgressDialog progressDialog;
    private BluetoothGattCallback bgc;

    public PrinterHelper(BluetoothDevice printer, Activity activity) {
        // Can only use BLE starting from Android 4.3
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setupBluetoothGattCallbacks(activity);
            // The callback must exist before this call because it is passed in; autoConnect true
            // lets the system connect when the printer becomes available.
            gatt = printer.connectGatt(activity, true, bgc);
            // Shown until service discovery finishes; it cannot be dismissed by touching outside.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Hashes the user ID followed by a fixed suffix with MD5 and prefixes the hex digest, so user
     * "7" named "Ana" gives "<32 hex digits>|7|Ana".
     */
    private String buildMessage(String userId, String name) {
        String encrypted = null;

        try {
            // Generate MD5 hash
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update((userId + "027d8fd50").getBytes());
            // The %032x format restores leading zeros that BigInteger drops, keeping the digest
            // exactly 32 characters.
            encrypted = String.format("%032x", new BigInteger(1, md.digest()));

            // Return '<MD5 hashcode>|<user ID>|<name>'
            return encrypted + "|" + userId + "|" + name;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when MD5 is unavailable, so the result is null in that case.
        return encrypted;

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void print(Person p) {
        if(characteristic != null) {
            characteristic.setValue(buildMessage(String.valueOf(p.getPersonID()), p.getName()));
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Releases the printer's connection, when its screen ends.
     */
    public void close() {
        // Safe to call on old Android versions where no connection was ever opened.
        if (gatt != null) gatt.close();
    }

    @SuppressLint("NewApi")
    private void setupBluetoothGattCallbacks(final Activity activity) {

        // We will gather the connected Bluetooth GATT in this callback. This will
        // allow us to send information to the BLE printer.
        bgc = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // A clean disconnect also reports success: only a connected link is discovered
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("BLE", "start discover");
                    gatt.discoverServices();
                    // Keeps the connected GATT instance so later writes go through the same
                    // connection.
                    PrinterHelper.this.gatt = gatt;
                } else {
                    Log.d("BLE", "error discover");
                    gatt.disconnect();
                    ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
                    activity.finish();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.d("BLE", "onServicesDiscovered");

                // Dismissed on every discovery outcome, success or error, so the dialog never
                // outlives this step.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // get characteristic when UUID matches RX/TX UUID
                    BluetoothGattService service = gatt.getService(BLE.SERVICE_UUID);
                    // A printer lacking the expected service yields null here, which is handled as
                    // a failed connection just below.
                    characteristic = service != null ? service.getCharacteristic(BLE.CHARACTERISTIC_UUID) : null;

                    if (characteristic == null) {
                        Log.d("BLE", "Connection failed!");
                        ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
                        activity.finish();
                    }

                } else {
                    Log.d("BLE", "onServicesDiscovered error");
                    ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
                    activity.finish();
                }
            }
        };
    }
}
