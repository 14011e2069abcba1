package com.dalmeria.inevent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.dalmeria.inevent.adapter.BottomTabAdapter;
import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.*;
import com.dalmeria.inevent.service.*;
import com.google.gson.*;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A user's steps: sign-in, MainActivity's list (open: tap a row), the event's tabs; the server by a plain GET. */
public abstract class UserSteps extends AppTest {

    /** The app's sign-in, the user kept as SignInFragment keeps it (seeded: ana@example.com, ana123). */
    protected Person signIn(String username, String... password) {
        EventBus.getDefault().post(new SignInService.SignInEvent(username,
                password.length > 0 ? password[0] : username.split("@")[0] + "123"));
        Person user = new Person(await(SignInService.SignInResponseEvent.class).jsonResponse.body().self);
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
        return user;
    }

    protected Person newUser() {
        String email = "u" + System.nanoTime() + "@example.com";
        EventBus.getDefault().post(new PersonService.PersonCreateEvent("New User", email, "secret1"));
        await(PersonService.PersonCreatedEvent.class);
        return signIn(email, "secret1");
    }

    protected MainActivity main() {
        waitFor(() -> GlobalContents.getCompanyTool(app()).getCompanyID() == 331);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!main.isFinishing()) {
            await(EventService.EventListEvent.class);
        }
        return main;
    }

    protected static Intent open(MainActivity main, int eventID) {
        ListView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == eventID) {
                list.performItemClick(null, i, eventID);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String started(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return name(shadowOf(activity).getNextStartedActivity());
    }

    protected static String name(Intent intent) {
        return intent.getComponent().getShortClassName().substring(1);
    }

    protected GlobalContents session() {
        return GlobalContents.getGlobalContents(app());
    }

    protected static void set(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Signed in as username (null: as before), the event opened from MainActivity. */
    protected EventActivity enter(String username, int eventID) {
        if (username != null) {
            signIn(username);
        }
        EventActivity screen = start(EventActivity.class, open(main(), eventID));
        if (username != null) {
            await(PersonService.PersonEvent.class);
        }
        return screen;
    }

    protected static void tab(EventActivity screen, EventActivity.Type type) {
        GridView tabs = screen.findViewById(R.id.bottomTab);
        for (int i = 0; i < tabs.getCount(); i++) {
            if (((BottomTabAdapter.Data) tabs.getItemAtPosition(i)).type == type) {
                tabs.performItemClick(null, i, i);
            }
        }
        waitFor(() -> true);
    }

    protected static String page(EventActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName();
    }

    protected static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(View root, int id) {
        View view = root.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    protected void snackbar(Activity screen, int text) {
        waitFor(() -> text(screen.getWindow().getDecorView(), R.id.snackbar_text).equals(app().getString(text)));
    }

    protected interface Query<T> {
        T run(DatabaseHelper db) throws Exception;
    }

    protected <T> T db(Query<T> query) {
        try {
            return query.run(ContentHelper.getDbHelper(app()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The data of the server's answer to a plain GET of "?action=" + query. */
    protected static JsonArray get(String query) {
        try (InputStreamReader in = new InputStreamReader(new URL(NetworkHelper.getBaseUrl() + "?action=" + query).openStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
