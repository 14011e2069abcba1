package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.*;
import android.widget.*;

import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.*;
import com.google.gson.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.*;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests that start where a user does: the app's sign-in, event 101 chosen in MainActivity, its More
 * tab. Each screen started is built from its intent, the one under it going to the background.
 */
@Config(qualifiers = "h1200dp") // every row of a list on the screen
public abstract class MoreTabTest extends AppTest {

    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();
    private String server;
    protected Person bruno;

    @Before
    public void device() {
        server = NetworkHelper.getBaseUrl();
        // the camera was allowed when asked
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The app pointed at a loopback port nobody listens on, or back at the server. */
    void stopServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(NetworkHelper.SERVER_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/api/");
        }
    }

    @After
    public void startServer() {
        System.setProperty(NetworkHelper.SERVER_PROPERTY, server);
    }

    /** The app's sign-in; the user kept as SignInFragment keeps it. */
    Person signIn(String username, String password) {
        EventBus.getDefault().post(new SignInService.SignInEvent(username, password));
        Person user = new Person(await(SignInService.SignInResponseEvent.class).jsonResponse.body().self);
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
        return user;
    }

    /** A new account (password secret1) signed up and enrolled in event 101 by the app's calls. */
    Person newAttendee(String name) {
        EventBus.getDefault().post(new PersonService.PersonCreateEvent(name, System.nanoTime() + "@example.com", "secret1"));
        Person person = await(PersonService.PersonCreatedEvent.class).response.body();
        EventBus.getDefault().post(new EventService.EnrollPersonEvent(person, new Gson().fromJson("{eventID:101}", Event.class), null));
        assertEquals(200, await(EventService.PersonEnrolledEvent.class).response.code());
        return person;
    }

    /** MainActivity, event 101 chosen in its list (or reopened as the session's event). */
    EventActivity openEvent() {
        waitFor(() -> GlobalContents.getCompanyTool(app()).getCompanyID() != 0);
        MainActivity main = launch(MainActivity.class, null);
        if (!main.isFinishing()) {
            ListView list = main.findViewById(R.id.list);
            waitFor(() -> list.getCount() > 0);
            list.performItemClick(null, 0, 101);
        }
        EventActivity screen = start(EventActivity.class);
        if (GlobalContents.getGlobalContents(app()).getAuthenticatedUser() != null) {
            await(PersonService.PersonEvent.class); // the user's role in the event
        }
        return screen;
    }

    /** The bottom tab at position (More is the last). */
    static void tab(EventActivity screen, int position) {
        GridView tabs = screen.findViewById(R.id.bottomTab);
        tabs.performItemClick(null, position < 0 ? tabs.getCount() - 1 : position, 0);
        later(0);
    }

    EventActivity more() {
        EventActivity screen = openEvent();
        tab(screen, -1);
        return screen;
    }

    /** More, Check-in as bruno (staff in 101): the list of QR-code modes. */
    QRCodeSelectorActivity modes() {
        bruno = signIn("bruno@example.com", "bruno123");
        click(more(), R.id.actionCheckIn);
        return start(QRCodeSelectorActivity.class);
    }

    static void choose(QRCodeSelectorActivity modes, int position) {
        ((ListView) modes.findViewById(R.id.listView)).performItemClick(null, position, 0);
        later(0);
    }

    /** Builds the screen the app started last; the one in front goes to the background. */
    <T extends Activity> T start(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.push(screen);
        screen.setup();
        later(0);
        return screen.get();
    }

    /** Leaves the screen in front (Back unless it finished); the one under it gets its result. */
    Activity back() {
        Activity top = screens.pop().get();
        if (!top.isFinishing()) {
            top.onBackPressed();
        }
        ActivityController<?> under = screens.peek().restart();
        if (shadowOf(under.get()).peekNextStartedActivityForResult() != null) {
            shadowOf(under.get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        }
        under.resume();
        later(0);
        return under.get();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        later(0);
    }

    /** Clicks the row showing text. */
    static void clickRow(View view, String text) {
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

    /** The texts shown in the tree, one a line. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    static String shown(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    static String dialog() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    String text(int id, Object... args) {
        return app().getString(id, args);
    }

    /** The code shown to the running camera. */
    static void scan(String code) {
        assertTrue(ZBarScannerView.scan(code));
        later(0);
    }

    static void later(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** data[0] of the server's answer to ?action=query, asked over plain HTTP. */
    static JsonObject ask(String query) {
        try (var in = new InputStreamReader(new URL(NetworkHelper.getBaseUrl() + "?action=" + query).openStream())) {
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The person as the server tells the user: favorite (the user's lead), present (checked in). */
    static JsonObject person(Person user, Person person) {
        return ask("event.person.get&eventID=101&tokenID=" + user.getTokenID() + "&personID=" + person.getPersonID());
    }

    JsonObject stats() {
        return ask("checklog.stats&eventID=101&tokenID=" + bruno.getTokenID());
    }

    /** Rows of the phone's database: people kept for use offline, requests kept to send later. */
    long rows(String table, String where) {
        return DatabaseUtils.queryNumEntries(ContentHelper.getDbHelper(app()).getReadableDatabase(), table, where);
    }

    long queued(boolean sent) {
        return rows("pendingrequest", "sended = " + (sent ? 1 : 0));
    }
}
