package com.dalmeria.inevent.helper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dates on the server are wall-clock times stored as UTC; this moves a local
 * calendar's fields (year .. millisecond) onto a UTC calendar.
 */
public class UTCDate {

    public static Calendar convert(Calendar calendar) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(Calendar.ERA, calendar.get(Calendar.ERA));
        utc.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        utc.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
        // read back once so later add() calls work on computed fields
        utc.getTimeInMillis();
        return utc;
    }
}
