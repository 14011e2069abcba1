/*
 * Shows one person's page, chosen by the int extra personID. If GlobalContents' current person
 * already has that id, it is shown without a request. Otherwise a Retrofit eventGetPerson call for
 * the current event fetches the person. show() stores the result as the current person, so
 * reopening the same person skips the network. show() fills the name, headline, tags and details
 * views and decides whether the message button, which leads to ChatActivity, appears.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.PersonService;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * A person's page (extra "personID", int): GlobalContents' current person when it is that one,
 * else the person as the server has them in the current event. Offers a chat when networking is on.
 */
public class PersonActivity extends ToolbarActivity {

    private GlobalContents globalContents;
    private Person user;
    private Event event;
    private int personID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        personID = getIntent().getIntExtra("personID", 0);
        // The screen view is tracked with the requested id before it is known whether that person
        // can be loaded.
        tracking.track(new Tracking.Data(event.getEventID(), "screen/person", personID, new Date().getTime()));

        Person person = globalContents.getCurrentPerson();
        if (person != null && person.getPersonID() == personID) {
            show(person);
            return;
        }
        NetworkHelper.getRetrofit().create(PersonService.Calls.class)
                .eventGetPerson(user != null ? user.getTokenID() : null, event.getEventID(), personID)
                .enqueue(new ChatActivity.UiCallback<Person>(this) {
                    @Override
                    void done(Response<Person> response) {
                        // A 401 also posts UnauthorizedEvent; its body is null, so the else branch
                        // below still shows the network error snackbar.
                        if (response != null && response.code() == 401) {
                            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                        }
                        if (response != null && response.body() != null) {
                            show(response.body());
                        } else {
                            // A null response (the call failed) and any code other than 404 get
                            // the generic network error; 404 gets the not-found text.
                            SnackbarHelper.make(findViewById(R.id.personName), response != null && response.code() == 404
                                    ? R.string.person_not_found : R.string.networking_network_error);
                        }
                    }
                });
    }

    private void show(final Person person) {
        globalContents.setCurrentPerson(person);
        CompanyTool companyTool = GlobalContents.getCompanyTool(this);
        getSupportActionBar().setTitle(person.getName());

        ImageView picture = (ImageView) findViewById(R.id.personPicture);
        // The initials are drawn first, and then the image loader is handed the same view with the
        // person's image URL.
        picture.setImageBitmap(InitialsDrawer.draw(this, person.getName()));
        globalContents.getImageLoader(person.getImage(), picture);

        StringBuilder tags = new StringBuilder();
        for (Tag tag : person.getTags()) {
            // The separator goes only before the second and later names: tags A and B give "A ·
            // B".
            tags.append(tags.length() > 0 ? " · " : "").append(tag.getName());
        }
        StringBuilder details = new StringBuilder();
        // With telephones blocked, the telephone is replaced by an empty text, which the loop
        // below skips like any other empty field.
        for (String text : new String[]{person.getEmail(), companyTool.isBlockTelephones() ? "" : person.getTelephone(),
                person.getCity(), person.getSummary()}) {
            // Each non-empty value is prefixed by a newline, and trim then drops the first one: an
            // email E and a city C give "\nE\nC", shown as E and C on two lines.
            details.append(text.isEmpty() ? "" : "\n" + text);
        }
        setText(R.id.personName, person.getName());
        setText(R.id.personHeadline, person.getHeadline());
        setText(R.id.personTags, tags.toString());
        setText(R.id.personDetails, details.toString().trim());

        View buttonMessage = findViewById(R.id.buttonMessage);
        // The chat button shows only for a signed-in user, with networking on, on someone else's
        // page; the click listener is set either way.
        buttonMessage.setVisibility(user != null && companyTool.isNetworking()
                && person.getPersonID() != user.getPersonID() ? View.VISIBLE : View.GONE);
        buttonMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonActivity.this, ChatActivity.class);
                intent.putExtra("personID", person.getPersonID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(PersonActivity.this);
            }
        });
    }

    /** Empty texts are hidden. */
    private void setText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
