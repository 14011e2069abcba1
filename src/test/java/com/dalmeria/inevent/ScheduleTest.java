/*
 * Each check asks the server for event.schedule.find and groups the lectures by local start date
 * as dd/MM. It then compares those names, in order, with the rows of the pager page on screen for
 * the selected day tab. Helpers act through the UI: select() taps a day tab and runs frame() so
 * the pager settles before page() picks the visible child by the pager's scroll offset. saves()
 * counts saved-list events in the shared events list, which tests clear before the action they
 * measure. Tests that change the default time zone restore it in a finally block.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Schedule tab: each day's activities, the personal agenda and the full schedule, tracks, the month of a long event, and the screens its rows open. */
public class ScheduleTest extends AppTest {

    private EventActivity schedule(int eventID) {
        EventActivity activity = enter(null, eventID);
        tab(activity, EventActivity.Type.SCHEDULE);
        later(300);
        return activity;
    }

    /** Runs the frames that the pager's scroll and the layout wait for. */
    private static void frame(EventActivity activity) {
        later(500);
        View root = activity.getWindow().getDecorView();
        // Drawing the whole decor view into a bitmap of its own size runs the layout and drawing
        // the pager waits on. Bitmap.createBitmap throws if the view has zero width or height.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The pager's page on screen. */
    private static View page(EventActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        int i = 0;
        // The page on screen is the child whose left edge equals the pager's scroll offset. If
        // none does, getChildAt runs past the last child and returns null, ending in a
        // NullPointerException.
        while (pager.getChildAt(i).getLeft() != pager.getScrollX()) {
            i++;
        }
        return pager.getChildAt(i);
    }

    private static List<String> names(EventActivity activity) {
        return texts(page(activity), R.id.scheduleName);
    }

    private static boolean shows(EventActivity activity, String title) {
        // String.valueOf turns a null title into "null", so a missing title fails the match
        // instead of throwing.
        return title.equals(String.valueOf(activity.getSupportActionBar().getTitle())) && !names(activity).isEmpty();
    }

    private static boolean free(EventActivity activity) {
        return texts(page(activity), R.id.textTitle).contains("Your agenda is free");
    }

    /** Schedule saves since the last clear: two a reply (the screen's, ApplicationSubscribers'). */
    private long saves() {
        return events.stream().filter(e -> e instanceof LectureService.LectureMeetingListSavedEvent).count();
    }

    private static void general(EventActivity activity) {
        // fabWheel switches to the full schedule; the wait ends once the title reads Full schedule
        // and the page has rows.
        activity.fabWheel.performClick();
        waitFor(() -> shows(activity, "Full schedule"));
    }

    private static String day(JsonObject lecture, String format) {
        // dateBegin is in seconds, so it is multiplied by 1000 and formatted in the current
        // default zone. For example, 86400 gives 02/01 in UTC but 01/01 in Pacific/Honolulu, ten
        // hours behind.
        return new SimpleDateFormat(format).format(new Date(lecture.get("dateBegin").getAsLong() * 1000L));
    }

    private static List<JsonObject> lectures(String query) {
        List<JsonObject> list = new ArrayList<>();
        // The lectures sit in the first element's lectures array; the query names the event and
        // may add a personal selection and token.
        for (JsonElement lecture : get("event.schedule.find&" + query).get(0).getAsJsonObject().getAsJsonArray("lectures")) {
            list.add(lecture.getAsJsonObject());
        }
        return list;
    }

    /**
     * Keeps the server's order, so comparing with the page also checks the order of its rows.
     */
    private static List<String> on(String date, List<JsonObject> lectures, Predicate<JsonObject> wanted) {
        List<String> names = new ArrayList<>();
        for (JsonObject lecture : lectures) {
            if (day(lecture, "dd/MM").equals(date) && wanted.test(lecture)) {
                names.add(lecture.get("name").getAsString());
            }
        }
        return names;
    }

    /** Taps the i-th day tab; its date ("dd/MM"). */
    private static String select(EventActivity activity, int i) {
        activity.tablayout.getTabAt(i).select();
        frame(activity);
        // The tab's date is read back from its custom view's dayNumber text, as shown there.
        return texts(activity.tablayout.getTabAt(i).getCustomView(), R.id.dayNumber).get(0);
    }

    /** Each day tab shows the wanted lectures of the server starting on its day. */
    private static void checkDays(EventActivity activity, List<JsonObject> lectures, Predicate<JsonObject> wanted) {
        for (int i = 0; i < activity.tablayout.getTabCount(); i++) {
            assertEquals(on(select(activity, i), lectures, wanted), names(activity));
        }
    }

    private static void openDay(EventActivity activity, JsonObject item) {
        // The loop has no body: its condition taps day tabs from the first until one shows the
        // item's date. If no tab has that date, getTabAt returns null and the loop ends in a
        // NullPointerException.
        for (int i = 0; !select(activity, i).equals(day(item, "dd/MM")); i++) {
        }
    }

    private static Intent tapRow(EventActivity activity, String name) {
        // A RecyclerView has children only for laid-out rows, so a row must be on screen to be
        // tapped. Every matching row is clicked, and the result is the next intent the activity
        // started, which is null if nothing matched.
        RecyclerView list = page(activity).findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), R.id.scheduleName).contains(name)) {
                list.getChildAt(i).performClick();
            }
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachActivityShowsOnItsDay() {
        // in a zone where one of them starts at midnight, and the event, from 23:00 to 08:00
        // there, has four dates
        TimeZone zone = TimeZone.getDefault();
        // setDefault changes the zone for the whole JVM, which is why the finally block restores
        // it for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        try {
            newUser("Day Reader", 101);
            EventActivity activity = schedule(101);
            // A new user's agenda starts empty, so the page first shows the free message.
            waitFor(() -> free(activity));
            select(activity, 0); // the first date, where the full schedule has the keynote
            general(activity);
            assertEquals(4, activity.tablayout.getTabCount());
            checkDays(activity, lectures("eventID=101"), lecture -> true);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void personalAndGeneralSwitchAndARefreshBringsTheServersChanges() throws Exception {
        Person user = newUser("Agenda Switcher", 101);
        EventActivity activity = schedule(101);
        waitFor(() -> free(activity) && activity.getSupportActionBar().getTitle().toString().equals("My agenda"));
        general(activity);
        String name = names(activity).get(0);
        // The first full-schedule row is opened and joined with buttonAction1. Its status reads In
        // your agenda once the server has taken it, and the server's personal list then starts
        // with it.
        Intent intent = tapRow(activity, name);
        LectureActivity lecture = start(LectureActivity.class, intent);
        TextView status = lecture.findViewById(R.id.itemStatus);
        lecture.findViewById(R.id.buttonAction1).performClick();
        waitFor(() -> status.getText().toString().equals("In your agenda"));
        assertEquals(name, lectures("eventID=101&selection=personal&tokenID=" + user.getTokenID()).get(0).get("name").getAsString());
        back();
        // Back returns to the personal agenda
        events.clear();
        activity.onBackPressed();
        // Back from the full schedule returns to the personal agenda. Two saves make one reply,
        // after which the page holds only the joined lecture.
        waitFor(() -> saves() == 2 && shows(activity, "My agenda") && names(activity).equals(List.of(name)));

        // left elsewhere: the full schedule, refreshed, has it no more in the agenda
        NetworkHelper.getRetrofit().create(LectureActivity.Calls.class).leave(user.getTokenID(), intent.getIntExtra("lectureID", 0)).execute();
        // The leave call went straight to the server, so the app learns of it only through the
        // full schedule's refresh, whose two saves are awaited.
        events.clear();
        general(activity);
        waitFor(() -> saves() == 2);
        // No row of the refreshed full schedule carries a status label, so nothing is still marked
        // as in the agenda.
        assertEquals(List.of(), texts(page(activity), R.id.scheduleStatus));
    }

    @Test
    public void aTrackFilterShowsThatTrackAndClearingItShowsAll() {
        newUser("Track Picker", 101);
        EventActivity activity = schedule(101);
        general(activity);
        List<JsonObject> lectures = lectures("eventID=101");
        filter(activity, "Cloud");
        // The tags' JSON text must contain "Cloud" with its quotes, so a tag such as "Cloud
        // Native" does not count.
        checkDays(activity, lectures, lecture -> lecture.get("tags").toString().contains("\"Cloud\""));
        // All tracks clears the filter, so every lecture must be back on its day.
        filter(activity, "All tracks");
        checkDays(activity, lectures, lecture -> true);
    }

    private static void filter(EventActivity activity, String track) {
        later(100);
        assertTrue(activity.getToolbar().getMenu().performIdentifierAction(R.id.item_filter, 0));
        AlertDialog dialog = dialog(0);
        ListView list = dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each dialog row is a TextView; the row whose text equals the track is checked, and
            // the positive button applies the choice.
            if (((TextView) row).getText().toString().equals(track)) {
                list.performItemClick(row, i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aYearLongEventShowsItsMonthAndATappedDayOpensIt() {
        // in a zone ahead of UTC, where a day's midnight is the day before's in UTC
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            tapADayOfTheYearLongEvent();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void tapADayOfTheYearLongEvent() {
        newUser("Year Planner", 102);
        EventActivity activity = schedule(102);
        activity.fabWheel.performClick();
        // The full schedule's save must arrive before the calendar is opened.
        await(LectureService.LectureMeetingListSavedEvent.class);
        activity.toolbarCalendar.performClick();
        assertEquals(View.VISIBLE, activity.calendarLayout.getVisibility());

        List<JsonObject> lectures = lectures("eventID=102");
        JsonObject first = lectures.get(0);
        // The first lecture's start, compared with now, sets the direction: back for the past,
        // forward for the future.
        boolean past = first.get("dateBegin").getAsLong() * 1000L < System.currentTimeMillis();
        // At most 24 taps, so the loop ends even if the month is never reached; the assertion
        // after it then fails.
        for (int i = 0; i < 24 && !activity.month.getText().toString().equals(day(first, "MMMM yyyy")); i++) {
            (past ? activity.monthBack : activity.monthForward).performClick();
        }
        assertEquals(day(first, "MMMM yyyy"), activity.month.getText().toString());

        // the day's cell: under a row of day names, the weeks from Sunday
        frame(activity);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(first.get("dateBegin").getAsLong() * 1000L);
        // The cell index is the day's offset from the first of the month plus the first's weekday
        // counted from Sunday. For example, with the 10th and a month starting on Wednesday (4
        // minus SUNDAY 1), the cell is 9 + 3 = 12, giving column 5 and row 1. x is then 5.5/7 of
        // the width and y is 2.5/7 of the height: the +1 skips the day-name row, 0.5 centres the
        // point, and seven equal rows are assumed.
        int cell = date.get(Calendar.DAY_OF_MONTH) - 1;
        date.set(Calendar.DAY_OF_MONTH, 1);
        cell += date.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        float x = (cell % 7 + 0.5f) * activity.calendarView.getWidth() / 7, y = (cell / 7 + 1.5f) * activity.calendarView.getHeight() / 7;
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap on that cell.
        activity.calendarView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.calendarView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        frame(activity);
        // The tap closes the calendar, puts the month's name in the toolbar and opens the tapped
        // day.
        assertEquals(View.GONE, activity.calendarLayout.getVisibility());
        assertEquals(day(first, "MMMM"), activity.toolbarCalendarTitle.getText().toString());
        assertEquals(on(day(first, "dd/MM"), lectures, lecture -> true), names(activity));
    }

    @Test
    public void anActivityOpensLectureActivityAndAMeetingMeetingSingleActivity() {
        Person user = signIn("ana@example.com");
        EventActivity activity = schedule(101);
        // The meeting is the first entry of the meetings array in this user's personal selection.
        JsonObject meeting = get("event.schedule.find&eventID=101&selection=personal&tokenID=" + user.getTokenID())
                .get(0).getAsJsonObject().getAsJsonArray("meetings").get(0).getAsJsonObject();
        openDay(activity, meeting);
        waitFor(() -> names(activity).contains("Meeting"));
        Intent intent = tapRow(activity, "Meeting");
        // The Meeting row opens MeetingSingleActivity with that meetingID. Since this user set the
        // meeting up, the status says so and the people line starts with the user's name.
        assertEquals(meeting.get("meetingID").getAsInt(), intent.getIntExtra("meetingID", 0));
        View screen = start(MeetingSingleActivity.class, intent).getWindow().getDecorView();
        assertEquals(List.of("You set up this meeting"), texts(screen, R.id.itemStatus));
        assertTrue(texts(screen, R.id.itemPeople).get(0).startsWith("With Ana Souza\n"));
        back();

        JsonObject lecture = lectures("eventID=101").get(0);
        openDay(activity, lecture);
        intent = tapRow(activity, lecture.get("name").getAsString());
        // A lecture row opens LectureActivity instead, showing the server's description and the
        // speakers line.
        assertEquals(LectureActivity.class.getName(), intent.getComponent().getClassName());
        screen = start(LectureActivity.class, intent).getWindow().getDecorView();
        assertEquals(List.of(lecture.get("description").getAsString()), texts(screen, R.id.itemDescription));
        assertEquals(List.of("Speakers: Eva Rocha"), texts(screen, R.id.itemPeople));
    }

    @Test
    public void theActivityWithinTheHourIsOnItsDayAndListsItsQuestions() {
        signIn("eva@example.com");
        EventActivity activity = schedule(103);
        // Opens the day of event 103's first lecture, where the Q&A row must appear.
        openDay(activity, lectures("eventID=103").get(0));
        waitFor(() -> names(activity).contains("Partners live Q&A"));
        LectureActivity screen = start(LectureActivity.class, tapRow(activity, "Partners live Q&A"));
        Menu menu = screen.toolbar.getMenu();
        // The Questions item reaches the menu only later, so the wait polls for Menu.FIRST + 1
        // before reading its title. Performing the item must open a dialog.
        waitFor(() -> menu.findItem(Menu.FIRST + 1) != null);
        assertEquals("Questions", menu.findItem(Menu.FIRST + 1).getTitle().toString());
        assertTrue(menu.performIdentifierAction(Menu.FIRST + 1, 0));
        dialog(0);
    }

    @Test
    public void aLateReplyIsSavedAsTheListItAnswered() throws Exception {
        // the screen switched to the full schedule while its personal refresh was on the way:
        // each reply is saved once on its own, then as the screen's mode (general) asks
        Person user = newUser("Late Reply", 101);
        // Holds the two load replies so the later passes can save them again.
        Response[] replies = new Response[2];
        // Passes 0 and 1 each post a load request and keep the raw reply; passes 2 and 3 post a
        // save of those replies with the flag false. After each pass the save count must reach 1,
        // 2, 3 and 4 in turn, so each step saves exactly once.
        for (int i = 0; i < 4; i++) {
            if (i < 2) {
                EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, event(101), i == 1));
                replies[i] = await(LectureService.LectureMeetingListEvent.class).response;
            } else {
                EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(replies[i - 2], false, user, event(101), app()));
            }
            // done is a new final copy for each pass, because the lambda cannot capture the
            // changing i.
            long done = i + 1;
            waitFor(() -> saves() == done);
        }
        // Every lecture in the server's full list must end up in the local table for event 101.
        assertEquals(lectures("eventID=101").size(), (int) db(db -> db.getLectureDao().queryForEq("eventID", 101).size()));
    }
}
