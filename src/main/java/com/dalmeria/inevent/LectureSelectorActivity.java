/*
 * Offers the current event's activities by name and returns the picked one's id as the result
 * code. onCreate presets the result and lists the activities from the database. Only when that
 * list is empty and an event is current does it subscribe to EventBus and post a
 * LoadLectureListEvent; each LectureMeetingListSavedEvent then lists again from the database. The
 * lectures field and the adapter hold the same order, so a tapped position maps back to its
 * activity.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.LectureService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current event's activities kept in the database, else its general schedule asked
 * for (LectureService). The chosen activity's id is the result code (EventActivity reads it so);
 * -1 means none was chosen.
 */
public class LectureSelectorActivity extends AppCompatActivity {

    /**
     * Replaced whole by each query in list() and matched to the adapter's names by position.
     */
    private List<Lecture> lectures = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_selector);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.lecture_selector_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Back or Home leaves without a choice
        setResult(-1);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(R.id.textEmpty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The activity id itself is the result code; for example, tapping the second row
                // of activities 7 and 9 returns 9.
                setResult(lectures.get(position).getActivityID());
                finish();
            }
        });
        Event event = GlobalContents.getGlobalContents(this).getCurrentEvent();
        if (!list() && event != null) {
            // none saved: the event's general schedule is asked for, as ScheduleFragment does,
            // and listed once saved (ApplicationSubscribers saves each reply)
            EventBusHelper.register(EventBus.getDefault(), this);
            EventBus.getDefault().post(new LectureService.LoadLectureListEvent(
                    GlobalContents.getGlobalContents(this).getAuthenticatedUser(), event, false));
        }
    }

    /** Lists the event's activities kept in the database; false when there are none. */
    private boolean list() {
        Event event = GlobalContents.getGlobalContents(this).getCurrentEvent();
        try {
            if (event != null) {
                // Filtered to the event and ordered by dateBegin ascending, so the rows follow the
                // schedule.
                lectures = ContentHelper.getDbHelper(this).getLectureDao().queryBuilder()
                        .orderBy("dateBegin", true).where().eq("eventID", event.getEventID()).query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Cleared and refilled so that a repeat call after a save does not duplicate rows. With no
        // event, or a failed query, the previous lectures are listed again.
        adapter.clear();
        for (Lecture lecture : lectures) {
            adapter.add(lecture.getName());
        }
        return !lectures.isEmpty();
    }

    /**
     * Runs on the main thread because list() changes the adapter behind the ListView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleSaved(LectureService.LectureMeetingListSavedEvent ev) {
        list();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops save events from reaching this activity after it is gone.
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes with the -1 set in onCreate, meaning no choice.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
