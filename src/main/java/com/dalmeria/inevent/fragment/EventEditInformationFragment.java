/*
 * Lets staff edit the open event's name, description, address and city, and sends the edits to the
 * event service over the EventBus. onCreateView fills the EditTexts from
 * EventActivity.currentEvent. save reads them back, checks the name and posts an EditEventEvent
 * with the keys and the trimmed values. The saving flag, set only in save, makes onEventSaved act
 * on the first EventLoaded after a save and ignore any other. Replies reach the fragment only
 * between onResume and onPause, while it is registered.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.EventService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Staff edit the event's name, description, address and city (EventActivity's EVENT_EDIT page).
 * The saved event comes back as EventService.EventLoaded, which EventActivity stores and shows.
 */
public class EventEditInformationFragment extends Fragment {

    /**
     * KEYS and FIELDS are parallel arrays: index i of each pairs with index i of the values in
     * onCreateView and save, so a new field must go at the same position in both.
     */
    private static final String[] KEYS = {"name", "description", "address", "city"};
    private static final int[] FIELDS = {R.id.editName, R.id.editDescription, R.id.editAddress, R.id.editCity};

    private EventActivity activity;
    private boolean saving = false;

    public EventEditInformationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_event_edit_information, container, false);
        activity = (EventActivity) getActivity();
        Event event = activity.currentEvent;
        String[] values = {event.getName(), event.getDescription(), event.getAddress(), event.getCity()};
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) view.findViewById(FIELDS[i])).setText(values[i]);
        }
        view.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(view);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.getSupportActionBar().setTitle(R.string.event_edit);
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    private void save(View view) {
        List<String> values = new ArrayList<>();
        for (int field : FIELDS) {
            values.add(((EditText) view.findViewById(field)).getText().toString().trim());
        }
        // Index 0 is the name because FIELDS[0] is editName; e.g. "  ab " trims to length 2, gets
        // the error formatted with 3, and nothing is posted.
        if (values.get(0).length() < 3) {
            ((EditText) view.findViewById(R.id.editName)).setError(String.format(getString(R.string.errTextTooShortX), 3));
            return;
        }
        // Set before posting so that the reply finds the flag raised whenever it arrives.
        saving = true;
        EventBus.getDefault().post(new EventService.EditEventEvent(
                GlobalContents.getGlobalContents(activity).getAuthenticatedUser(), activity.currentEvent, Arrays.asList(KEYS), values));
    }

    /**
     * The saved event is shown on the Event page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSaved(EventService.EventLoaded ev) {
        // Without a save in progress the EventLoaded is ignored, so a load this page did not start
        // does not navigate away.
        if (!saving) {
            return;
        }
        saving = false;
        // A null body counts as a failed save: the page stays open with the edits and a snackbar
        // shows. Otherwise the fragment switches to the EVENT page.
        if (ev.response.body() == null) {
            SnackbarHelper.error(activity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            activity.loadFragment(EventActivity.Type.EVENT);
        }
    }
}
