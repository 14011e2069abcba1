package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Throttles reloads: remembers, per key, when the last update was allowed.
 */
public class UpdateManager {

    private static final String PREFERENCES = "UpdateManager";
    public static final long DEFAULT_INTERVAL = 75000L;

    /**
     * True when the last recorded update of key is older than millis (or none was recorded);
     * then now is recorded.
     */
    public static synchronized boolean shouldUpdate(String key, Context context, long millis) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = preferences.getLong(key, 0L);
        // A time in the future (clock turned back) counts as stale.
        if (last == 0L || now - last > millis || last > now) {
            preferences.edit().putLong(key, now).apply();
            return true;
        }
        return false;
    }

    public static boolean shouldUpdate(String key, Context context) {
        return shouldUpdate(key, context, DEFAULT_INTERVAL);
    }

    /**
     * Forgets every recorded time, so the next check of each key allows an update.
     */
    public static synchronized void reset(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
