/*
 * Lists the current event's speakers, showing saved data at once and replacing it when the
 * server's list arrives. onCreate fills the adapter from the database; each onResume registers on
 * the EventBus and asks SpeakerService for the list, whose answer comes back as a SpeakerListEvent
 * or SpeakerErrorEvent on the main thread. A reply without a body, or an error, shows the saved
 * speakers again with a snackbar. show is the one place rows are replaced.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SpeakerService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The speakers of the current event, from the server (SpeakerService; ApplicationSubscribers saves
 * them), else the ones the saved activities of the event name. A tap opens the person.
 */
public class SpeakersActivity extends ToolbarActivity {

    private ListView listView;
    private TextView textEmpty;
    /**
     * Shared by the list and show; a tapped row is read back from it by position.
     */
    private PersonListAdapter adapter;
    private Event event;
    /**
     * May be null; onResume then sends a null token.
     */
    private Person user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        listView = (ListView) findViewById(R.id.listView);
        textEmpty = (TextView) findViewById(R.id.textEmpty);
        adapter = new PersonListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Person person = adapter.getItem(position);
                GlobalContents.getGlobalContents(SpeakersActivity.this).setCurrentPerson(person);
                Intent intent = new Intent(SpeakersActivity.this, PersonActivity.class);
                intent.putExtra("personID", person.getPersonID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(SpeakersActivity.this);
            }
        });
        getSupportActionBar().setTitle(GlobalContents.getCompanyTool(this)
                .getTabText("speaker", getString(R.string.speakers_title)));
        textEmpty.setText(R.string.speakers_empty);
        // Saved speakers show before any network answer, so the list is filled even offline.
        show(loadFromDB());
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        // Asked on every resume, so coming back from a person's screen loads the list again.
        EventBus.getDefault().post(new SpeakerService.LoadSpeakerListEvent(user != null ? user.getTokenID() : null, event));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused, so a list arriving after the screen has left is not delivered
        // to it.
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeakerList(SpeakerService.SpeakerListEvent ev) {
        if (ev.response.body() != null) {
            // The server's list is shown in the order it came, not sorted like the saved one.
            show(ev.response.body());
        } else {
            // A reply without a body is handled as an error; the null event is not read there.
            onSpeakerError(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeakerError(SpeakerService.SpeakerErrorEvent ev) {
        show(loadFromDB());
        SnackbarHelper.make(listView, R.string.networking_network_error);
    }

    /**
     * The speakers of the event's saved activities, by name.
     */
    private List<Person> loadFromDB() {
        // Keyed by person id, so a speaker of several activities appears once: person 5 in
        // lectures A and B gives one entry. A later copy replaces the value but keeps the first
        // position, and the sort below sets the final order.
        Map<Integer, Person> speakers = new LinkedHashMap<>();
        try {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(this);
            for (Lecture lecture : dbHelper.getLectureDao().queryForEq("eventID", event.getEventID())) {
                // Fills the lecture's speakers from the database before getSpeakers is read.
                lecture.populateSpeakers(dbHelper);
                for (Person speaker : lecture.getSpeakers()) {
                    speakers.put(speaker.getPersonID(), speaker);
                }
            }
        } catch (SQLException e) {
            // A failed read keeps the speakers gathered so far; they are still sorted and shown.
            e.printStackTrace();
        }
        List<Person> list = new ArrayList<>(speakers.values());
        Collections.sort(list, new Comparator<Person>() {
            @Override
            public int compare(Person a, Person b) {
                // Case is ignored, so "anna" sorts before "Bruno".
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return list;
    }

    private void show(List<Person> people) {
        // Clearing first makes each call replace the rows rather than add to them.
        adapter.clear();
        adapter.addAll(people);
        textEmpty.setVisibility(people.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Rows of picture, name and headline, or details (one a row) in place of the headlines.
     */
    static class PersonListAdapter extends ArrayAdapter<Person> {

        /**
         * When set, holds one line per row in position order; it needs an entry for every position
         * shown, or get throws.
         */
        List<String> details;

        PersonListAdapter(Context context) {
            super(context, R.layout.adapter_person_list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is; every field is set below, so nothing of the
                // previous person stays.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_person_list, parent, false);
            }
            Person person = getItem(position);
            ImageView picture = (ImageView) convertView.findViewById(R.id.personPicture);
            // Initials drawn from the name are set first, so a reused row never keeps the last
            // person's picture; the view then goes to the image loader with the person's image.
            picture.setImageBitmap(InitialsDrawer.draw(getContext(), person.getName()));
            GlobalContents.getGlobalContents(getContext()).getImageLoader(person.getImage(), picture);
            ((TextView) convertView.findViewById(R.id.personName)).setText(person.getName());
            ((TextView) convertView.findViewById(R.id.personHeadline)).setText(
                    details != null ? details.get(position) : person.getHeadline());
            return convertView;
        }
    }
}
