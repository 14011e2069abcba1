// Replacement of compact-calendar-view 1.x's CalendarDayEvent (the library is not served): a
// marked time and the colour of its dot.
package com.github.sundeepk.compactcalendarview.domain;

public class CalendarDayEvent {

    private final long timeInMillis;
    private final int color;

    public CalendarDayEvent(long timeInMillis, int color) {
        this.timeInMillis = timeInMillis;
        this.color = color;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public int getColor() {
        return color;
    }
}
