package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.dalmeria.inevent.adapter.BottomTabAdapter;
import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.*;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps: a person signed in as SignInFragment does, an event entered from MainActivity, a tab. */
abstract class EventScreens extends AppTest {

    protected Person user;

    protected void signIn(String username, String password) {
        EventBus.getDefault().post(new SignInService.SignInEvent(username, password));
        user = new Person(await(SignInService.SignInResponseEvent.class).jsonResponse.body().self);
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
    }

    /** A new account (person.create), signed in and enrolled in the event (0: none). */
    protected void newUser(int eventID, String accessCode) {
        String email = "p" + System.nanoTime() + "@example.com";
        EventBus.getDefault().post(new PersonService.PersonCreateEvent("New Person", email, "secret1"));
        await(PersonService.PersonCreatedEvent.class);
        signIn(email, "secret1");
        if (eventID != 0) {
            EventBus.getDefault().post(new EventService.EnrollPersonEvent(user, event(eventID), accessCode));
            await(EventService.PersonEnrolledEvent.class);
        }
    }

    protected ActivityController<EventActivity> enter(int eventID, String accessCode) {
        newUser(eventID, accessCode);
        return open(eventID, EventActivity.class);
    }

    protected static Event event(int eventID) {
        return new Gson().fromJson("{eventID:" + eventID + "}", Event.class);
    }

    /** MainActivity's list, the event tapped: the activity it starts. */
    protected <T extends Activity> ActivityController<T> open(int eventID, Class<T> expected) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(EventService.EventListEvent.class);
        ListView list = main.findViewById(R.id.list);
        settle(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == eventID) {
                list.performItemClick(null, i, eventID);
            }
        }
        return next(main, expected);
    }

    /** The next activity of the class that from starts, built. */
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent[] started = {null};
        settle(() -> {
            do {
                started[0] = shadowOf(from).getNextStartedActivity();
            } while (started[0] != null && !started[0].getComponent().getClassName().equals(expected.getName()));
            return started[0] != null;
        });
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    protected static void tab(EventActivity activity, EventActivity.Type type) {
        GridView bar = activity.findViewById(R.id.bottomTab);
        for (int i = 0; i < bar.getCount(); i++) {
            if (((BottomTabAdapter.Data) bar.getItemAtPosition(i)).type == type) {
                bar.performItemClick(null, i, i);
            }
        }
        settle(() -> true);
    }

    /** Event 101's activities as the app keeps them; startsNow: this one begins now. */
    protected Lecture lecture(int activityID, boolean startsNow) throws Exception {
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, event(101), false));
        await(LectureService.LectureMeetingListSavedEvent.class);
        if (startsNow) {
            ContentHelper.getDbHelper(app()).getLectureDao().updateRaw("UPDATE lecture SET dateBegin = ? WHERE activityID = ?",
                    String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(activityID));
        }
        return ContentHelper.getDbHelper(app()).getLectureDao().queryForId(activityID);
    }

    /** waitFor, the main looper's clock running on (delayed posts). */
    protected static void settle(BooleanSupplier condition) {
        waitFor(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static JsonObject get(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(NetworkHelper.getBaseUrl() + "?" + query).openConnection();
        return new JsonParser().parse(new InputStreamReader(connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream(), "UTF-8")).getAsJsonObject();
    }

    /** Points the app at a closed loopback port; answers the setting to put back. */
    protected static String stopServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return System.setProperty(NetworkHelper.SERVER_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/api/");
    }

    protected String string(int id, Object... args) {
        return app().getString(id, args);
    }
}
