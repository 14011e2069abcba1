package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Loads an event's schedule (activities and the user's meetings) in one request, and stores it
 * for the schedule screens, which read only the local database.
 */
public class LectureService {

    public static final String SELECTION_PERSONAL = "personal";
    public static final String SELECTION_ALL = "all";

    private EventBus bus;
    private Calls calls;
    // Saves run on the ASYNC pool; one at a time, so two saves of one reply don't interleave
    private final Object saveLock = new Object();

    public LectureService(EventBus bus) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    // ----------------- Interface --------------------------

    public interface Calls {
        /**
         * selection is "personal" (the activities the user joined) or "all" (every approved
         * activity of the event). Both bring the user's meetings; a null token is left out
         * (anonymous browsing of "all").
         */
        @GET("?action=event.schedule.find")
        Call<LectureMeetingList> find(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID,
                                      @Query("selection") String selection);
    }

    /**
     * The reply's data[0]: the event's lectures and the user's meetings.
     */
    public static class LectureMeetingList {
        public List<Lecture> lectures;
        public List<Meeting> meetings;
    }

    // ----------------- Subscribers ------------------------

    /**
     * Posts LectureMeetingListEvent for every HTTP reply (UnauthorizedEvent too on a 401), and
     * LectureErrorEvent when the request fails.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLectureList(final LoadLectureListEvent ev) {
        String tokenID = ev.user == null ? null : ev.user.getTokenID();
        String selection = (ev.personal && ev.user != null) ? SELECTION_PERSONAL : SELECTION_ALL;

        calls.find(tokenID, ev.event.getEventID(), selection)
                .enqueue(new Callback<LectureMeetingList>() {
                    @Override
                    public void onResponse(Call<LectureMeetingList> call, Response<LectureMeetingList> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        bus.post(new LectureMeetingListEvent(response, ev.user, ev.event));
                    }

                    @Override
                    public void onFailure(Call<LectureMeetingList> call, Throwable t) {
                        bus.post(new LectureErrorEvent(t));
                    }
                });
    }

    /**
     * Writes a reply to the database, then posts LectureMeetingListSavedEvent (LectureErrorEvent
     * on a database error). A reply without a body is ignored.
     *
     * Lectures: a general list ("all") replaces the event's stored lectures; a personal
     * list is written over them and the event's other stored lectures are kept, marked "-1" (not
     * joined). Meetings: the event's stored meetings are replaced either way. The lectures' tags
     * and speakers are stored too.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveLectureMeetingList(final LectureMeetingListSaveEvent ev) {
        if (ev.response == null || ev.response.body() == null || ev.event == null || ev.context == null) {
            return;
        }
        final LectureMeetingList list = ev.response.body();
        final int eventID = ev.event.getEventID();
        final DatabaseHelper dbHelper = ContentHelper.getDbHelper(ev.context);
        // The list asked for decides: ev.personal is the screen's mode when the reply came
        final boolean personal = SELECTION_PERSONAL.equals(ev.response.raw().request().url().queryParameter("selection"));

        try {
            synchronized (saveLock) {
                final Dao<Lecture, Integer> lectureDao = dbHelper.getLectureDao();
                lectureDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        saveLectures(dbHelper, lectureDao, list.lectures, eventID, personal);
                        saveMeetings(dbHelper, list.meetings, eventID);
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            bus.post(new LectureErrorEvent(e));
            return;
        }
        bus.post(new LectureMeetingListSavedEvent());
    }

    private void saveLectures(DatabaseHelper dbHelper, Dao<Lecture, Integer> lectureDao,
                              List<Lecture> lectures, int eventID, boolean personal) throws SQLException {
        Set<Integer> received = new HashSet<>();
        Dao<Tag, Integer> tagDao = null;

        if (lectures != null) {
            for (Lecture lecture : lectures) {
                if (lecture == null) {
                    continue;
                }
                lecture.setEventID(eventID);
                lecture.prepareToSave();
                lectureDao.createOrUpdate(lecture);
                received.add(lecture.getActivityID());

                // tracks for the schedule filter
                if (lecture.getTags() != null) {
                    for (Tag tag : lecture.getTags()) {
                        if (tag != null) {
                            if (tagDao == null) {
                                tagDao = dbHelper.getTagDao();
                            }
                            tagDao.createOrUpdate(tag);
                        }
                    }
                }

                SpeakerService.savePeople(dbHelper, lecture.getSpeakers());
            }
        }

        // stored lectures of the event that the reply does not hold
        for (Lecture stored : lectureDao.queryForEq("eventID", eventID)) {
            if (!received.contains(stored.getActivityID())) {
                if (personal) {
                    stored.setApproved("-1");
                    lectureDao.update(stored);
                } else {
                    lectureDao.delete(stored);
                }
            }
        }
    }

    private void saveMeetings(DatabaseHelper dbHelper, List<Meeting> meetings, int eventID) throws SQLException {
        Dao<Meeting, Integer> meetingDao = dbHelper.getMeetingDao();
        Set<Integer> received = new HashSet<>();

        if (meetings != null) {
            for (Meeting meeting : meetings) {
                if (meeting == null) {
                    continue;
                }
                meeting.setEventID(eventID);
                meeting.prepareToSave();
                meetingDao.createOrUpdate(meeting);
                received.add(meeting.getMeetingID());
            }
        }

        for (Meeting stored : meetingDao.queryForEq("eventID", eventID)) {
            if (!received.contains(stored.getMeetingID())) {
                meetingDao.delete(stored);
            }
        }
    }

    // ----------------- Events -----------------------------

    /**
     * personal: the user's own agenda; otherwise every activity of the event. Without a user the
     * general list is asked for.
     */
    public static class LoadLectureListEvent {
        public Person user = null;
        public Event event = null;
        public boolean personal = true;

        public LoadLectureListEvent(Person user, Event event, boolean personal) {
            this.user = user;
            this.event = event;
            this.personal = personal;
        }
    }

    /**
     * Any HTTP reply; body() is null for an error status.
     */
    public static class LectureMeetingListEvent {
        public Response<LectureMeetingList> response = null;
        public Person user = null;
        public Event event = null;

        public LectureMeetingListEvent(Response<LectureMeetingList> response, Person user, Event event) {
            this.response = response;
            this.user = user;
            this.event = event;
        }
    }

    public static class LectureMeetingListSaveEvent {
        public Response<LectureMeetingList> response = null;
        public boolean personal = true;
        public Person user = null;
        public Event event = null;
        public Context context = null;

        public LectureMeetingListSaveEvent(Response<LectureMeetingList> response, boolean personal,
                                           Person user, Event event, Context context) {
            this.response = response;
            this.personal = personal;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    public static class LectureMeetingListSavedEvent {}

    /**
     * A failed request (transport or unreadable reply) or a failed save.
     */
    public static class LectureErrorEvent {
        public Throwable throwable = null;

        public LectureErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
