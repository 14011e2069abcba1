/*
 * Tests the sign-in flow end to end. Helpers open SignInActivity from a signed-out MainActivity,
 * fill and send the sign-in dialog, and then confirm that MainActivity reopens showing the person.
 * The tests cover password sign-in with its field checks and server refusals, sign-up, password
 * recovery offered for a taken e-mail, Facebook and LinkedIn sign-in, and signing out or in from
 * an event's More tab. SimpleFacebook.setUsername and LISessionManager.setUsername choose who
 * those two providers sign in as. E-mails built with System.nanoTime() are new on every run, so an
 * account made by an earlier run never collides with them.
 */
package com.dalmeria.inevent;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.EditText;

import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.*;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonObject;
import com.linkedin.platform.LISessionManager;
import com.sromku.simple.fb.SimpleFacebook;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server(...) results are cast to Map<?, JsonObject> and List<JsonObject>, which are unchecked
 * casts.
 */
@SuppressWarnings("unchecked")
public class SignInFlowTest extends AppTest {

    /** Signed out, MainActivity's Sign in button opens the sign-in screen. */
    private SignInActivity openSignIn() {
        // Precondition: nobody is signed in. With a user signed in, the button is not VISIBLE and
        // this assertion fails before any click.
        MainActivity main = main();
        assertEquals(VISIBLE, main.findViewById(R.id.actionSignIn).getVisibility());
        main.findViewById(R.id.actionSignIn).performClick();
        return start(SignInActivity.class);
    }

    /** The sign-in dialog, filled and sent. */
    private static Dialog signInDialog(SignInActivity activity, String username, String password) {
        // The sign-in dialog is picked out by textForgotPassword, a view only that dialog is
        // expected to hold.
        activity.findViewById(R.id.buttonSignIn).performClick();
        Dialog dialog = dialog(R.id.textForgotPassword);
        // The dialog is returned after sending, so callers can read field errors or check
        // isShowing, and can call send again to retry.
        send(dialog, R.id.editUsername, username, R.id.editPassword, password);
        return dialog;
    }

    /** Sets the fields (id, text...) and taps the positive button. */
    private static void send(Dialog dialog, Object... fields) {
        // Fields are read in pairs: an Integer id, then a String text. An odd count throws
        // ArrayIndexOutOfBoundsException on fields[i + 1], and wrong types throw
        // ClassCastException. Fields left out keep their earlier text, so send(dialog,
        // R.id.editPassword, "wrong") keeps the username already typed. With no fields at all,
        // send only taps the button.
        for (int i = 0; i < fields.length; i += 2) field(dialog, (Integer) fields[i]).setText((String) fields[i + 1]);
        ((AlertDialog) dialog).getButton(BUTTON_POSITIVE).performClick();
    }

    private static EditText field(Dialog dialog, int id) {
        // The generic findViewById infers EditText here, so a view of another type fails with
        // ClassCastException at the caller.
        return dialog.findViewById(id);
    }

    /** A sign-in ended: MainActivity opens signed in as the person. */
    private Person signedIn(SignInActivity activity, String name) {
        // The test waits for the sign-in screen to finish before starting MainActivity, so the
        // session already holds the user. A hidden Sign in button and the person's name as
        // subtitle mark the signed-in state.
        waitFor(activity::isFinishing);
        MainActivity main = start(MainActivity.class);
        assertEquals(GONE, main.findViewById(R.id.actionSignIn).getVisibility());
        assertEquals(name, main.getSupportActionBar().getSubtitle());
        return session().getAuthenticatedUser();
    }

    @Test
    public void theScreenFollowsTheCompanySettings() {
        SignInActivity activity = openSignIn();
        for (int id : new int[]{R.id.buttonFacebook, R.id.buttonLinkedIn, R.id.buttonSignUp, R.id.loginSeparator}) {
            assertEquals(VISIBLE, activity.findViewById(id).getVisibility());
        }

        // The terms text gets a raw ACTION_UP touch at (0, 0) with time 0 instead of performClick.
        // The ACTION_VIEW intent it starts is then read back from the shadow.
        activity.findViewById(R.id.textTerms).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Uri.parse("https://example.com/inevent-demo/terms"), terms.getData());
    }

    @Test
    public void passwordSignInRefusesBadInputThenSignsInAndBindsTheDevice() throws Exception {
        SignInActivity activity = openSignIn();
        // Both fields are empty, so both get local errors, one for the username format and one for
        // the password length.
        Dialog dialog = signInDialog(activity, "", "");
        assertEquals(activity.getString(R.string.errUsernameInvalid), field(dialog, R.id.editUsername).getError().toString());
        assertEquals(activity.getString(R.string.errTextTooShort), field(dialog, R.id.editPassword).getError().toString());
        // A blank password passes the length check; the server refuses it (409)
        send(dialog, R.id.editUsername, "ana@example.com", R.id.editPassword, "   ");
        toast(R.string.toastEmptyFields);
        assertTrue(dialog.isShowing());

        // A wrong password: the account exists, so its password recovery is offered
        send(dialog, R.id.editPassword, "wrong");
        // The recovery dialog, found by its editEmail field, opens with the username from the
        // sign-in dialog already filled in. The sign-in dialog is gone and nobody is signed in.
        assertEquals("ana@example.com", field(dialog(R.id.editEmail), R.id.editEmail).getText().toString());
        assertFalse(dialog.isShowing());
        assertNull(session().getAuthenticatedUser());

        // The account not checked for want of a connection: the sign-in fails, no sign-up is offered
        offline(true);
        // The account check is triggered by posting VerifyAccountEvent straight to the bus while
        // offline. The test then expects the network-error toast, and the latest dialog must not
        // be a sign-up dialog, which would have editName.
        EventBus.getDefault().post(new PersonService.VerifyAccountEvent("ana@example.com"));
        toast(R.string.toastNetworkError);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.editName));
        // The connection is restored before the next step, because the remaining steps need the
        // server.
        offline(false);

        // An unknown e-mail: sign-up is offered for it
        signInDialog(activity, "nobody" + System.nanoTime() + "@example.com", "abc");
        // For an unknown e-mail, the sign-up dialog (the one with editName) opens with the typed
        // e-mail as its username. It is dismissed so it does not stay over the next sign-in.
        assertTrue(field(dialog(R.id.editName), R.id.editUsername).getText().toString().startsWith("nobody"));
        dialog(R.id.editName).dismiss();

        signInDialog(activity, "ana@example.com", "ana123");
        // With the correct password "ana123", MainActivity shows "Ana Souza" and the session user
        // has personID 1.
        assertEquals(1, signedIn(activity, "Ana Souza").getPersonID());
        Map<?, JsonObject> devices = (Map<?, JsonObject>) server("devices");
        String key = ConfigureGcm.getInstance().getRegistrationId(app());
        // The device is bound asynchronously after sign-in. The test waits until the server's
        // devices map has this install's GCM registration id as a key, then checks that the entry
        // points to person 1.
        waitFor(() -> devices.containsKey(key));
        assertEquals(1, devices.get(key).get("personID").getAsInt());
    }

    @Test
    public void signUpCreatesThePerson() throws Exception {
        SignInActivity activity = openSignIn();
        activity.findViewById(R.id.buttonSignUp).performClick();
        Dialog dialog = dialog(R.id.editName);
        // No name: the server refuses it (409) and the dialog comes back
        String username = "nina" + System.nanoTime() + "@example.com";
        // The name is left blank on the first send, so the server refuses it. The toast appears
        // and the dialog stays open with the username and password kept.
        send(dialog, R.id.editUsername, username, R.id.editPassword, "nina123");
        toast(R.string.toastEmptyFields);
        assertTrue(dialog.isShowing());

        // Only the name is added here, and the username and password from the first send are
        // submitted with it.
        send(dialog, R.id.editName, "Nina Costa");
        Person user = signedIn(activity, "Nina Costa");
        // The e-mail is checked on the server side: person.get with the new user's tokenID must
        // return the generated username as its e-mail.
        assertEquals(username, get("person.get&tokenID=" + user.getTokenID()).get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void aTakenEmailOffersRecoveryWhichSendsItsRequest() throws Exception {
        SignInActivity activity = openSignIn();
        activity.findViewById(R.id.buttonSignUp).performClick();
        // Signing up with Ana's existing e-mail fails, and the failure is reported in a snackbar
        // rather than a toast.
        send(dialog(R.id.editName), R.id.editName, "Ana Again", R.id.editUsername, "ana@example.com", R.id.editPassword, "other");

        View bar = activity.findViewById(R.id.coordinatorLayout);
        // The snackbar's action view appears only after the server answers, so the test waits for
        // it before reading the text.
        waitFor(() -> bar.findViewById(R.id.snackbar_action) != null);
        assertEquals(activity.getString(R.string.toastUsernameAlreadyExists), text(activity, R.id.snackbar_text));
        bar.findViewById(R.id.snackbar_action).performClick();
        // The action opens the recovery dialog, prefilled with the e-mail that was taken.
        Dialog forgot = dialog(R.id.editEmail);
        assertEquals("ana@example.com", field(forgot, R.id.editEmail).getText().toString());

        // An e-mail with no account gives the not-found toast, and the dialog stays open for
        // another try.
        send(forgot, R.id.editEmail, "nobody@example.com");
        toast(R.string.toastEmailNotFound);
        assertTrue(forgot.isShowing());
        offline(true);
        send(forgot, R.id.editEmail, "ana@example.com");
        toast(R.string.toastNetworkError);
        offline(false);
        // After the offline attempt, the test waits until the dialog is showing again before the
        // final send.
        waitFor(forgot::isShowing);

        List<JsonObject> resets = (List<JsonObject>) server("passwordResets");
        // The reset list's size is read before sending, so the new request is the entry at index
        // before even if earlier tests added entries.
        int before = resets.size();
        send(forgot);
        toast(R.string.toastForgotPasswordOk);
        assertEquals("ana@example.com", resets.get(before).get("email").getAsString());
    }

    @Test
    public void facebookSignsInThroughItsStandIn() {
        SignInActivity activity = openSignIn();
        activity.findViewById(R.id.buttonFacebook).performClick();
        // No Facebook user has been set yet, so sign-in is cancelled and the sign-in screen stays
        // open.
        assertFalse(activity.isFinishing()); // nobody signed in to Facebook: cancelled

        String number = String.valueOf(System.nanoTime());
        SimpleFacebook.setUsername("fabio.fb" + number + "@example.com");
        activity.findViewById(R.id.buttonFacebook).performClick();
        // The Facebook ID is the username that was set. The shown name, "Fabio Fb" plus the
        // number, is what the test expects to be derived from that username.
        assertEquals("fabio.fb" + number + "@example.com", signedIn(activity, "Fabio Fb" + number).getFacebookID());
    }

    @Test
    public void linkedInSignsInThroughItsStandIn() {
        SignInActivity activity = openSignIn();
        String number = String.valueOf(System.nanoTime());
        LISessionManager.setUsername("lia.li" + number + "@example.com");
        activity.findViewById(R.id.buttonLinkedIn).performClick();
        // The LinkedIn button opens a separate SignInWithLinkedInActivity, which has to finish
        // with RESULT_OK.
        SignInWithLinkedInActivity linkedIn = start(SignInWithLinkedInActivity.class);
        waitFor(linkedIn::isFinishing);
        assertEquals(RESULT_OK, shadowOf(linkedIn).getResultCode());
        // back() returns from the LinkedIn screen. After that, the sign-in screen is expected to
        // finish with Lia signed in.
        back();
        assertEquals("lia.li" + number + "@example.com", signedIn(activity, "Lia Li" + number).getLinkedInID());
    }

    @Test
    public void signOutFromMoreClearsTheUser() {
        // The test enters event 101 signed in as Ana, then opens the More tab.
        EventActivity activity = enter("ana@example.com", 101);
        tab(activity, EventActivity.Type.MORE);
        activity.findViewById(R.id.actionSignOut).performClick();
        ((android.app.AlertDialog) dialog(0)).getButton(BUTTON_POSITIVE).performClick();

        waitFor(() -> session().getAuthenticatedUser() == null);
        assertNull(session().getCurrentEvent());
        // The started intents are read in order: first SignInActivity, then MainActivity. Swapping
        // these two reads would fail both class checks.
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK); // the event's screen closes under it
        assertEquals(VISIBLE, main().findViewById(R.id.actionSignIn).getVisibility());
    }

    @Test
    public void aGuestSignsInFromMoreAndStaysInTheEvent() {
        // A null user enters event 101 as a guest, shown by approved "-1".
        EventActivity activity = enter(null, 101);
        tab(activity, EventActivity.Type.MORE);
        assertEquals("-1", session().getCurrentEvent().getApproved());
        activity.findViewById(R.id.actionSignIn).performClick();
        SignInActivity signIn = start(SignInActivity.class);
        signInDialog(signIn, "ana@example.com", "ana123");
        waitFor(signIn::isFinishing);
        // The sign-in screen finishes with result code 106 instead of RESULT_OK when it was opened
        // from an event.
        assertEquals(106, shadowOf(signIn).getResultCode());

        // 106: the event is loaded again, now as the user's
        back();
        // The event reloads asynchronously, so the test waits until approved turns "1" before
        // checking the More tab's buttons.
        waitFor(() -> "1".equals(session().getCurrentEvent().getApproved()));
        tab(activity, EventActivity.Type.MORE);
        assertEquals(VISIBLE, activity.findViewById(R.id.actionSignOut).getVisibility());
        assertEquals(GONE, activity.findViewById(R.id.actionSignIn).getVisibility());
    }
}
