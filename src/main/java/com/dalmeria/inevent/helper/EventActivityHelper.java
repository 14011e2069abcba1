package com.dalmeria.inevent.helper;

/**
 * State shared by EventActivity and the screens it opens.
 */
public class EventActivityHelper {

    private static final EventActivityHelper helper = new EventActivityHelper();

    /**
     * True while a selector opened from the schedule is showing.
     */
    public boolean inSchedule = false;

    public static EventActivityHelper getHelper() {
        return helper;
    }
}
