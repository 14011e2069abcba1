/*
 * Exercises the People tab, a person's page, chat and the conversation list, plus the ranking and
 * speakers screens reached from More. Tests take their expected names from the server's own
 * answers through get wherever content or order could vary. names reads the personName texts of
 * every adapter row. tap clicks each row whose names include the given one and returns the next
 * intent the host started. search types into the search box and lets 400 ms pass.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The People tab: its list and search, a person, a chat, the conversations; More's ranking and speakers. */
public class NetworkingTest extends AppTest {

    /** The names on the rows of a list. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh with getView rather than read from the screen, so off-screen
            // rows count too. addAll keeps every personName text in a row.
            names.addAll(texts(list.getAdapter().getView(i, null, list), R.id.personName));
        }
        return names;
    }

    private static List<String> names(JsonArray people) {
        List<String> names = new ArrayList<>();
        for (JsonElement person : people) {
            names.add(person.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    private static Intent tap(android.app.Activity host, ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row, R.id.personName).contains(name)) {
                // The position doubles as the id, and every matching row is clicked, not only the
                // first.
                list.performItemClick(row, i, i);
            }
        }
        return shadowOf(host).getNextStartedActivity();
    }

    private static void search(EventActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.editSearch)).setText(text);
        // Advances the clock 400 ms after typing so a delayed search gets to run before the
        // checks.
        later(400);
    }

    @Test
    public void approvedAttendeesAreListedAndASearchNarrowsThem() {
        Person user = newUser("Searcher", 101);
        EventActivity activity = enter(null, 101);
        tab(activity, EventActivity.Type.NETWORKING);
        ListView list = activity.findViewById(R.id.listView);
        // The server's answer for the same query, made with the new user's token, is the expected
        // list, so the attendee set is not fixed in the test.
        String people = "event.person.find&eventID=101&limit=50&tokenID=" + user.getTokenID();
        waitFor(() -> names(list).equals(names(get(people))));

        search(activity, "carla");
        waitFor(() -> names(list).equals(names(get(people + "&query=carla"))));
        assertEquals(List.of("Carla Mendes"), names(list));

        search(activity, "no such person");
        // A query with no match hides the list and shows the no-content layout with its own title.
        waitFor(() -> activity.findViewById(R.id.layoutNoContent).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(List.of("No one found"), texts(activity.findViewById(R.id.layoutNoContent), R.id.textTitle));

        // my own row opens my profile
        search(activity, user.getEmail());
        waitFor(() -> names(list).equals(List.of("Searcher")));
        assertEquals(ProfileActivity.class.getName(), tap(activity, list, "Searcher").getComponent().getClassName());
    }

    @Test
    public void aPersonsPageOpensAChatWhoseSentMessageReachesTheServer() {
        Person user = newUser("Writer", 101);
        EventActivity activity = enter(null, 101);
        tab(activity, EventActivity.Type.NETWORKING);
        ListView list = activity.findViewById(R.id.listView);
        search(activity, "carla");
        waitFor(() -> names(list).equals(List.of("Carla Mendes")));
        Intent intent = tap(activity, list, "Carla Mendes");
        // Carla's personID is 3, and the person screen is opened with that extra.
        assertEquals(3, intent.getIntExtra("personID", 0));
        PersonActivity person = start(PersonActivity.class, intent);
        assertEquals(List.of("Product Designer at Globex"), texts(person.getWindow().getDecorView(), R.id.personHeadline));

        person.findViewById(R.id.buttonMessage).performClick();
        ChatActivity chat = start(ChatActivity.class);
        ((EditText) chat.findViewById(R.id.editMessage)).setText("Hello Carla");
        chat.findViewById(R.id.buttonSend).performClick();
        ListView messages = chat.findViewById(R.id.listView);
        // The sent message becomes the chat's only row. The last message the server returns for
        // that pair must have the same text.
        waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals(List.of("Hello Carla"), texts(messages.getAdapter().getView(0, null, messages), R.id.chatMessage));
        JsonArray sent = get("chat.get&eventID=101&personID=3&tokenID=" + user.getTokenID());
        assertEquals("Hello Carla", sent.get(sent.size() - 1).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void conversationsAreListedAndOpenTheirChat() throws Exception {
        Person user = newUser("Talker", 101);
        // A message to person 5 is created directly through the Retrofit chat call before
        // entering, so the conversations tab has exactly one thread.
        NetworkHelper.getRetrofit().create(Chat.Calls.class).create(user.getTokenID(), 101, 5, "See you there").execute();
        EventActivity activity = enter(null, 101);
        tab(activity, EventActivity.Type.NETWORKING);
        TabLayout tabs = activity.findViewById(R.id.networkingTabs);
        // Tab 1 holds the conversations, and the list becomes visible only once loaded. The wait
        // checks visibility and child count together.
        tabs.getTabAt(1).select();
        RecyclerView chats = activity.findViewById(R.id.recyclerView);
        waitFor(() -> chats.getVisibility() == View.VISIBLE && chats.getChildCount() == 1);
        assertEquals(List.of("Eva Rocha"), texts(chats.getChildAt(0), R.id.personName));
        assertEquals(List.of("See you there"), texts(chats.getChildAt(0), R.id.chatMessage));
        chats.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        // The conversation row opens a chat with person 5, the one written to.
        assertEquals(5, intent.getIntExtra("personID", 0));
    }

    @Test
    public void theRankingListsPeopleInTheServersOrder() {
        Person user = signIn("bruno@example.com");
        more(null).findViewById(R.id.actionPeopleRanking).performClick();
        PeopleRankingActivity ranking = start(PeopleRankingActivity.class);
        ListView list = ranking.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The expected order is the server's ranking for the same token, so the screen must keep
        // that order unchanged.
        List<String> order = names(get("tracking.userRanking&eventID=101&tokenID=" + user.getTokenID()));
        assertEquals(order, names(list));
    }

    @Test
    public void theSpeakersAreListedAndKeptForOffline() {
        more("bruno@example.com").findViewById(R.id.actionSeeSpeakers).performClick();
        SpeakersActivity speakers = start(SpeakersActivity.class);
        ListView list = speakers.findViewById(R.id.listView);
        JsonArray server = get("event.speaker.find&eventID=101");
        // Each listed speaker must also be stored in the person table under its personID, which is
        // what keeps them for offline use.
        waitFor(() -> names(list).equals(names(server)));
        for (JsonElement speaker : server) {
            waitFor(() -> db(db -> db.getPersonDao().idExists(speaker.getAsJsonObject().get("personID").getAsInt())));
        }
    }
}
