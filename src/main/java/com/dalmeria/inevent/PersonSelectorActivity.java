/*
 * Lets the user pick one of the current event's people and returns that person's id as the
 * activity result code. The load request is posted once in onCreate, and the activity stays
 * subscribed until onDestroy, so the PeopleListEvent answer still fills the list if it arrives
 * while the screen is paused.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the current event's people (PersonService). The chosen person's id is the result code
 * (EventActivity reads it so); -1 means none was chosen.
 */
public class PersonSelectorActivity extends ToolbarActivity {

    private SpeakersActivity.PersonListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.person_selector_title);
        // Back or Home leaves without a choice
        setResult(-1);

        adapter = new SpeakersActivity.PersonListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Overrides the -1 set in onCreate; finish() then hands this id back to the
                // caller.
                setResult(adapter.getItem(position).getPersonID());
                finish();
            }
        });
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        // Registered before posting, so an answer cannot come back before the subscription exists.
        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(globalContents.getAuthenticatedUser(),
                globalContents.getCurrentEvent(), null, null, null, 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        // A null body leaves the list unchanged and shows nothing; a non-null body replaces the
        // whole list.
        if (ev.response.body() != null) {
            adapter.clear();
            adapter.addAll(ev.response.body());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() leaves with the -1 result that was set in onCreate.
        finish();
        return true;
    }
}
