/*
 * Drives the feed tab of event 101, and of event 103 for the empty case, through the app's
 * screens. What the cards show is compared with the server's feed.find and feed.comment.find
 * answers. The static helpers locate posts: indexOf searches the FeedAdapter by feedID, card
 * scrolls to a post and waits for its view holder, and posts and post read the server's list as a
 * given token, or as a guest for null. Tests that need another person's post create it on the
 * server with newPost and a token from token(). Comment tests start in openComments, which waits
 * until the list holds as many comments as the server has.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.service.FeedService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed tab of EventActivity, entered from MainActivity as a user would: its pages, a new post
 * with text or a picture, likes and shares, pictures, labels, staff approval, removing and
 * reporting, and a post's comments.
 */
public class FeedTest extends AppTest {

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * Casts the list's adapter to FeedAdapter, so it throws ClassCastException if the list holds
     * any other adapter.
     */
    private static FeedAdapter adapter(Activity activity) {
        return (FeedAdapter) list(activity).getAdapter();
    }

    /**
     * Linear search over the adapter's current items that returns -1 when the post is absent.
     * Callers use it both to wait for a post and to confirm it is gone.
     */
    private static int indexOf(Activity activity, int feedID) {
        FeedAdapter adapter = adapter(activity);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getFeedID() == feedID) return i;
        }
        return -1;
    }

    /** The card of a post, scrolled into view. */
    private static FeedAdapter.ViewHolder card(Activity activity, int feedID) {
        // The index is looked up afresh at each step because items can shift in between, for
        // example when a refresh inserts a post above.
        waitFor(() -> indexOf(activity, feedID) >= 0);
        RecyclerView list = list(activity);
        list.scrollToPosition(indexOf(activity, feedID));
        waitFor(() -> list.findViewHolderForAdapterPosition(indexOf(activity, feedID)) != null);
        return (FeedAdapter.ViewHolder) list.findViewHolderForAdapterPosition(indexOf(activity, feedID));
    }

    /** The posts of event 101 as the token's person (null: a guest) sees them, all pages. */
    private static JsonArray posts(String tokenID) {
        // limit=1000 asks for the posts in one answer, so they can be compared index by index with
        // the adapter's pages. The token is added only when one is given.
        return get("feed.find&eventID=101&limit=1000" + (tokenID != null ? "&tokenID=" + tokenID : ""));
    }

    /**
     * Returns null when the post is not in the list for that token, or for a guest. Tests use this
     * for pending, deleted and reported posts.
     */
    private static JsonObject post(String tokenID, int feedID) {
        for (JsonElement post : posts(tokenID)) {
            if (post.getAsJsonObject().get("feedID").getAsInt() == feedID) return post.getAsJsonObject();
        }
        return null;
    }

    /** A seeded person's token, signed in elsewhere. */
    private static String token(String name) {
        // Signs in on the server with a username and password built from the name, then takes
        // tokenID from the first element of the answer.
        return get("person.signIn&username=" + name + "@example.com&password=" + name + "123").get(0).getAsJsonObject().get("tokenID").getAsString();
    }

    /** A new post of the token's person in event 101, straight on the server. */
    private static int newPost(String tokenID, String text) {
        // Spaces become '+' so the text fits the query string; every other character is sent as
        // is. Returns the new post's feedID.
        return get("feed.create&eventID=101&tokenID=" + tokenID + "&text=" + text.replace(' ', '+'))
                .get(0).getAsJsonObject().get("feedID").getAsInt();
    }

    /** Clicks OK on the dialog the app shows. */
    private static void confirm() {
        ((AlertDialog) dialog(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A finger drawn down the pull-to-refresh layout. */
    private static void pull(View layout) {
        // One gesture with a shared down time t. It goes down at y 10 in the horizontal middle,
        // moves from y 40 to 1000 in steps of 80 (13 moves, each at time t+y), and goes up at y
        // 1000 at t+1100.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 80) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
    }

    @Test
    public void theFeedShowsPinnedFirstInPagesOf25MoreOnScrollAndFreshOnPull() {
        Person ana = signIn("ana@example.com");
        // the feed was brought up to date a moment ago, so opening it loads one page only
        UpdateManager.shouldUpdate("feed", app(), 75000);
        JsonArray server = posts(ana.getTokenID());
        EventActivity activity = enter(null, 101);
        // The first page is 25 posts, each in the server's order and approved. The first two are
        // pinned and the third is not.
        waitFor(() -> adapter(activity).getItemCount() == 25);
        FeedAdapter adapter = adapter(activity);
        for (int i = 0; i < 25; i++) {
            assertEquals(server.get(i).getAsJsonObject().get("feedID").getAsInt(), adapter.getItem(i).getFeedID());
            assertTrue(adapter.getItem(i).isApproved());
        }
        assertTrue(adapter.getItem(0).isPinned() && adapter.getItem(1).isPinned() && !adapter.getItem(2).isPinned());
        assertTrue(texts(card(activity, adapter.getItem(0).getFeedID()).itemView, 0).contains(adapter.getItem(0).getText()));
        // Every page request seen so far asked for offset 0 and limit 25.
        for (Object event : events) {
            if (event instanceof FeedService.LoadFeedListEvent) {
                assertEquals(0, ((FeedService.LoadFeedListEvent) event).offset);
                assertEquals(25, ((FeedService.LoadFeedListEvent) event).limit);
            }
        }

        // Scrolling to the last row loads the next page. Math.min allows for a server with fewer
        // than 50 posts.
        list(activity).scrollToPosition(24);
        waitFor(() -> adapter.getItemCount() == Math.min(50, server.size()));
        assertEquals(server.get(25).getAsJsonObject().get("feedID").getAsInt(), adapter.getItem(25).getFeedID());

        // Carla posts on the server while the list is open. After the pull and refresh, her post
        // must sit at index 2, right after the two pinned posts.
        int fresh = newPost(token("carla"), "Fresh from the hall");
        list(activity).scrollToPosition(0);
        // The pull only starts a refresh once the list is at its top, so the test waits until it
        // can't scroll further up.
        waitFor(() -> !list(activity).canScrollVertically(-1));
        pull(activity.findViewById(R.id.pullToRefreshLayout));
        assertTrue(((RecyclerRefreshLayout) activity.findViewById(R.id.pullToRefreshLayout)).isRefreshing());
        // the layout calls its listener once its spinner has settled, an animation this host doesn't run
        ((FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        waitFor(() -> indexOf(activity, fresh) == 2);
    }

    @Test
    public void aNewPostWithTextAppearsInTheFeed() {
        EventActivity activity = enter("ana@example.com", 101);
        // the pages asked for on entry came, and are kept
        waitFor(() -> db(db -> db.getFeedDao().countOf()) > 0 && events.stream().filter(e -> e instanceof FeedService.LoadFeedListEvent).count()
                == events.stream().filter(e -> e instanceof FeedService.FeedListEvent && !((FeedService.FeedListEvent) e).fromBd).count());
        activity.fab.performClick();
        FeedNewActivity form = start(FeedNewActivity.class);
        EditText text = form.findViewById(R.id.feedText);

        // Sending an empty field sets the too-short error on the text view.
        form.findViewById(R.id.buttonSend).performClick();
        assertEquals(string(R.string.errTextTooShort), text.getError().toString());

        text.setText("Hello from the test");
        form.findViewById(R.id.buttonSend).performClick();
        waitFor(form::isFinishing);
        // The form must finish with RESULT_OK, and exactly one CreateFeedEvent must have been
        // posted.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Feed created = await(FeedService.FeedCreatedEvent.class).response.body();
        assertEquals(1, events.stream().filter(e -> e instanceof FeedService.CreateFeedEvent).count());

        events.clear();
        back();
        assertTrue(texts(card(activity, created.getFeedID()).itemView, 0).contains("Hello from the test"));
        // the saved list, read on the return, comes before a page is asked for: it can't replace the page
        Object first = events.stream().filter(e -> e instanceof FeedService.LoadFeedListEvent || e instanceof FeedService.FeedListEvent).findFirst().get();
        assertTrue(first instanceof FeedService.FeedListEvent && ((FeedService.FeedListEvent) first).fromBd);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewPostWithAPickedAndCroppedPhotoAppearsInTheFeed() throws Exception {
        EventActivity activity = enter("ana@example.com", 101);
        activity.fab.performClick();
        FeedNewActivity form = start(FeedNewActivity.class);
        // The picture button must ask for these three permissions with request code 3. Denying all
        // of them (-1 each) shows the all-denied message.
        String[] needed = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        form.findViewById(R.id.buttonPicture).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertEquals(needed.length, asked.requestedPermissions.length);
        form.onRequestPermissionsResult(3, needed, new int[]{-1, -1, -1});
        waitFor(() -> shown(form.getWindow()).contains(string(R.string.all_permissions_denied)));
        // Grants the permissions and registers the Media provider under MediaStore's authority
        // before the second click opens the chooser.
        shadowOf(app()).grantPermissions(needed);
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        form.findViewById(R.id.buttonPicture).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;

        // a real picture, picked in the gallery that the chooser offers
        File photo = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 640 by 480 PNG is written to the cache dir and returned as the chooser's result.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop screen is started and then left. The form's preview then holds a bitmap 480
        // wide, narrower than the 640-pixel source.
        start(CropImage.class);
        back();
        ImageView picture = form.findViewById(R.id.picture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(480, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        form.findViewById(R.id.buttonSend).performClick();
        waitFor(form::isFinishing);
        Feed created = await(FeedService.FeedCreatedEvent.class).response.body();
        back();
        assertEquals(View.VISIBLE, card(activity, created.getFeedID()).picture.getVisibility());
        // The server's copy, read as a guest, has a non-empty picture field.
        assertFalse(post(null, created.getFeedID()).get("picture").getAsString().isEmpty());
    }

    /** The media provider, which this host lacks: the chooser's camera choice asks it to scan its file. */
    public static class Media extends ContentProvider {
        /**
         * call answers with an empty Bundle. The other methods return null, 0 or true and keep
         * nothing.
         */
        public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aLikeAndAShareAreCountedOnTheServer() {
        Person ana = signIn("ana@example.com");
        // Post 30 as ana sees it before the like, used as the baseline for liked, likes and
        // shares.
        JsonObject before = post(ana.getTokenID(), 30);
        EventActivity activity = enter(null, 101);
        FeedAdapter.ViewHolder card = card(activity, 30);
        card.itemView.findViewById(R.id.layoutLike).performClick();
        await(FeedService.ToggleResponseEvent.class);

        JsonObject after = post(ana.getTokenID(), 30);
        // liked flips, and likes moves by one in the same direction: +1 if the post is now liked,
        // -1 if not. The card then shows the server's number.
        assertEquals(!before.get("liked").getAsBoolean(), after.get("liked").getAsBoolean());
        assertEquals(before.get("likes").getAsInt() + (after.get("liked").getAsBoolean() ? 1 : -1), after.get("likes").getAsInt());
        assertEquals(after.get("likes").getAsString(), card.txtLikeCount.getText().toString());

        // Share opens a chooser and raises the card's count by one at once. The server's count
        // follows later and is read as a guest.
        card.itemView.findViewById(R.id.layoutShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(String.valueOf(before.get("shares").getAsInt() + 1), card.txtShareCount.getText().toString());
        waitFor(() -> post(null, 30).get("shares").getAsInt() == before.get("shares").getAsInt() + 1);
    }

    @Test
    public void aPictureOpensFullScreen() {
        EventActivity activity = enter("ana@example.com", 101);
        // Clicking post 12's picture starts an activity whose photoUrl extra is the server's
        // picture URL. The full-screen image is then waited for.
        card(activity, 12).picture.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(post(null, 12).get("picture").getAsString(), intent.getStringExtra("photoUrl"));
        FullScreenSinglePhotoActivity photo = start(FullScreenSinglePhotoActivity.class, intent);
        ImageView image = photo.findViewById(R.id.photo);
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCardsLabelsTakeALineAndTheListEndsClearOfTheButtonThatShowsAWord() {
        EventActivity activity = enter("ana@example.com", 101);
        ViewGroup controls = card(activity, 30).itemView.findViewById(R.id.controlsLayout);
        // Each control column is either a TextView or a group whose first child is one, and its
        // text must fit on a single line.
        for (int i = 0; i < controls.getChildCount(); i++) {
            View column = controls.getChildAt(i);
            assertEquals(1, ((TextView) (column instanceof TextView ? column : ((ViewGroup) column).getChildAt(0))).getLineCount());
        }
        int[] button = new int[2], end = new int[2];
        activity.fab.getLocationInWindow(button);
        list(activity).getLocationInWindow(end);
        // The list's bottom padding must be at least the part of the list below the button's top,
        // that is list top + list height − button top, all in window coordinates.
        assertTrue(list(activity).getPaddingBottom() >= end[1] + list(activity).getHeight() - button[1]);
        assertEquals(R.drawable.m_ic_action_new_light, shadowOf(activity.fab.getDrawable()).getCreatedFromResId()); // "Post"
    }

    @Test
    public void staffPageThroughPendingPostsAndApproveOne() {
        Person bruno = signIn("bruno@example.com");
        // his record in the event, staff, as an earlier entry kept it: the first page counts the pending post
        Person staff = new Person(person(bruno, bruno));
        staff.setTokenID(bruno.getTokenID());
        session().setAuthenticatedUser(staff);
        UpdateManager.shouldUpdate("feed", app(), 75000);
        JsonArray server = posts(bruno.getTokenID());
        EventActivity activity = enter(null, 101);
        // Two pages are loaded so the pending post is among the items compared.
        waitFor(() -> adapter(activity).getItemCount() == 25);
        list(activity).scrollToPosition(24);
        waitFor(() -> adapter(activity).getItemCount() == Math.min(50, server.size()));
        int pending = -1;
        // Walks both pages against the server's order and records the feedID of an unapproved
        // post. If there are several, the last one is kept.
        for (int i = 0; i < adapter(activity).getItemCount(); i++) {
            Feed feed = adapter(activity).getItem(i);
            assertEquals(server.get(i).getAsJsonObject().get("feedID").getAsInt(), feed.getFeedID());
            if (!feed.isApproved()) pending = feed.getFeedID();
        }
        // A guest does not see the pending post on the server.
        assertNull(post(null, pending));
        FeedAdapter.ViewHolder card = card(activity, pending);
        assertEquals(View.VISIBLE, card.waitingForApproval.getVisibility());
        assertTrue(texts(card.layoutAction, 0).contains(string(R.string.feed_approve)));
        // Approve hides the waiting label at once, before the server's answer arrives.
        card.layoutAction.performClick();
        assertEquals(View.GONE, card.waitingForApproval.getVisibility());
        assertNotNull(await(FeedService.FeedApprovedEvent.class).response.body());
        assertNotNull(post(null, pending));

        // signed out, the posts this phone kept, the pending one still among them, open for a guest
        session().setAuthenticatedUser(null);
        EventActivity guest = enter(null, 101);
        waitFor(() -> adapter(guest).getItemCount() == Math.min(50, server.size()));
        assertFalse(events.stream().anyMatch(e -> e instanceof SubscriberExceptionEvent)); // loaded to its end
    }

    /** Remove, from the post's options, confirmed. */
    private void remove(EventActivity activity, int feedID) {
        card(activity, feedID).buttonFeedOptions.performClick();
        // find() takes the first ListView in the options popup. Row 0 is the entry clicked, and
        // the confirmation dialog is then accepted.
        ListView menu = find(shadowOf(app()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        confirm();
    }

    @Test
    public void yourOwnPostIsDeleted() {
        Person ana = signIn("ana@example.com");
        int mine = newPost(ana.getTokenID(), "Soon gone");
        EventActivity activity = enter(null, 101);
        // Post 29's options button is hidden for ana, unlike the one on her own post.
        assertEquals(View.GONE, card(activity, 29).buttonFeedOptions.getVisibility());
        // offline: the post stays and the app says so
        offline(true);
        remove(activity, mine);
        toast(R.string.toastNetworkError);
        offline(false);
        assertTrue(indexOf(activity, mine) >= 0);

        remove(activity, mine);
        // Once online, the removal takes the post off the list and out of the server's answer to
        // ana.
        waitFor(() -> indexOf(activity, mine) < 0);
        assertNull(post(ana.getTokenID(), mine));
    }

    @Test
    public void aPostIsReported() {
        int theirs = newPost(token("diego"), "Buy cheap watches");
        Person ana = signIn("ana@example.com");
        EventActivity activity = enter(null, 101);
        card(activity, theirs).itemView.findViewById(R.id.report).performClick();
        confirm();
        assertEquals(theirs, await(FeedService.FeedReportedEvent.class).response.body().get(0).getFeedID());
        assertEquals(string(R.string.snackbar_feed_reported), ShadowToast.getTextOfLatestToast());
        // The reported post leaves ana's list while post 30 stays. The server hides it from ana
        // but still shows it to a guest.
        waitFor(() -> indexOf(activity, theirs) < 0 && indexOf(activity, 30) >= 0);
        assertNull(post(ana.getTokenID(), theirs));
        assertNotNull(post(null, theirs));
    }

    @Test
    public void anEventWithoutPostsShowsItsEmptyState() {
        // Event 103 has no posts. Its empty layout must show the no-content message, and no
        // network-error snackbar may appear.
        EventActivity activity = enter(null, 103);
        View empty = activity.findViewById(R.id.layoutNoContent);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(texts(empty, 0).contains(string(R.string.text_no_content_feed_message)));
        assertFalse(texts(activity.coordinatorLayout, 0).contains(string(R.string.snackbar_text_network_error)));
    }

    @Test
    public void aGuestCanNeitherRemoveNorReportAPost() {
        EventActivity activity = enter(null, 101);
        FeedAdapter.ViewHolder card = card(activity, 30);
        assertEquals(View.GONE, card.buttonFeedOptions.getVisibility());
        card.itemView.findViewById(R.id.layoutLike).performClick(); // no like from a guest
        card.itemView.findViewById(R.id.layoutShare).performClick(); // shared, counted on the server for users only
        card.itemView.findViewById(R.id.report).performClick();
        confirm();
        // The guest's report gets a response with a null body and a network-error snackbar, and
        // post 30 stays in the list.
        assertNull(await(FeedService.FeedReportedEvent.class).response.body());
        waitFor(() -> texts(activity.coordinatorLayout, 0).contains(string(R.string.snackbar_text_network_error)));
        assertTrue(indexOf(activity, 30) >= 0);
    }

    // ---- a post's comments

    private FeedCommentActivity openComments(int feedID) {
        // Enters as ana, opens the post's comments from its card and checks the feedID extra. It
        // returns once the list adapter holds as many comments as feed.comment.find gives.
        EventActivity activity = enter("ana@example.com", 101);
        card(activity, feedID).itemView.findViewById(R.id.layoutComments).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(feedID, intent.getIntExtra("feedID", -1));
        FeedCommentActivity comments = start(FeedCommentActivity.class, intent);
        ListView list = comments.findViewById(R.id.listComments);
        int onServer = get("feed.comment.find&feedID=" + feedID).size();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == onServer);
        return comments;
    }

    private static void touch(View view) {
        // Sends a lone ACTION_UP at (0,0). The comment screen's send and report buttons are driven
        // this way here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aPostOpensWithItsComments() {
        FeedCommentActivity comments = openComments(30);
        assertTrue(texts(comments.findViewById(R.id.text), 0).contains("See you all next year!"));
        waitFor(() -> texts(comments.findViewById(R.id.listComments), 0).contains("It was great, thanks."));

        // a reload that fails stops its spinner
        offline(true);
        comments.onRefresh();
        await(FeedService.FeedCommentsErrorEvent.class);
        // later(0) lets the error handling run before the spinner is checked.
        later(0);
        assertFalse(((SwipeRefreshLayout) comments.findViewById(R.id.pullToRefreshLayout)).isRefreshing());
    }

    @Test
    public void aCommentIsAddedAndOneOfTwoCharactersRefused() {
        FeedCommentActivity comments = openComments(3);
        ListView list = comments.findViewById(R.id.listComments);
        int before = list.getAdapter().getCount();
        EditText text = comments.findViewById(R.id.commentText);
        // "ok", two characters, is refused in the app: the error is set and no
        // CreateFeedCommentEvent is posted.
        text.setText("ok");
        touch(comments.findViewById(R.id.sendComment));
        assertEquals(string(R.string.errTextTooShort), text.getError().toString());
        assertFalse(events.stream().anyMatch(e -> e instanceof FeedService.CreateFeedCommentEvent));

        // three characters for the app, but blanks only count there: the server refuses it
        text.setText("  a");
        touch(comments.findViewById(R.id.sendComment));
        assertNull(await(FeedService.FeedCommentCreatedEvent.class).response.body());
        waitFor(() -> texts(comments.coordinatorLayout, 0).contains(string(R.string.snackbar_text_network_error)));

        // A valid comment adds one row, clears the field and raises the server's count by one.
        text.setText("Count me in");
        touch(comments.findViewById(R.id.sendComment));
        waitFor(() -> list.getAdapter().getCount() == before + 1);
        assertEquals("", text.getText().toString());
        assertEquals(before + 1, get("feed.comment.find&feedID=3").size());
    }

    @Test
    public void aCommentIsReported() {
        FeedCommentActivity comments = openComments(30);
        ListView list = comments.findViewById(R.id.listComments);
        waitFor(() -> list.getChildCount() > 0);
        // Reports the first row's comment. The reported ID must match the first item's, and the
        // report message must appear.
        touch(list.getChildAt(0).findViewById(R.id.report));
        FeedComment reported = await(FeedService.FeedCommentReportedEvent.class).response.body();
        assertEquals(((FeedComment) list.getAdapter().getItem(0)).getFeedCommentID(), reported.getFeedCommentID());
        waitFor(() -> texts(comments.coordinatorLayout, 0).contains(string(R.string.alert_msg_report)));
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, the root
     * included, or null when there is none. The unchecked cast is guarded by isInstance.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
