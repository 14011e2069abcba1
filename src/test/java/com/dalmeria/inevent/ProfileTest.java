/*
 * Checks the profile screens reached from the More tab against the server's copy of the person.
 * That copy is read with person.get through held() and changed directly with person.edit through
 * serverEdit(). profile() opens ProfileActivity from More and waits until the name matches, so
 * each test starts from a screen already filled. edit() opens the edit form from that screen and
 * keeps ProfileEditActivity in the editor field, which later steps of the same test read. The
 * Facebook and LinkedIn tests choose which account a link returns by calling each library's static
 * setUsername before the tap.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import com.android.camera.CropImage;
import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.*;
import com.linkedin.platform.LISessionManager;
import com.sromku.simple.fb.SimpleFacebook;

import org.junit.Test;

import java.io.*;
import java.net.*;
import java.nio.file.Files;

import static android.Manifest.permission.*;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * JUnit builds a new instance for each test, so this is null until that test calls edit().
     */
    private ProfileEditActivity editor;

    /** More's profile entry (signed in as username, null: as before), once the server's copy fills it. */
    private ProfileActivity profile(String username, String name) {
        more(username).findViewById(R.id.actionEditProfile).performClick();
        ProfileActivity activity = start(ProfileActivity.class);
        // Waiting on the name ensures the screen holds the expected person's data before any other
        // field is read.
        waitFor(() -> text(activity, R.id.textName).equals(name));
        return activity;
    }

    /** The edit form, from the profile's menu. */
    private View edit(ProfileActivity profile) {
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        editor = start(ProfileEditActivity.class);
        return editor.findViewById(R.id.container);
    }

    private static String s(JsonObject json, String key) {
        // Gson returns null for a missing key, so an absent key fails here with a
        // NullPointerException; a JSON null fails in getAsString.
        return json.get(key).getAsString();
    }

    private static JsonObject held(Person user) {
        // person.get answers with an array whose first element is the person the token belongs to.
        return get("person.get&tokenID=" + user.getTokenID()).get(0).getAsJsonObject();
    }

    /** A change made elsewhere, straight on the server. */
    private static void serverEdit(Person user, String key, String value) throws Exception {
        get("person.edit&tokenID=" + user.getTokenID() + "&content="
                + URLEncoder.encode("[{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}]", "UTF-8"));
    }

    @Test
    public void myProfileShowsTheServersDataAndMyTags() throws Exception {
        JsonObject held = held(signIn("ana@example.com"));
        ProfileActivity profile = profile(null, s(held, "name"));
        // keys and ids are parallel: the server field keys[i] must appear, visible, in the view
        // ids[i].
        String[] keys = {"email", "headline", "telephone", "city", "summary"};
        int[] ids = {R.id.textUserEmail, R.id.textUserHeadline, R.id.textUserPhone, R.id.textUserCity, R.id.txtUserSummary};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(s(held, keys[i]), text(profile, ids[i]));
            assertEquals(VISIBLE, profile.findViewById(ids[i]).getVisibility());
        }
        JsonArray tags = held.getAsJsonArray("tags");
        ViewGroup shown = (ViewGroup) profile.findViewById(R.id.layoutTags);
        assertEquals(VISIBLE, profile.findViewById(R.id.layoutInterests).getVisibility());
        // The screen shows one child view per server tag, in the server's order, each with the
        // tag's name in upper case.
        assertEquals(tags.size(), shown.getChildCount());
        for (int i = 0; i < tags.size(); i++) {
            assertEquals(s(tags.get(i).getAsJsonObject(), "name").toUpperCase(), ((TextView) shown.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void aFreeTextFeedbackFromMyProfileReachesTheServer() throws Exception {
        ProfileActivity profile = profile("ana@example.com", "Ana Souza");
        shadowOf(profile).clickMenuItem(R.id.action_feedback);
        String text = "Please add a dark theme " + System.nanoTime();
        // The first dialog is the feedback prompt, whose view is the EditText itself, so its text
        // is set directly.
        AlertDialog dialog = dialog(0);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.toastThanksFeedback);
        // The nanoTime suffix on the text makes this check match only what this run sent.
        assertTrue(server("feedback").toString().contains(text));
    }

    @Test
    public void myQrCodeShows() throws Exception {
        Person ana = signIn("ana@example.com");
        EventActivity more = more(null);
        ImageView code = (ImageView) more.findViewById(R.id.qrCode);
        // The code image on More loads asynchronously, so the wait ends once a drawable has been
        // set.
        waitFor(() -> code.getDrawable() != null);

        more.findViewById(R.id.actionMyCode).performClick();
        Intent intent = shadowOf(more).getNextStartedActivity();
        // The tap's intent carries the server's qrCode value as photoUrl with display set.
        // Starting the full-screen screen with that same intent must load the image.
        assertEquals(s(held(ana), "qrCode"), intent.getStringExtra("photoUrl"));
        assertTrue(intent.getBooleanExtra("display", false));
        Activity full = start(FullScreenSinglePhotoActivity.class, intent);
        waitFor(() -> ((ImageView) full.findViewById(R.id.photo)).getDrawable() != null);
    }

    @Test
    public void anEditReachesTheServerAndShows() throws Exception {
        Person user = newUser("Rita Lopes", 101);
        ProfileActivity profile = profile(null, "Rita Lopes");
        View form = edit(profile);
        EditText name = (EditText) form.findViewById(R.id.editName);

        // The name is checked: empty, nothing is sent
        name.setText(" ");
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(profile.getString(R.string.errFieldRequired), name.getError().toString());
        // No PersonEditEvent among the posted events means the refused form never asked the
        // service to save.
        assertTrue(events.stream().noneMatch(e -> e instanceof PersonService.PersonEditEvent));

        // The three arrays are parallel by index: values[i] is typed into ids[i] and must come
        // back from the server under keys[i].
        String[] keys = {"name", "role", "company", "telephone"};
        String[] values = {"Rita Lopes Neta", "Chef", "Bistro", "+55 81 5555-0199"};
        int[] ids = {R.id.editName, R.id.editRole, R.id.editCompany, R.id.editTelephone};
        for (int i = 0; i < ids.length; i++) ((EditText) form.findViewById(ids[i])).setText(values[i]);
        form.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        JsonObject held = held(user);
        for (int i = 0; i < keys.length; i++) assertEquals(values[i], s(held, keys[i]));

        // Going back from the editor also finishes the profile screen beneath it, so a new
        // ProfileActivity is started to show the saved values.
        back();
        assertTrue(profile.isFinishing());
        ProfileActivity again = start(ProfileActivity.class);
        waitFor(() -> text(again, R.id.textName).equals("Rita Lopes Neta"));
        // The headline is built from role and company: "Chef" and "Bistro" give "Chef at Bistro".
        assertEquals("Chef at Bistro", text(again, R.id.textUserHeadline));
        assertEquals("+55 81 5555-0199", text(again, R.id.textUserPhone));
    }

    @Test
    public void aPickedPhotoIsCroppedAndSet() throws Exception {
        Person user = newUser("Caio Dias", 101);
        edit(profile(null, "Caio Dias"));
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        File picked = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 640 by 480 PNG is written to the cache so the crop and upload have image data
            // to work on.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Picked in the chooser (result 9, handed to the form as the system would); cropped (10)
        editor.getSupportFragmentManager().findFragmentById(R.id.container)
                .onActivityResult(9, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // CropImage is started as the form requested it and closed with back(), which hands its
        // result to the form.
        start(CropImage.class);
        back();

        waitFor(() -> editor.getString(R.string.toastPictureUpdated).equals(text(editor, R.id.snackbar_text)));
        // The server's image URL must equal the session user's, and the bytes served there must
        // match temp_pic_to_up.png byte for byte.
        String image = s(held(user), "image");
        assertEquals(image, session().getAuthenticatedUser().getImage());
        try (InputStream in = new URL(image).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(app().getFilesDir(), "temp_pic_to_up.png").toPath()), in.readAllBytes());
        }

        // a second pick is the one cropped
        Uri again = Uri.fromFile(new File(app().getCacheDir(), "again.png"));
        // again.png is never written; only its URI is handed over. The crop intent's source extra
        // must carry this second URI, not the first.
        editor.getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(9, Activity.RESULT_OK, new Intent().setData(again));
        assertEquals(again, shadowOf(editor).getNextStartedActivity().getParcelableExtra("source"));
    }

    @Test
    public void facebookLinksThroughItsStandIn() throws Exception {
        // The nanoTime suffixes make both Facebook IDs new to the server on each run, so only the
        // one linked to the other user here counts as taken.
        String taken = "taken.fb" + System.nanoTime();
        serverEdit(newUser("Otto Lima", 0), "facebookID", taken);
        Person user = newUser("Bia Rocha", 101);
        ProfileActivity profile = profile(null, "Bia Rocha");
        // An account another person linked is refused
        SimpleFacebook.setUsername(taken);
        profile.findViewById(R.id.facebookProfile).performClick();
        toast(R.string.toastFacebookAlreadyLinked);

        String account = "bia.fb" + System.nanoTime();
        SimpleFacebook.setUsername(account);
        profile.findViewById(R.id.facebookProfile).performClick();
        toast(R.string.toastAccountLinked);
        // Once linked, the label switches to profileLinked, and the server stores the new account
        // as facebookID.
        waitFor(() -> profile.getString(R.string.profileLinked).equals(text(profile, R.id.facebookID)));
        assertEquals(account, s(held(user), "facebookID"));
    }

    @Test
    public void linkedInLinksThroughItsStandIn() throws Exception {
        Person user = newUser("Davi Melo", 101);
        ProfileActivity profile = profile(null, "Davi Melo");
        String account = "davi.li" + System.nanoTime();
        LISessionManager.setUsername(account);
        // The tap opens LinkLinkedInActivity, which reports the link with a toast. back() returns
        // to the profile, whose label must then read as linked.
        profile.findViewById(R.id.linkedinProfile).performClick();
        start(LinkLinkedInActivity.class);
        toast(R.string.toastAccountLinked);
        back();
        waitFor(() -> profile.getString(R.string.profileLinked).equals(text(profile, R.id.linkedInID)));
        assertEquals(account, s(held(user), "linkedInID"));
    }

    @Test
    public void theSignedInUserIsKeptFresh() throws Exception {
        Person user = newUser("Eli Nunes", 101);
        // The city changes only on the server, so the session user can hold Recife only after the
        // app refreshes it.
        serverEdit(user, "city", "Recife");
        // Entering the event refreshes the user (event.person.get)
        EventActivity more = more(null);
        waitFor(() -> "Recife".equals(session().getAuthenticatedUser().getCity()));

        // Opening the profile refreshes it again (person.get), here to a name left empty: no initials
        serverEdit(user, "city", "Olinda");
        serverEdit(user, "name", "");
        more.findViewById(R.id.actionEditProfile).performClick();
        ProfileActivity profile = start(ProfileActivity.class);
        waitFor(() -> text(profile, R.id.textUserCity).equals("Olinda"));
        Person fresh = session().getAuthenticatedUser();
        assertEquals("Olinda", fresh.getCity());
        // The refresh replaces the session user's fields but keeps its token.
        assertEquals(user.getTokenID(), fresh.getTokenID());
    }
}
