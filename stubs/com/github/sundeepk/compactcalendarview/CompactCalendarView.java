// Replacement of compact-calendar-view 1.x's CompactCalendarView (the library is not served), with
// the members the app calls: a month grid (Sunday first) with a dot under each day that has events,
// a tap reports the day, a fling or showNext/PreviousMonth changes the month.
package com.github.sundeepk.compactcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.sundeepk.compactcalendarview.domain.CalendarDayEvent;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompactCalendarView extends View {

    public interface CompactCalendarViewListener {
        void onDayClick(Date dateClicked);

        void onMonthScroll(Date firstDayOfNewMonth);
    }

    private final Calendar month = Calendar.getInstance();
    private final Calendar selected = Calendar.getInstance();
    /** Local midnight (ms) of each day with events -> dot colour. */
    private final Map<Long, Integer> events = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final float density;
    private CompactCalendarViewListener listener;

    public CompactCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
        setCurrentDate(new Date());
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int column = (int) (e.getX() * 7 / getWidth());
                int row = (int) (e.getY() * 7 / getHeight()) - 1;
                int day = row * 7 + column + 1 - firstColumn();
                if (row >= 0 && day >= 1 && day <= month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    selected.setTime(month.getTime());
                    selected.set(Calendar.DAY_OF_MONTH, day);
                    invalidate();
                    if (listener != null) {
                        listener.onDayClick(selected.getTime());
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Here a fling changes the month at once, without the sliding scroll of the
                // library's own view.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX < 0) {
                        showNextMonth();
                    } else {
                        showPreviousMonth();
                    }
                }
                return true;
            }
        });
    }

    public void setListener(CompactCalendarViewListener listener) {
        this.listener = listener;
    }

    /** Shows the date's month with the date selected. */
    public void setCurrentDate(Date date) {
        selected.setTime(date);
        toMidnight(selected);
        month.setTime(selected.getTime());
        month.set(Calendar.DAY_OF_MONTH, 1);
        invalidate();
    }

    public void showNextMonth() {
        scroll(1);
    }

    public void showPreviousMonth() {
        scroll(-1);
    }

    public void addEvents(List<CalendarDayEvent> list) {
        Calendar day = Calendar.getInstance();
        for (CalendarDayEvent event : list) {
            day.setTimeInMillis(event.getTimeInMillis());
            toMidnight(day);
            events.put(day.getTimeInMillis(), event.getColor());
        }
        invalidate();
    }

    public void removeAllEvents() {
        events.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : (int) (7 * Math.min(width / 7f, 40 * density));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f, cellHeight = getHeight() / 7f;
        String[] names = new DateFormatSymbols().getShortWeekdays();
        Calendar today = Calendar.getInstance();
        toMidnight(today);
        Calendar day = (Calendar) month.clone();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int cell = 0; cell < 7 * 7; cell++) {
            int row = cell / 7, column = cell % 7;
            float x = (column + 0.5f) * cellWidth, y = (row + 0.5f) * cellHeight;
            paint.setColor(Color.DKGRAY);
            if (row == 0) {
                paint.setFakeBoldText(true);
                canvas.drawText(names[column + 1].substring(0, 1), x, y + paint.getTextSize() / 3, paint);
                paint.setFakeBoldText(false);
                continue;
            }
            int number = (row - 1) * 7 + column + 1 - firstColumn();
            if (number < 1 || number > days) {
                continue;
            }
            day.set(Calendar.DAY_OF_MONTH, number);
            float radius = Math.min(cellWidth, cellHeight) * 0.4f;
            if (day.getTimeInMillis() == selected.getTimeInMillis()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawCircle(x, y, radius, paint);
            } else if (day.getTimeInMillis() == today.getTimeInMillis()) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, radius, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(number), x, y + paint.getTextSize() / 3, paint);
            Integer color = events.get(day.getTimeInMillis());
            if (color != null) {
                paint.setColor(color);
                canvas.drawCircle(x, y + radius * 0.75f, 2.5f * density, paint);
            }
        }
    }

    /** Column (0 = Sunday) of the shown month's first day. */
    private int firstColumn() {
        return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private void scroll(int months) {
        month.add(Calendar.MONTH, months);
        invalidate();
        if (listener != null) {
            listener.onMonthScroll(month.getTime());
        }
    }

    private static void toMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
