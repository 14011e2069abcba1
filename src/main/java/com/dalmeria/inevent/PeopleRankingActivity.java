/*
 * Shows the event's attendee ranking. Each resume posts a ranking load request on the default
 * EventBus, and the PeopleRankingListEvent answer, taken on the main thread, refills a shared
 * person-list adapter whose detail line holds the position and points. The activity is subscribed
 * only between onResume and onPause, so answers that arrive while it is paused are not delivered
 * to it, and the next resume asks again. A tap opens PersonActivity for that row's person id.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The attendees' ranking of the current event (tracking.userRanking), in the server's order:
 * position, name and points. A tap opens the person.
 */
public class PeopleRankingActivity extends ToolbarActivity {

    private ListView listView;
    private TextView textEmpty;
    private SpeakersActivity.PersonListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(GlobalContents.getCompanyTool(this)
                .getTabText("ranking", getString(R.string.ranking_title)));

        listView = (ListView) findViewById(R.id.listView);
        textEmpty = (TextView) findViewById(R.id.textEmpty);
        textEmpty.setText(R.string.ranking_empty);
        // Hidden until an answer arrives, so the empty message appears only after the server
        // returns an empty ranking, not while it is loading.
        textEmpty.setVisibility(View.GONE);
        adapter = new SpeakersActivity.PersonListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PeopleRankingActivity.this, PersonActivity.class);
                // The adapter holds the Person objects built in onRanking, so the row position
                // maps straight to the person shown.
                intent.putExtra("personID", adapter.getItem(position).getPersonID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(PeopleRankingActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        EventBus.getDefault().post(new PersonService.LoadPeopleRankingListEvent(
                globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRanking(PersonService.PeopleRankingListEvent ev) {
        // A missing body is handled like a person error: the snackbar shows and the list keeps
        // what it had.
        if (ev.response.body() == null) {
            onError(null);
            return;
        }
        List<Person> people = new ArrayList<>();
        List<String> details = new ArrayList<>();
        for (JsonResponse item : ev.response.body()) {
            people.add(new Person(item.self));
            // The rank is details.size() + 1, read before this add, so it is 1-based and follows
            // the server's order: the first item gets 1 and the third gets 3. The points come from
            // the item's own JSON.
            details.add(getString(R.string.ranking_points, details.size() + 1, item.self.get("points").getAsInt()));
        }
        adapter.clear();
        // The details are swapped in between clear and addAll, so the new people are added with
        // the detail list built for them, index for index.
        adapter.details = details;
        adapter.addAll(people);
        textEmpty.setVisibility(people.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(PersonService.PersonErrorEvent ev) {
        SnackbarHelper.make(listView, R.string.networking_network_error);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
