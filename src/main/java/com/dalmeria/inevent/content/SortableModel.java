package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the items the schedule shows side by side (Lecture and Meeting). It holds the columns
 * both share, and orders the items by start time, then by end time.
 *
 * Dates are epoch seconds kept as strings, as on the wire, so the schedule's queries compare them
 * as text (all dates after 2001 have ten digits, so text order is time order).
 */
public abstract class SortableModel extends AbstractModel implements Comparable<SortableModel> {

    @DatabaseField
    protected int eventID;
    @DatabaseField
    protected String dateBegin;
    @DatabaseField
    protected String dateEnd;

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getDateBegin() {
        return dateBegin;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    /**
     * Start time in epoch seconds, 0 when the stored value is missing or not a number.
     */
    public long getDate() {
        return toSeconds(dateBegin);
    }

    /**
     * End time in epoch seconds, 0 when missing.
     */
    public long getDateEndSeconds() {
        return toSeconds(dateEnd);
    }

    @Override
    public int compareTo(SortableModel other) {
        int result = compare(getDate(), other.getDate());
        if (result == 0) {
            result = compare(getDateEndSeconds(), other.getDateEndSeconds());
        }
        return result;
    }

    private static int compare(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    private static long toSeconds(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
