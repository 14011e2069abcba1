package com.dalmeria.inevent.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The device's push registration id, asked for once and kept in SharedPreferences.
 * Blocks while registering: call it off the main thread.
 */
public class ConfigureGcm {

    private static final String TAG = "ConfigureGcm";
    private static final String PREFS = "gcm";
    private static final String KEY_REGISTRATION_ID = "registrationID";
    // Sender id (project number) of the push project; the real one is not in the tree
    private static final String SENDER_ID = "0";

    private static ConfigureGcm instance;

    private ConfigureGcm() {
    }

    public static synchronized ConfigureGcm getInstance() {
        if (instance == null) {
            instance = new ConfigureGcm();
        }
        return instance;
    }

    /**
     * The cached id, or a new one from the push service; "" if registering failed.
     */
    public synchronized String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(KEY_REGISTRATION_ID, "");
        if (!registrationId.isEmpty()) {
            return registrationId;
        }

        try {
            registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
        } catch (IOException e) {
            Log.w(TAG, "Push registration failed", e);
            return "";
        }
        if (registrationId == null) return "";

        prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        return registrationId;
    }
}
