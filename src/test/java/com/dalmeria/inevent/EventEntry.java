package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.BottomTabAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the schedule and people tests: a signed-in user entering an event from MainActivity. */
public abstract class EventEntry extends AppTest {

    /** Signs in through SignInService; the user is kept as SignInFragment does. */
    protected Person signIn(String username, String password) {
        EventBus.getDefault().post(new SignInService.SignInEvent(username, password));
        Person user = new Person(await(SignInService.SignInResponseEvent.class).jsonResponse.body().self);
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
        return user;
    }

    /** A new account (person.create), signed in and enrolled in the event. */
    protected Person newUser(String name, int eventID) {
        String email = name.toLowerCase().replace(' ', '.') + System.nanoTime() + "@example.com";
        EventBus.getDefault().post(new PersonService.PersonCreateEvent(name, email, "secret1"));
        assertEquals(200, await(PersonService.PersonCreatedEvent.class).response.code());
        Person user = signIn(email, "secret1");
        EventBus.getDefault().post(new EventService.EnrollPersonEvent(user, event(eventID), null));
        assertEquals(200, await(EventService.PersonEnrolledEvent.class).response.code());
        return user;
    }

    protected static Event event(int eventID) {
        return new com.google.gson.Gson().fromJson("{\"eventID\":" + eventID + "}", Event.class);
    }

    /** Taps the event in MainActivity's list and opens the EventActivity it starts. */
    protected EventActivity enter(int eventID) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> stored(EventTool.class, eventID)); // asked for once the list came
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == eventID) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, eventID);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EventActivity.class, intent).setup().get();
    }

    protected boolean stored(Class<?> table, int id) {
        try {
            return ((Dao) ContentHelper.getDbHelper(app()).getDao(table)).queryForId(id) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** The data of a plain GET to the server, e.g. "event.speaker.find&eventID=101". */
    protected static JsonArray get(String query) {
        try (InputStream in = new URL(NetworkHelper.getBaseUrl() + "?action=" + query).openStream()) {
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject().getAsJsonArray("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps a bottom tab. */
    protected static void tab(EventActivity activity, EventActivity.Type type) {
        GridView tabs = activity.findViewById(R.id.bottomTab);
        for (int i = 0; i < tabs.getCount(); i++) {
            if (((BottomTabAdapter.Data) tabs.getAdapter().getItem(i)).type == type) {
                tabs.performItemClick(tabs.getAdapter().getView(i, null, tabs), i, i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /** Lets the main thread's delayed work run. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts shown by the views with the id, under view. */
    protected static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view.getId() == id && view instanceof TextView) {
                found.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }
}
