package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.BottomTabAdapter;
import com.dalmeria.inevent.adapter.MoreAdapter;
import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.*;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linkedin.platform.LISessionManager;
import com.sromku.simple.fb.SimpleFacebook;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.zbar.ZBarScannerView;
import retrofit2.Response;
import stubserver.ApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app (TestInEvent) booted by Robolectric, every event posted on the bus
 * while a test runs, for the test to wait on, and a user's steps: sign-in, MainActivity's list, the
 * event's screen and tabs. Each screen started is built from its intent, the one under it going to
 * the background; the server is asked directly by a plain GET.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final List<Object> events = new CopyOnWriteArrayList<>();
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();
    private final Set<Activity> forResult = new HashSet<>();
    private String server;

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
        // BTCheckInHelper keeps the process's first EventActivity, here an earlier test's
        BTCheckInHelper.getInstance(app()).dispose();
        server = NetworkHelper.getBaseUrl();
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
        offline(false);
        SimpleFacebook.setUsername(null);
        LISessionManager.setUsername(null);
    }

    @Subscribe
    public void onAnyEvent(Object event) {
        events.add(event);
    }

    protected InEvent app() {
        return (InEvent) RuntimeEnvironment.getApplication();
    }

    protected GlobalContents session() {
        return GlobalContents.getGlobalContents(app());
    }

    /**
     * Runs the main looper, its clock going on with the time (delayed posts), until the condition
     * holds, for at most ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            later(10);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper's work due within ms (delayed posts). */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits for the first event of the type posted since the test began, and takes it off the list.
     */
    protected <T> T await(Class<T> type) {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        events.remove(found[0]);
        return type.cast(found[0]);
    }

    protected interface Query<T> {
        T run(DatabaseHelper db) throws Exception;
    }

    /** The phone's database. */
    protected <T> T db(Query<T> query) {
        try {
            return query.run(ContentHelper.getDbHelper(app()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static Event event(int eventID) {
        return new Gson().fromJson("{eventID:" + eventID + "}", Event.class);
    }

    /** The data of the server's answer to a plain GET of "?action=" + query. */
    protected static JsonArray get(String query) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(NetworkHelper.getBaseUrl() + "?action=" + query).openConnection();
            try (InputStreamReader in = new InputStreamReader(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
                return new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("data");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A record the server keeps but serves to no one (devices, password resets, feedback). */
    protected static Object server(String field) throws Exception {
        Field kept = ApiServer.class.getDeclaredField(field);
        kept.setAccessible(true);
        return kept.get(TestInEvent.server);
    }

    /** The app pointed at a loopback port nobody listens on (true), or back at the server. */
    protected void offline(boolean offline) {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(NetworkHelper.SERVER_PROPERTY, offline ? "http://127.0.0.1:" + socket.getLocalPort() + "/api/" : server);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The app's sign-in, the user kept as SignInFragment keeps it (seeded: ana@example.com, ana123). */
    protected Person signIn(String username, String... password) {
        EventBus.getDefault().post(new SignInService.SignInEvent(username,
                password.length > 0 ? password[0] : username.split("@")[0] + "123"));
        Person user = new Person(await(SignInService.SignInResponseEvent.class).jsonResponse.body().self);
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
        return user;
    }

    /** A new account (password secret1), signed in and enrolled in the event (0: none; 103 takes its code). */
    protected Person newUser(String name, int eventID) {
        String email = name.toLowerCase().replace(' ', '.') + System.nanoTime() + "@example.com";
        get("person.create&name=" + name.replace(' ', '+') + "&username=" + email + "&password=secret1");
        Person user = signIn(email, "secret1");
        if (eventID != 0) {
            get("event.person.enroll&eventID=" + eventID + "&accessCode=ABC123&tokenID=" + user.getTokenID());
        }
        return user;
    }

    /** A new attendee of event 101, signed in on another phone: this one does not keep them. */
    protected Person attendee(String name) {
        Person attendee = newUser(name, 101);
        db(db -> db.getPersonDao().deleteById(attendee.getPersonID()));
        return attendee;
    }

    /** Waits for the company's settings that the boot asks for to be saved (the ones in memory may be an earlier test's). */
    protected void booted() {
        waitFor(() -> db(db -> db.getCompanyToolDao().idExists(Constants.COMPANY_ID)));
    }

    /** The company's settings (JSON) as if the server sent them: saved, then the session's. */
    protected void companyTool(JsonObject settings) {
        booted();
        CompanyTool tool = new Gson().fromJson(settings, CompanyTool.class);
        EventBus.getDefault().post(new CompanyService.CompanyToolSaveEvent(Response.success(tool), app()));
        waitFor(() -> GlobalContents.getCompanyTool(app()) == tool);
    }

    /** MainActivity, once the company's settings are saved and the events came. */
    protected MainActivity main() {
        booted();
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        if (!main.isFinishing()) {
            await(EventService.EventListEvent.class);
            later(0);
        }
        return main;
    }

    /** Taps the event in MainActivity's list once its settings are kept: the screen it starts (null: none, a dialog asks first). */
    protected Intent open(MainActivity main, int eventID) {
        waitFor(() -> db(db -> db.getEventToolDao().idExists(eventID)));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier screens' starts
        }
        ListView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == eventID) {
                list.performItemClick(null, i, eventID);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** Signed in as username (null: as before), the event opened from MainActivity; a user's role and event come first. */
    protected EventActivity enter(String username, int eventID) {
        if (username != null) {
            signIn(username);
        }
        MainActivity main = main();
        EventActivity screen = start(EventActivity.class, main.isFinishing() ? null : open(main, eventID));
        if (session().getAuthenticatedUser() != null) {
            await(PersonService.PersonEvent.class);
            await(EventService.EventLoaded.class);
            later(0);
        }
        return screen;
    }

    /** Event 101's More tab, signed in as username (null: as before). */
    protected EventActivity more(String username) {
        EventActivity screen = enter(username, 101);
        tab(screen, EventActivity.Type.MORE);
        return screen;
    }

    protected static void tab(EventActivity screen, EventActivity.Type type) {
        GridView tabs = screen.findViewById(R.id.bottomTab);
        for (int i = 0; i < tabs.getCount(); i++) {
            if (((BottomTabAdapter.Data) tabs.getItemAtPosition(i)).type == type) {
                tabs.performItemClick(null, i, i);
            }
        }
        later(0);
    }

    /** Builds the screen of the intent (null: the next the app started of the type); the one in front goes to the background. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        Intent[] next = {intent};
        waitFor(() -> {
            while (next[0] == null || !new ComponentName(app(), type).equals(next[0].getComponent())) {
                assertNull("started " + type.getName(), intent);
                if ((next[0] = shadowOf(app()).getNextStartedActivity()) == null) {
                    return false;
                }
            }
            return true;
        });
        ActivityController<T> screen = Robolectric.buildActivity(type, next[0]);
        if (!screens.isEmpty()) {
            Activity under = screens.peek().get();
            for (ShadowActivity.IntentForResult asked; (asked = shadowOf(under).getNextStartedActivityForResult()) != null; ) {
                if (asked.requestCode >= 0 && asked.intent.filterEquals(next[0])) {
                    shadowOf(screen.get()).setCallingActivity(under.getComponentName());
                    forResult.add(screen.get());
                }
            }
            screens.peek().pause().stop();
        }
        screens.push(screen);
        screen.setup();
        later(0);
        return screen.get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    /** Leaves the screen in front (Back unless it finished); the one under it gets its result. */
    protected Activity back() {
        Activity top = screens.pop().get();
        if (!top.isFinishing()) {
            top.onBackPressed();
        }
        ActivityController<?> under = screens.peek().restart();
        if (forResult.contains(top)) {
            shadowOf(under.get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        }
        under.resume();
        later(0);
        return under.get();
    }

    /** The screen in front, turned: its state saved, then a new one made from it. */
    protected Activity recreate() {
        return screens.peek().recreate().get();
    }

    /** The screen in front ended by the system (destroyed); the one under it stays in the background. */
    protected void destroy() {
        screens.pop().pause().stop().destroy();
    }

    /** The texts of the visible views with the id (0: any) under view. */
    protected static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && (id == 0 || view.getId() == id)) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return texts;
    }

    /** The texts on the screen or dialog. */
    protected static List<String> shown(Window window) {
        return texts(window.getDecorView(), 0);
    }

    /** The view's text, "" while there is no such view. */
    protected static String text(View root, int id) {
        View view = root.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The latest dialog once it shows, with the view (0: any). */
    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T dialog(int viewID) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (viewID == 0 || ShadowDialog.getLatestDialog().findViewById(viewID) != null));
        return (T) ShadowDialog.getLatestDialog();
    }

    protected static void toast(int text) {
        waitFor(() -> string(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** More's quick action of the type, on the activity that runs now (the only one). */
    protected static void quick(EventActivity screen, MoreAdapter.Type type) {
        tab(screen, EventActivity.Type.MORE);
        GridView grid = screen.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((MoreAdapter) grid.getAdapter()).getType(i) == type) {
                grid.performItemClick(null, i, i);
            }
        }
        ListView lectures = dialog(R.id.listView).findViewById(R.id.listView);
        assertEquals(1, lectures.getCount());
        lectures.performItemClick(null, 0, 0);
        later(0);
    }

    /** Clicks the row showing text. */
    protected static void clickRow(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            view.performClick();
            later(0);
            return;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clickRow(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The next scanner the app started, the camera allowed. */
    protected ScannerActivity scanner() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start(ScannerActivity.class);
    }

    /** The code shown to the running camera. */
    protected static void scan(String code) {
        assertTrue(ZBarScannerView.scan(code));
        later(0);
    }

    /** The person as the server tells the user in event 101: favorite (the user's lead), present (checked in). */
    protected static JsonObject person(Person user, Person person) {
        return get("event.person.get&eventID=101&tokenID=" + user.getTokenID() + "&personID=" + person.getPersonID()).get(0).getAsJsonObject();
    }

    /** Requests the phone keeps to send later (sent: those sent since). */
    protected long queued(boolean sent) {
        return db(db -> db.getPendingRequestDao().queryBuilder().where().eq("sended", sent).countOf());
    }
}
