package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Per-event settings. duration tells how the schedule is laid out: one page per day ("week")
 * or a month calendar ("year").
 */
@DatabaseTable(tableName = "eventTool")
public class EventTool extends AbstractModel {

    public enum Duration {
        week, year
    }

    @DatabaseField(generatedId = false, id = true)
    private int eventID;
    @DatabaseField
    private String duration;

    public EventTool() {
    }

    /**
     * Default tool used while the event has none stored: week true gives the day-by-day
     * schedule, false the yearly calendar.
     */
    public EventTool(int eventID, boolean week) {
        this.eventID = eventID;
        this.duration = week ? Duration.week.name() : Duration.year.name();
    }

    public int getEventID() {
        return eventID;
    }

    /**
     * week for any value other than "year".
     */
    public Duration getDuration() {
        if (Duration.year.name().equals(duration)) {
            return Duration.year;
        }
        return Duration.week;
    }
}
