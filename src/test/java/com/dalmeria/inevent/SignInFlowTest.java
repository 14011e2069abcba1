package com.dalmeria.inevent;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.*;

import com.dalmeria.inevent.content.*;
import com.dalmeria.inevent.helper.*;
import com.google.gson.JsonObject;
import com.linkedin.platform.LISessionManager;
import com.sromku.simple.fb.SimpleFacebook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@SuppressWarnings("unchecked")
public class SignInFlowTest extends UserAppTest {

    /** Signed out, MainActivity's Sign in button opens the sign-in screen. */
    private SignInActivity openSignIn() {
        MainActivity main = main();
        assertEquals(VISIBLE, main.findViewById(R.id.actionSignIn).getVisibility());
        main.findViewById(R.id.actionSignIn).performClick();
        return Robolectric.buildActivity(SignInActivity.class, next(main)).setup().get();
    }

    /** The sign-in dialog, filled and sent. */
    private Dialog signInDialog(SignInActivity activity, String username, String password) {
        activity.findViewById(R.id.buttonSignIn).performClick();
        Dialog dialog = dialogWith(R.id.textForgotPassword);
        send(dialog, R.id.editUsername, username, R.id.editPassword, password);
        return dialog;
    }

    /** Sets the fields (id, text...) and taps the positive button. */
    private static void send(Dialog dialog, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) edit(dialog, (Integer) fields[i], (String) fields[i + 1]);
        ((AlertDialog) dialog).getButton(BUTTON_POSITIVE).performClick();
    }

    private static String error(Dialog dialog, int id) {
        return edit(dialog, id, null).getError().toString();
    }

    /** A sign-in ended: MainActivity opens signed in as the person. */
    private Person signedIn(SignInActivity activity, String name) {
        waitFor(activity::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(activity)).setup().get();
        assertEquals(GONE, main.findViewById(R.id.actionSignIn).getVisibility());
        assertEquals(name, main.getSupportActionBar().getSubtitle());
        return gc().getAuthenticatedUser();
    }

    @Test
    public void theScreenFollowsTheCompanySettings() {
        SignInActivity activity = openSignIn();
        for (int id : new int[]{R.id.buttonFacebook, R.id.buttonLinkedIn, R.id.buttonSignUp, R.id.loginSeparator}) {
            assertEquals(VISIBLE, activity.findViewById(id).getVisibility());
        }

        activity.findViewById(R.id.textTerms).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent terms = next(activity);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Uri.parse("https://example.com/inevent-demo/terms"), terms.getData());
    }

    @Test
    public void passwordSignInRefusesBadInputThenSignsInAndBindsTheDevice() throws Exception {
        SignInActivity activity = openSignIn();
        Dialog dialog = signInDialog(activity, "", "");
        assertEquals(activity.getString(R.string.errUsernameInvalid), error(dialog, R.id.editUsername));
        assertEquals(activity.getString(R.string.errTextTooShort), error(dialog, R.id.editPassword));
        // A blank password passes the length check; the server refuses it (409)
        send(dialog, R.id.editUsername, "ana@example.com", R.id.editPassword, "   ");
        toast(R.string.toastEmptyFields);
        assertTrue(dialog.isShowing());

        // A wrong password: the account exists, so its password recovery is offered
        send(dialog, R.id.editPassword, "wrong");
        assertEquals("ana@example.com", edit(dialogWith(R.id.editEmail), R.id.editEmail, null).getText().toString());
        assertFalse(dialog.isShowing());
        assertNull(gc().getAuthenticatedUser());

        // An unknown e-mail: sign-up is offered for it
        signInDialog(activity, "nobody" + System.nanoTime() + "@example.com", "abc");
        assertTrue(edit(dialogWith(R.id.editName), R.id.editUsername, null).getText().toString().startsWith("nobody"));
        dialogWith(R.id.editName).dismiss();

        signInDialog(activity, "ana@example.com", "ana123");
        assertEquals(1, signedIn(activity, "Ana Souza").getPersonID());
        Map<?, JsonObject> devices = (Map<?, JsonObject>) server("devices");
        String key = ConfigureGcm.getInstance().getRegistrationId(app());
        waitFor(() -> devices.containsKey(key));
        assertEquals(1, devices.get(key).get("personID").getAsInt());
    }

    @Test
    public void signUpCreatesThePerson() throws Exception {
        SignInActivity activity = openSignIn();
        activity.findViewById(R.id.buttonSignUp).performClick();
        Dialog dialog = dialogWith(R.id.editName);
        // No name: the server refuses it (409) and the dialog comes back
        String username = "nina" + System.nanoTime() + "@example.com";
        send(dialog, R.id.editUsername, username, R.id.editPassword, "nina123");
        toast(R.string.toastEmptyFields);
        assertTrue(dialog.isShowing());

        send(dialog, R.id.editName, "Nina Costa");
        Person user = signedIn(activity, "Nina Costa");
        assertEquals(username, onServer(user).get("email").getAsString());
    }

    @Test
    public void aTakenEmailOffersRecoveryWhichSendsItsRequest() throws Exception {
        SignInActivity activity = openSignIn();
        activity.findViewById(R.id.buttonSignUp).performClick();
        send(dialogWith(R.id.editName), R.id.editName, "Ana Again", R.id.editUsername, "ana@example.com", R.id.editPassword, "other");

        View bar = activity.findViewById(R.id.coordinatorLayout);
        waitFor(() -> bar.findViewById(R.id.snackbar_action) != null);
        assertEquals(activity.getString(R.string.toastUsernameAlreadyExists), text(activity, R.id.snackbar_text));
        bar.findViewById(R.id.snackbar_action).performClick();
        Dialog forgot = dialogWith(R.id.editEmail);
        assertEquals("ana@example.com", edit(forgot, R.id.editEmail, null).getText().toString());

        send(forgot, R.id.editEmail, "nobody@example.com");
        toast(R.string.toastEmailNotFound);
        assertTrue(forgot.isShowing());
        // Offline: nothing answers on loopback port 1
        String server = System.getProperty(NetworkHelper.SERVER_PROPERTY);
        System.setProperty(NetworkHelper.SERVER_PROPERTY, "http://127.0.0.1:1/");
        try {
            send(forgot, R.id.editEmail, "ana@example.com");
            toast(R.string.toastNetworkError);
        } finally {
            System.setProperty(NetworkHelper.SERVER_PROPERTY, server);
        }
        waitFor(forgot::isShowing);

        List<JsonObject> resets = (List<JsonObject>) server("passwordResets");
        int before = resets.size();
        send(forgot);
        toast(R.string.toastForgotPasswordOk);
        assertEquals("ana@example.com", resets.get(before).get("email").getAsString());
    }

    @Test
    public void facebookSignsInThroughItsStandIn() {
        SignInActivity activity = openSignIn();
        activity.findViewById(R.id.buttonFacebook).performClick();
        assertFalse(activity.isFinishing()); // nobody signed in to Facebook: cancelled

        String number = String.valueOf(System.nanoTime());
        SimpleFacebook.setUsername("fabio.fb" + number + "@example.com");
        activity.findViewById(R.id.buttonFacebook).performClick();
        assertEquals("fabio.fb" + number + "@example.com", signedIn(activity, "Fabio Fb" + number).getFacebookID());
    }

    @Test
    public void linkedInSignsInThroughItsStandIn() {
        SignInActivity activity = openSignIn();
        String number = String.valueOf(System.nanoTime());
        LISessionManager.setUsername("lia.li" + number + "@example.com");
        activity.findViewById(R.id.buttonLinkedIn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SignInWithLinkedInActivity linkedIn = Robolectric.buildActivity(SignInWithLinkedInActivity.class, intent).setup().get();
        waitFor(linkedIn::isFinishing);
        assertEquals(RESULT_OK, shadowOf(linkedIn).getResultCode());

        shadowOf(activity).receiveResult(intent, RESULT_OK, null);
        assertEquals("lia.li" + number + "@example.com", signedIn(activity, "Lia Li" + number).getLinkedInID());
    }

    @Test
    public void signOutFromMoreClearsTheUser() {
        signIn("ana@example.com", "ana123");
        EventActivity activity = more();
        activity.findViewById(R.id.actionSignOut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();

        waitFor(() -> gc().getAuthenticatedUser() == null);
        assertNull(gc().getCurrentEvent());
        assertEquals(SignInActivity.class.getName(), next(activity).getComponent().getClassName());
        Intent main = next(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK); // the event's screen closes under it
        assertEquals(VISIBLE, main().findViewById(R.id.actionSignIn).getVisibility());
    }

    @Test
    public void aGuestSignsInFromMoreAndStaysInTheEvent() {
        EventActivity activity = more();
        assertEquals("-1", gc().getCurrentEvent().getApproved());
        activity.findViewById(R.id.actionSignIn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app(), EventActivity.class));
        SignInActivity signIn = controller.setup().get();

        signInDialog(signIn, "ana@example.com", "ana123");
        waitFor(signIn::isFinishing);
        assertEquals(106, shadowOf(signIn).getResultCode());

        // 106: the event is loaded again, now as the user's
        shadowOf(activity).receiveResult(intent, 106, null);
        waitFor(() -> "1".equals(gc().getCurrentEvent().getApproved()));
        moreTab(activity);
        assertEquals(VISIBLE, activity.findViewById(R.id.actionSignOut).getVisibility());
        assertEquals(GONE, activity.findViewById(R.id.actionSignIn).getVisibility());
    }
}
