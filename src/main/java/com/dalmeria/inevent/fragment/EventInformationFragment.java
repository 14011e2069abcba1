/*
 * Shows the current event from GlobalContents and offers event actions in the toolbar menu.
 * onResume sets the title, marks the EVENT bottom tab when hosted by EventActivity, and fills the
 * views through showEvent plus the description; nothing is filled when there is no current event.
 * onCreateOptionsMenu adds the edit menu for approved events whose role reaches
 * Constants.IS_STAFF. It adds a rating item when a user is signed in and feedback is enabled.
 * onOptionsItemSelected opens the edit page or DialogFeedbackActivity for these items. showEvent
 * is static, so other screens can fill any layout that has the same view ids.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;

import java.text.DateFormat;

/**
 * The open event: picture, name, dates, place, description. EventActivity's Event tab (approved
 * staff get an edit action there, a user the event's survey) and EventInformationActivity's page.
 */
public class EventInformationFragment extends Fragment implements InEventFragment {

    public EventInformationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and neither action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_information, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        // The title is the company's configured text for the "event" tab, with eventTitle passed
        // as the fallback.
        activity.getSupportActionBar().setTitle(GlobalContents.getCompanyTool(activity).getTabText("event", getString(R.string.eventTitle)));
        // Only an EventActivity host has a bottomTabAdapter to mark.
        if (activity instanceof EventActivity) {
            ((EventActivity) activity).bottomTabAdapter.setSelected(getType());
        }
        Event event = GlobalContents.getGlobalContents(activity).getCurrentEvent();
        // getView() is non-null here because onCreateView always returns the inflated layout.
        if (event != null) {
            showEvent(getView(), event);
            ((TextView) getView().findViewById(R.id.textDescription)).setText(event.getDescription());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Event event = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();
        // The edit menu needs all four conditions: an EventActivity host (the action calls its
        // loadFragment), a current event, an approved flag of exactly "1", and a role id of at
        // least IS_STAFF.
        if (getActivity() instanceof EventActivity && event != null && event.getApproved().equals("1")
                && event.getRoleID() >= Constants.IS_STAFF) {
            inflater.inflate(R.menu.event_information, menu);
        }
        if (event != null && GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser() != null
                && GlobalContents.getCompanyTool(getActivity()).isFeedback()) {
            // The item is added in code with id Menu.FIRST, the id onOptionsItemSelected checks
            // for the rating action.
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.rating);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cast holds because the edit item is inflated only when the host is an EventActivity.
        if (item.getItemId() == R.id.action_edit_event) {
            ((EventActivity) getActivity()).loadFragment(EventActivity.Type.EVENT_EDIT);
            return true;
        }
        if (item.getItemId() == Menu.FIRST) {
            // The event id tells the feedback dialog which event is being rated; the item exists
            // only when a current event was present.
            startActivity(new Intent(getActivity(), DialogFeedbackActivity.class)
                    .putExtra("eventID", GlobalContents.getGlobalContents(getActivity()).getCurrentEvent().getEventID()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public EventActivity.Type getType() {
        return EventActivity.Type.EVENT;
    }

    /**
     * Fills the views of view that show an event: eventImage (its picture, else its initials),
     * textName, textDate and textPlace. Also used by MainActivity's rows.
     */
    public static void showEvent(View view, Event event) {
        ImageView image = (ImageView) view.findViewById(R.id.eventImage);
        // The initials bitmap goes in first, so the view shows the initials when the event has no
        // picture.
        image.setImageBitmap(InitialsDrawer.draw(view.getContext(), event.getName()));
        GlobalContents.getGlobalContents(view.getContext()).getImageLoader(event.getImage(), image);
        ((TextView) view.findViewById(R.id.textName)).setText(event.getName());
        // MEDIUM is the locale's medium-length date style; the range is written as begin, a dash,
        // then end.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        ((TextView) view.findViewById(R.id.textDate)).setText(format.format(event.getDateBeginCal().getTime())
                + " – " + format.format(event.getDateEndCal().getTime()));
        ((TextView) view.findViewById(R.id.textPlace)).setText(event.getAddress().isEmpty()
                ? event.getCity() : event.getAddress() + ", " + event.getCity());
    }
}
