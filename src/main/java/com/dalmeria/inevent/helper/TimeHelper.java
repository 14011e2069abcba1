/*
 * Formats a date relative to now in steps of at least a minute, such as "5 minutes ago". A null
 * date gives an empty string, and context is not used.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Relative dates for lists ("5 minutes ago", "in 2 hours", "Yesterday").
 */
public class TimeHelper {

    public static String fromNow(Date date, Context context) {
        if (date == null) return "";
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
