package com.dalmeria.inevent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.*;

import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.*;
import com.google.gson.*;
import com.linkedin.platform.LISessionManager;
import com.sromku.simple.fb.SimpleFacebook;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the sign-in and profile tests: the user's way from MainActivity, and the server. */
public abstract class UserAppTest extends AppTest {

    /** The event more() opens: new people join 102, leaving 101's list as seeded. */
    private int eventID = 101;

    @After
    public void signOutOfSocialNetworks() {
        SimpleFacebook.setUsername(null);
        LISessionManager.setUsername(null);
    }

    /** MainActivity once the company's settings and the events have come. */
    protected MainActivity main() {
        waitFor(() -> GlobalContents.getCompanyTool(app()).getCompanyID() == 331);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((ListView) main.findViewById(R.id.list)).getCount() > 0);
        return main;
    }

    /** The event opened from MainActivity's list, on the More tab. */
    protected EventActivity more() {
        MainActivity main = main();
        ListView list = (ListView) main.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Event) list.getItemAtPosition(i)).getEventID() == eventID) list.performItemClick(null, i, eventID);
        }
        EventActivity activity = Robolectric.buildActivity(EventActivity.class, next(main)).setup().get();
        moreTab(activity);
        return activity;
    }

    protected static void moreTab(EventActivity activity) {
        GridView tabs = (GridView) activity.findViewById(R.id.bottomTab);
        tabs.performItemClick(null, tabs.getCount() - 1, 0);
        waitFor(() -> activity.findViewById(R.id.actionSignIn) != null);
    }

    protected GlobalContents gc() {
        return GlobalContents.getGlobalContents(app());
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The view's text, "" while there is no such view. */
    protected static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    protected void toast(int text) {
        String expected = app().getString(text);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The latest dialog once it shows the view. */
    protected static Dialog dialogWith(int viewID) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewID) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static EditText edit(Dialog dialog, int id, String text) {
        EditText edit = (EditText) dialog.findViewById(id);
        if (text != null) edit.setText(text);
        return edit;
    }

    /** Signs in by the app's sign-in service, storing the user as SignInFragment does. */
    protected Person signIn(String username, String password) {
        EventBus.getDefault().post(new SignInService.SignInEvent(username, password));
        Person user = new Person(await(SignInService.SignInResponseEvent.class).jsonResponse.body().self);
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
        return user;
    }

    /** A new person (the app's person.create), signed in and enrolled in event 102. */
    protected Person newUser(String name) {
        String username = name.toLowerCase().replace(' ', '.') + System.nanoTime() + "@example.com";
        EventBus.getDefault().post(new PersonService.PersonCreateEvent(name, username, "secret"));
        await(PersonService.PersonCreatedEvent.class);
        Person user = signIn(username, "secret");
        EventBus.getDefault().post(new EventService.EnrollPersonEvent(user, new Gson().fromJson("{eventID:102}", Event.class), null));
        await(EventService.PersonEnrolledEvent.class);
        eventID = 102;
        return user;
    }

    /** data[0] of the server's answer to a plain GET of ?action=... */
    protected static JsonObject get(String query) throws Exception {
        try (Reader in = new InputStreamReader(new URL(NetworkHelper.getBaseUrl() + "?action=" + query).openStream())) {
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        }
    }

    protected static JsonObject onServer(Person user) throws Exception {
        return get("person.get&tokenID=" + user.getTokenID());
    }

    /** A record the server keeps but serves to no one (devices, password resets). */
    protected static Object server(String field) throws Exception {
        Field running = TestInEvent.class.getDeclaredField("server"), f;
        running.setAccessible(true);
        Object server = running.get(null);
        (f = server.getClass().getDeclaredField(field)).setAccessible(true);
        return f.get(server);
    }
}
