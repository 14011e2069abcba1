/*
 * Builds the sign-in screen and runs three account flows: password sign-in, sign-up and password
 * recovery, plus Facebook and LinkedIn buttons when the company configuration turns them on.
 * onCreateView picks a layout from the CompanyTool flags and wires the buttons. Password and
 * Facebook sign-in post request events on the default EventBus, and the replies come back to the
 * @Subscribe handlers, which are registered only between onResume and onPause. Sign-up and
 * recovery go through the nested Delegate subclasses instead; these hold the activity weakly and
 * branch on the HTTP status in requestResults. Each successful path stores the authenticated
 * Person, posts a BindDeviceEvent, starts MainActivity and finishes the host.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SignInWithLinkedInActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.dialog.SignUpDialog;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns off lint's newer-API warnings for the whole class, including calls such as
 * View.callOnClick used by the dialogs below.
 */
@SuppressLint("NewApi")

public class SignInFragment extends Fragment {

    /**
     * Set only when the social layout is inflated and null with the no-social layout, so every use
     * is guarded by the noSN flag.
     */
    private View loginFacebook;
    private View loginLinkedIn;
    /**
     * Host activity cast once in onCreateView; it is the Context for dialogs and toasts and the
     * activity that launches MainActivity and is finished afterwards.
     */
    private SignInActivity mainActivity = null;
    /**
     * Progress dialog for the Facebook flow. It is dismissed when FacebookSignedInEvent or
     * FacebookSignInErrorEvent arrives.
     */
    private ProgressDialog dialog = null;
    /**
     * Kept from onCreateView so dialogs built later inflate their layouts against the same parent.
     */
    private LayoutInflater inflater = null;
    /**
     * Also handed to SignUp, which anchors its snackbar on it.
     */
    private ViewGroup container = null;
    /**
     * Filled when the user cancels the sign-up dialog and read back by createSignUpDialog; null
     * means nothing has been kept yet.
     */
    private String preFilledName = null;
    /**
     * Written by the Cancel button of both the sign-in and sign-up dialogs, so text typed in one
     * reappears in the next dialog of either kind.
     */
    private String preFilledUsername = null;
    /**
     * The most recent sign-in dialog; onSignInResponseEvent hides or re-shows it depending on the
     * status code.
     */
    private AlertDialog signDialog = null;
    /**
     * Set only by the Sign Up button, not by onAccountNotFoundEvent; the recovery dialog's
     * negative button re-shows it so the user lands back in sign-up.
     */
    private AlertDialog signUpDialog = null;
    /**
     * Progress dialog for password sign-in. It is dismissed on SignInResponseEvent or
     * SignInErrorEvent.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        this.inflater = inflater;
        this.container = container;
        mainActivity = (SignInActivity) getActivity();
        // True when no social login is enabled; it selects the plain layout and skips all
        // social-button wiring.
        boolean noSN = false;
        final CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());

        // Any of Facebook, LinkedIn or Twitter selects the social layout. Twitter only affects
        // this choice: no Twitter button is wired here.
        if (!companyTool.isFacebookLogin() && !companyTool.isLinkedInLogin()
                && !companyTool.isTwitterLogin()) {
            rootView = inflater.inflate(R.layout.fragment_signin_no_sn, container, false);
            noSN = true;
        } else {
            rootView = inflater.inflate(R.layout.fragment_signin_sn, container, false);
            loginFacebook = rootView.findViewById(R.id.buttonFacebook);
            loginLinkedIn = rootView.findViewById(R.id.buttonLinkedIn);
            TextView textDisclaimer = (TextView) rootView.findViewById(R.id.textDisclaimer);
            textDisclaimer.setText(getString(R.string.signInDisclaimer));
        }

        TextView textTerms = (TextView) rootView.findViewById(R.id.textTerms);
        // Acts only on ACTION_UP; other actions return false and fall through to the view's own
        // touch handling.
        textTerms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = true;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The agreement URL comes from the company configuration and opens in whatever
                    // app handles ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(companyTool.getAgreement(mainActivity)));
                    mainActivity.startActivity(intent);
                } else {
                    result = false;
                }
                return result;
            }
        });

        Button signIn = (Button) rootView.findViewById(R.id.buttonSignIn);
        Button signUp = (Button) rootView.findViewById(R.id.buttonSignUp);

        final View loginSeparator = rootView.findViewById(R.id.loginSeparator);

        // With registration off, the sign-up button and its separator are hidden. The null checks
        // allow layouts that lack these views.
        if (!companyTool.isRegistration()) {
            if (signUp != null) {
                signUp.setVisibility(View.GONE);
            }
            if (loginSeparator != null) {
                loginSeparator.setVisibility(View.GONE);
            }
        } else {
            signUp.setVisibility(View.VISIBLE);
        }

        // Hides whichever social buttons are disabled; it must run after the layout choice because
        // it relies on noSN.
        handleTypesOfSignIn(companyTool, noSN);

        if (signIn != null) {
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signInDialog();
                }
            });
        }

        if (signUp != null) {
            signUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts with an empty username, though createSignUpDialog may still refill
                    // fields kept from an earlier cancel. The dialog is stored so the recovery
                    // dialog can return to it.
                    SignUpDialog signUpDialog = createSignUpDialog("");
                    signUpDialog.show();
                    SignInFragment.this.signUpDialog = signUpDialog;
                }
            });
        }

        if (companyTool.isFacebookLogin() && !noSN) {
            loginFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login state lives on the host: it receives the facebookLogin flag and
                    // the SimpleFacebook instance, not this fragment.
                    mainActivity.facebookLogin = true;
                    Permission[] permissions = new Permission[]{
                            Permission.EMAIL
                    };
                    // The configuration is rebuilt on each click and set globally before
                    // getInstance, and it requests only the EMAIL permission.
                    SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                            .setAppId(getString(R.string.fb_id))
                            .setNamespace("com.dalmeria.inevent")
                            .setPermissions(permissions)
                            .build();
                    SimpleFacebook.setConfiguration(configuration);
                    mainActivity.mSimpleFacebook = SimpleFacebook.getInstance(mainActivity);
                    // onLogin hands the token to SignInService. Cancel does nothing, an exception
                    // shows a network-error toast, and a failure asks the user to accept
                    // permissions.
                    mainActivity.mSimpleFacebook.login(new OnLoginListener() {
                        @Override
                        public void onLogin(String accessToken, List<Permission> acceptedPermissions,
                                            List<Permission> declinedPermissions) {
                            // The progress dialog stays up until onFacebookSignedInEvent or
                            // onFacebookSignInErrorEvent dismisses it.
                            dialog = ProgressDialog.show(mainActivity, "", getString(R.string.signInProgress), true);
                            // The result returns through onFacebookSignedInEvent or
                            // onFacebookSignInErrorEvent, which receive it only while the fragment
                            // is resumed and registered.
                            EventBus.getDefault().post(new SignInService.FacebookDoSignInEvent(accessToken));
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }

                        @Override
                        public void onFail(String reason) {
                            ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);
                        }
                    });
                }
            });
        }

        if (companyTool.isLinkedInLogin() && !noSN) {
            loginLinkedIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host starts the LinkedIn activity for result, so the result goes to the
                    // activity's onActivityResult, not to this fragment.
                    Intent intent = new Intent(mainActivity, SignInWithLinkedInActivity.class);
                    mainActivity.startActivityForResult(intent, 7);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                }
            });
        }

        return rootView;
    }

    /**
     * Runs on the main thread. With a response body it signs the user in; without one it reposts
     * the failure as FacebookSignInErrorEvent, so the toast comes from that handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFacebookSignedInEvent(SignInService.FacebookSignedInEvent facebookSignedInEvent) {
        dialog.dismiss();
        if (facebookSignedInEvent.jsonResponse.body() != null) {
            ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
            // The Person is built from the self JSON object of the response body.
            Person authenticatedPerson = new Person(facebookSignedInEvent.jsonResponse.body().self.getAsJsonObject());
            GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
            Event event = globalContents.getCurrentEvent();
            // The Person is refreshed against the current event only when one is selected;
            // otherwise it is stored as returned.
            if (event != null) {
                authenticatedPerson.refresh(event, mainActivity);
            }
            EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson, getActivity()));
            ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);
            Intent intent = new Intent(mainActivity, MainActivity.class);
            // CLEAR_TOP with NEW_TASK brings MainActivity up as the task's main screen, and
            // finish() removes the sign-in activity so Back does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
            mainActivity.finish();
        } else {
            EventBus.getDefault().post(new SignInService.FacebookSignInErrorEvent());
        }
    }

    /**
     * Dismisses the Facebook progress dialog and reports a network error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFacebookSignInErrorEvent(SignInService.FacebookSignInErrorEvent facebookSignInErrorEvent) {
        dialog.dismiss();
        ToastHelper.make(R.string.toastNetworkError, mainActivity);
    }

    /**
     * The null check covers an error that arrives before any password sign-in showed a progress
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInErrorEvent(SignInService.SignInErrorEvent signInErrorEvent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ToastHelper.make(R.string.toastNetworkError, mainActivity);
    }

    /**
     * Opens the recovery dialog with the looked-up username already filled in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountFoundEvent(PersonService.AccountFoundEvent accountFoundEvent) {
        createForgotPasswordDialog(accountFoundEvent.username).show();
    }

    /**
     * Opens a fresh sign-up dialog for the unknown username. This instance is not stored in
     * signUpDialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountNotFoundEvent(PersonService.AccountNotFoundEvent accountNotFoundEvent) {
        createSignUpDialog(accountNotFoundEvent.username).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInResponseEvent(SignInService.SignInResponseEvent signInResponseEvent) {
        // The progress dialog is dismissed first, whatever the response. A null response then
        // does nothing more; error statuses come without a body.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (signInResponseEvent.jsonResponse != null) {
            // json stays null when the response has no body; only the 200 branch reads it.
            JsonObject json = signInResponseEvent.jsonResponse.body() != null ? signInResponseEvent.jsonResponse.body().self : null;
            switch (signInResponseEvent.jsonResponse.code()) {
                // 200 runs the same sign-in steps as the Facebook path: build the Person, refresh
                // it, bind the device, store it, then switch to MainActivity.
                case 200:
                    ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
                    Person authenticatedPerson = new Person(json);
                    GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
                    Event event = globalContents.getCurrentEvent();
                    if (event != null) {
                        authenticatedPerson.refresh(event, mainActivity);
                    }
                    EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson, getActivity()));
                    ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);
                    Intent intent = new Intent(mainActivity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivity.startActivity(intent);
                    mainActivity.finish();
                    break;
                // 401 closes the sign-in dialog and posts VerifyAccountEvent with the username
                // that was tried.
                case 401:
                    if (signDialog != null && signDialog.isShowing()) {
                        signDialog.dismiss();
                    }
                    EventBus.getDefault().post(new PersonService.VerifyAccountEvent(signInResponseEvent.username));
                    break;
                // 409 keeps or re-shows the sign-in dialog with the typed values and shows the
                // empty-fields toast. Other codes do the same with a network-error toast.
                case 409:
                    if (signDialog != null && !signDialog.isShowing()) {
                        signDialog.show();
                    }
                    ToastHelper.make(R.string.toastEmptyFields, mainActivity);
                    break;
                default:
                    if (signDialog != null && !signDialog.isShowing()) {
                        signDialog.show();
                    }
                    ToastHelper.make(R.string.toastNetworkError, mainActivity);
                    break;
            }
        }
    }

    /**
     * Registration follows the resumed state, so events posted while the fragment is paused reach
     * none of its handlers.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Builds an unshown sign-up dialog. email fills the username only when it is non-empty, and a
     * non-null preFilledUsername set later overrides it. For example, after a cancel that stored a
     * username, onAccountNotFoundEvent's username is replaced by the stored one.
     */
    private SignUpDialog createSignUpDialog(String email) {
        SignUpDialog signUpDialog = new SignUpDialog(mainActivity).setLayout(R.layout.dialog_signup).inflate(inflater, container);

        signUpDialog.setTitle(R.string.SignUp);

        if (email != null && !email.isEmpty()) {
            signUpDialog.getEditUsername().setText(email);
        }

        final SignUpDialog finalSignUpDialog = signUpDialog;
        // Checks that the username has at least 5 characters and the password at least 3. A
        // 4-character username such as "abcd" gets an error and no request is sent. Valid input
        // goes to SignUp.createPerson.
        signUpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buttonSignUp), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                boolean err = false;
                SignUpDialog signUpDialogTmp = (SignUpDialog) dialog;
                if (signUpDialogTmp.getEditUsername().getText().toString().length() < 5) {
                    signUpDialogTmp.getEditUsername().setError(getString(R.string.errUsernameInvalid));
                    err = true;
                }
                if (signUpDialogTmp.getEditPassword().getText().toString().length() < 3) {
                    signUpDialogTmp.getEditPassword().setError(getString(R.string.errTextTooShort));
                    err = true;
                }
                if (!err) {
                    // SignUp gets the activity, which it holds weakly, and the container for its
                    // snackbar. The listener lets it reopen recovery with the username typed in
                    // this dialog.
                    new SignUp(signUpDialogTmp, getActivity(), container, new SignUp.ShowForgotPasswordListener() {
                        @Override
                        public void showForgotPassword() {
                            forgotPassword(finalSignUpDialog.getEditUsername().getText().toString());
                        }
                    }).createPerson(signUpDialogTmp.getEditName(), signUpDialogTmp.getEditUsername(), signUpDialogTmp.getEditPassword());
                }
            }
        });

        // Cancel saves the typed name and username before dismissing, so the next sign-up or
        // sign-in dialog starts with them.
        signUpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SignUpDialog signUpDialogTmp = (SignUpDialog) dialog;
                preFilledName = signUpDialogTmp.getEditName().getText().toString();
                preFilledUsername = signUpDialogTmp.getEditUsername().getText().toString();
                signUpDialogTmp.dismiss();
            }
        });

        // Touching outside does not close the dialog; only its buttons do.
        signUpDialog.setCanceledOnTouchOutside(false);

        if (preFilledName != null) {
            signUpDialog.getEditName().setText(preFilledName);
        }

        if (preFilledUsername != null) {
            signUpDialog.getEditUsername().setText(preFilledUsername);
        }

        // On show, the name field gets the keyboard after a short delay. The password field's Done
        // key presses the positive button and returns false, so the keyboard's own handling still
        // runs.
        signUpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final SignUpDialog signUpDialogTmp = (SignUpDialog) dialog;

                showKeyboardEditText(signUpDialogTmp.getEditName());

                signUpDialogTmp.getEditPassword().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            signUpDialogTmp.getButtonPositive().callOnClick();
                        }
                        return false;
                    }
                });
            }
        });

        return signUpDialog;
    }

    /**
     * Runs only with the social layout, where both button fields are set, and hides each provider
     * the company has turned off.
     */
    private void handleTypesOfSignIn(CompanyTool companyTool, boolean noSN) {
        if (!noSN) {
            if (!companyTool.isFacebookLogin()) {
                loginFacebook.setVisibility(View.GONE);
            }

            if (!companyTool.isLinkedInLogin()) {
                loginLinkedIn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates a new sign-in dialog each time and replaces signDialog. The buttons start with null
     * listeners and get their real ones in onShow.
     */
    private void signInDialog() {
        final View signInView = inflater.inflate(R.layout.dialog_signin, container, false);

        final EditText editUsername = (EditText) signInView.findViewById(R.id.editUsername);
        final EditText editPassword = (EditText) signInView.findViewById(R.id.editPassword);

        TextView textForgotPassword = (TextView) signInView.findViewById(R.id.textForgotPassword);
        signDialog = new AlertDialog.Builder(mainActivity)
                .setView(signInView)
                .setTitle(R.string.SignIn)
                .setPositiveButton(getString(R.string.buttonSignIn), null)
                .setNegativeButton(getString(R.string.buttonCancel), null)
                .setCancelable(false)
                .create();

        // The forgot-password link opens an empty recovery dialog on ACTION_UP and closes the
        // sign-in dialog.
        textForgotPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = true;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    forgotPassword();
                    signDialog.dismiss();

                } else {
                    result = false;
                }
                return result;
            }
        });

        textForgotPassword.setVisibility(View.VISIBLE);
        if (preFilledUsername != null) {
            editUsername.setText(preFilledUsername);
        }

        signDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons exist only once the dialog is shown. Replacing their click listeners
                // here stops the dialog from closing on its own when a button is pressed.
                final Button positive = signDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negative = signDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel keeps the typed username in preFilledUsername for the next
                        // sign-in or sign-up dialog.
                        preFilledUsername = editUsername.getText().toString();
                        signDialog.dismiss();
                    }
                });

                // Uses the same length rules as sign-up: username at least 5 characters, password
                // at least 3. The dialog stays open while the request runs, so
                // onSignInResponseEvent can close it or leave it up.
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean err = false;

                        //Verifica se os campos estão preenchidos
                        if (editUsername.getText().toString().length() < 5) {
                            editUsername.setError(getString(R.string.errUsernameInvalid));
                            err = true;
                        }
                        if (editPassword.getText().toString().length() < 3) {
                            editPassword.setError(getString(R.string.errTextTooShort));
                            err = true;
                        }
                        if (!err) {
                            // Stored in progressDialog so onSignInResponseEvent or
                            // onSignInErrorEvent can dismiss it.
                            progressDialog = ProgressDialog.show(mainActivity, "", mainActivity.getString(R.string.signInProgress), true);
                            EventBus.getDefault().post(new SignInService.SignInEvent(editUsername.getText().toString(), editPassword.getText().toString()));
                        }
                    }
                });

                editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            positive.callOnClick();
                        }
                        return false;
                    }
                });

                showKeyboardEditText(editUsername);
            }
        });

        signDialog.show();
    }

    /**
     * After 250 ms on the main looper, the field requests focus and the keyboard is forced open.
     * This happens only if focus succeeds, the fragment still has an activity, and the field has a
     * window token.
     */
    private void showKeyboardEditText(final EditText editText) {
        //Exibe o teclado para o campo informado
        final Handler handler = new Handler(getActivity().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
                    if (editText.requestFocus()) {
                        if (getActivity() != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().
                                    getSystemService(Activity.INPUT_METHOD_SERVICE);

                            IBinder binder = editText.getApplicationWindowToken();
                            if (binder != null) {
                                inputMethodManager.toggleSoftInputFromWindow(binder,
                                        InputMethodManager.SHOW_FORCED, 0);
                            }
                        }
                    }
                }
            }
        }, 250);
    }

    /**
     * A null email leaves the recovery field empty.
     */
    private void forgotPassword() {
        forgotPassword(null);
    }

    private void forgotPassword(String email) {
        AlertDialog dialogForgot = createForgotPasswordDialog(email);

        dialogForgot.show();
    }

    /**
     * Builds an unshown recovery dialog. email fills the field only when it is not blank after
     * trimming, so "  " leaves it empty.
     */
    private AlertDialog createForgotPasswordDialog(String email) {
        final View forgotView = inflater.inflate(R.layout.dialog_forgot_password, container, false);

        final EditText editEmail = (EditText) forgotView.findViewById(R.id.editEmail);
        if (email != null && !email.trim().isEmpty()) {
            editEmail.setText(email);
        }

        final AlertDialog dialogForgot = new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.dialog_forgot_password_title)
                .setView(forgotView)
                .setPositiveButton(getString(R.string.dialog_forgot_password_positive), null)
                .setNegativeButton(getString(R.string.dialog_forgot_password_negative), null)
                .create();

        // Only the buttons can close this dialog; touching outside does not.
        dialogForgot.setCanceledOnTouchOutside(false);

        dialogForgot.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button positive = dialogForgot.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negative = dialogForgot.getButton(AlertDialog.BUTTON_NEGATIVE);

                // Going back closes recovery and re-shows the stored sign-up dialog if one exists.
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogForgot.dismiss();
                        if (signUpDialog != null) {
                            signUpDialog.show();
                        }
                    }
                });

                // Requires at least 5 characters, reusing the username error text. Valid input
                // hands the dialog to ForgotPassword, which closes it while the request runs.
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean err = false;

                        //Verifica se os campos estão preenchidos
                        if (editEmail.getText().toString().length() < 5) {
                            editEmail.setError(getString(R.string.errUsernameInvalid));
                            err = true;
                        }

                        if (!err) {
                            new ForgotPassword(dialogForgot, getActivity()).personForgotPassword(editEmail);
                        }
                    }
                });
            }
        });

        return dialogForgot;
    }

    /**
     * Network callback for account creation. It holds the activity through a WeakReference and the
     * sign-up dialog so failures can reopen it with the fields still filled.
     */
    private static class SignUp extends Delegate {
        private ProgressDialog dialog;
        private AlertDialog dialogSignUp;
        private ViewGroup container;
        /**
         * Callback into the fragment, so this static class can open recovery without holding a
         * reference to the fragment.
         */
        private ShowForgotPasswordListener showForgotPasswordListener;
        private WeakReference<Activity> activityWeakReference;

        public SignUp(SignUpDialog dialogSignUp, Activity activity, ViewGroup container, ShowForgotPasswordListener showForgotPasswordListener) {
            super();
            this.dialogSignUp = dialogSignUp;
            this.container = container;
            this.showForgotPasswordListener = showForgotPasswordListener;
            activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * Does nothing once the activity has been collected. Otherwise it closes the sign-up
         * dialog, shows a progress dialog and sends the request; DefAPI(this) routes the reply to
         * requestResults.
         */
        void createPerson(final EditText editName, final EditText editUsername, final EditText editPassword) {
            if (activityWeakReference.get() != null) {
                dialogSignUp.dismiss();

                String sName = editName.getText().toString();
                String sUsername = editUsername.getText().toString();
                String sPassword = editPassword.getText().toString();

                dialog = ProgressDialog.show(activityWeakReference.get(), "", activityWeakReference.get().getString(R.string.signUpProgress), true);

                Person.create(sName, sUsername, sPassword, new DefAPI(this));
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (activityWeakReference.get() != null) {
                Activity mainActivity = activityWeakReference.get();
                dialog.dismiss();
                if (hasInternet) {
                    switch (response.getStatusLine().getStatusCode()) {
                        case 200:
                            ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
                            try {
                                // The new account is read from the first element of the "data"
                                // array. A missing key or empty array raises JSONException and
                                // shows the network-error toast.
                                Person authenticatedPerson = new Person(result.getJSONArray("data").getJSONObject(0));
                                GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
                                Event event = globalContents.getCurrentEvent();
                                if (event != null) {
                                    authenticatedPerson.refresh(event, mainActivity);
                                }
                                EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson, mainActivity));
                                ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);

                                Intent intent = new Intent(mainActivity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainActivity.startActivity(intent);
                                mainActivity.finish();
                            } catch (JSONException e) {
                                ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                e.printStackTrace();
                            }
                            break;
                        // 406 keeps the dialog closed and shows a snackbar whose action opens
                        // password recovery through the listener.
                        case 406:
                            dialogSignUp.dismiss();
                            SnackbarHelper.make(container, R.string.toastUsernameAlreadyExists, R.string.toastRecoveryPassword, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showForgotPasswordListener.showForgotPassword();
                                }
                            });
                            break;
                        case 409:
                            dialogSignUp.show();
                            ToastHelper.make(R.string.toastEmptyFields, mainActivity);
                            break;
                        default:
                            dialogSignUp.show();
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                            break;
                    }
                } else {
                    dialogSignUp.show();
                    ToastHelper.make(R.string.toastNetworkError, mainActivity);
                }
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return null;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }

        public interface ShowForgotPasswordListener {
            void showForgotPassword();
        }
    }

    /**
     * Network callback for password recovery. It holds the activity weakly and reuses the recovery
     * dialog on failure.
     */
    private static class ForgotPassword extends Delegate {
        private ProgressDialog dialog;
        private WeakReference<Activity> activityWeakReference;
        private AlertDialog dialogForgot;

        public ForgotPassword(AlertDialog dialogForgot, Activity context) {
            super();
            activityWeakReference = new WeakReference<>(context);
            this.dialogForgot = dialogForgot;
        }

        /**
         * Does nothing once the activity is gone. Otherwise it closes the recovery dialog, shows a
         * progress dialog and sends the request with this as the delegate.
         */
        public void personForgotPassword(final EditText editEmail) {
            if (activityWeakReference.get() != null) {
                dialogForgot.dismiss();
                String sEmail = editEmail.getText().toString();

                dialog = ProgressDialog.show(activityWeakReference.get(), "", activityWeakReference.get().getString(R.string.progress_please_wait), true);

                Person.forgotPassword(sEmail, new DefAPI(this));
            }
        }

        /**
         * 200 confirms with a toast and leaves the dialog closed. 404, 409, other codes and no
         * connection re-show it with the matching toast so the user can correct the address.
         */
        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (activityWeakReference.get() != null) {
                dialog.dismiss();
                Activity mainActivity = activityWeakReference.get();
                if (hasInternet) {
                    switch (response.getStatusLine().getStatusCode()) {
                        case 200:
                            ToastHelper.make(R.string.toastForgotPasswordOk, mainActivity);
                            break;
                        case 404:
                            dialogForgot.show();
                            ToastHelper.make(R.string.toastEmailNotFound, mainActivity);
                            break;
                        case 409:
                            dialogForgot.show();
                            ToastHelper.make(R.string.toastEmptyFields, mainActivity);
                            break;
                        default:
                            dialogForgot.show();
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                            break;
                    }
                } else {
                    dialogForgot.show();
                    ToastHelper.make(R.string.toastNetworkError, mainActivity);
                }
            }
        }

        @Override
        public Context getContext() {
            return null;
        }
    }
}
