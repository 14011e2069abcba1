/*
 * Lets the signed-in user edit their profile fields and picture. The activity only hosts
 * EditFragment and forwards permission results to its PermissionsManager. The fragment sends field
 * edits as a PersonEditEvent on the EventBus and uploads a cropped picture directly through
 * DefAPI. Both paths show a progress dialog that also marks a request as pending, and both end in
 * keep(), which saves the server's Person locally, makes it the authenticated user and sets
 * RESULT_OK. A saved edit closes the screen; a new picture only refreshes it.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.Picture;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Edits the signed-in user's profile (person.edit) and sets a new picture, taken or picked and
 * cropped (person.image). Answers RESULT_OK once the server has a change.
 */
public class ProfileEditActivity extends ToolbarActivity implements ActionPermission {

    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.profileEditTitle);
        // On recreation the fragment manager restores EditFragment, so the fragment is added only
        // on the first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment = new EditFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results to the same manager that getPermissionManager returns.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The form; a fragment, as TakePhotoOrPickImageHelper works for one. */
    public static class EditFragment extends Fragment {
        // Permission request codes of the picture steps
        private static final int TAKE = 1, PICK = 2, CROP = 3;
        /**
         * KEYS, IDS and the values in onViewCreated and save share one order: index i is the same
         * field in all three, and index 0, the name, is the one save requires.
         */
        private static final List<String> KEYS = Arrays.asList("name", "role", "company", "telephone", "city", "summary");
        private static final int[] IDS = {R.id.editName, R.id.editRole, R.id.editCompany, R.id.editTelephone,
                R.id.editCity, R.id.editSummary};

        private final EditText[] edits = new EditText[IDS.length];
        private ImageView picture;
        private Person user;
        private ProgressDialog dialog;
        private TakePhotoOrPickImageHelper photoHelper;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_profile_edit, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
            photoHelper = new TakePhotoOrPickImageHelper(null, this);
            String[] values = {user.getName(), user.getRole(), user.getCompany(), user.getTelephone(), user.getCity(), user.getSummary()};
            for (int i = 0; i < IDS.length; i++) {
                edits[i] = (EditText) view.findViewById(IDS[i]);
                // Only on a fresh view: after recreation the EditTexts keep what the user typed
                // instead of being reset to the stored profile.
                if (savedInstanceState == null) edits[i].setText(values[i]);
            }
            picture = (ImageView) view.findViewById(R.id.editPicture);
            showPicture();
            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap starts the helper's take-a-picture step with the TAKE code.
                    photoHelper.checkPermissionAndTakeAPicture(TAKE);
                }
            });
            view.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }

        private void showPicture() {
            // Without an image, a "+" bitmap marks the picture as the place to tap.
            if (user.getImage().isEmpty()) picture.setImageBitmap(Picture.drawTextToBitmap(getActivity(), "+", true));
            else GlobalContents.getGlobalContents(getActivity()).getImageLoader(user.getImage(), picture);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while resumed; an answer that arrives while paused is not delivered
            // here, and the progress dialog stays up.
            EventBusHelper.register(EventBus.getDefault(), this);
        }

        @Override
        public void onPause() {
            EventBusHelper.unregister(EventBus.getDefault(), this);
            super.onPause();
        }

        private void save() {
            List<String> values = new ArrayList<>();
            // Every field is trimmed before it is checked or sent, so a name made only of spaces
            // counts as empty.
            for (EditText edit : edits) values.add(edit.getText().toString().trim());
            // The name can't be empty
            if (values.get(0).isEmpty()) {
                edits[0].setError(getString(R.string.errFieldRequired));
                return;
            }
            // The dialog is set before the event is posted, so done() sees a pending request when
            // the answer comes.
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_please_wait), true);
            EventBus.getDefault().post(new PersonService.PersonEditEvent(user, KEYS, values));
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onPersonEdited(PersonService.PersonEditedEvent ev) {
            // Events from the bus are ignored unless this screen has a request pending; done()
            // also closes the dialog.
            if (!done()) return;
            if (ev.response.body() != null) {
                keep(ev.response.body());
                // Success closes the screen with the RESULT_OK that keep set.
                getActivity().finish();
            } else {
                SnackbarHelper.error(getView(), R.string.toastNetworkError);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onPersonError(PersonService.PersonErrorEvent ev) {
            if (done()) SnackbarHelper.error(getView(), R.string.toastNetworkError);
        }

        /** Closes the progress dialog; false when no request of this screen was waiting. */
        private boolean done() {
            // dialog doubles as the pending-request flag: save and upload set it, and the first
            // answer handled here clears it.
            if (dialog == null) return false;
            dialog.dismiss();
            dialog = null;
            return true;
        }

        /** The server's copy becomes the signed-in user. */
        private void keep(Person person) {
            // The token is set on the server's copy before it is saved, so both the stored user
            // and the in-memory user keep the session token.
            person.setTokenID(user.getTokenID());
            person.saveToBD(getActivity());
            GlobalContents.getGlobalContents(getActivity()).setAuthenticatedUser(user = person);
            // RESULT_OK tells the caller the profile changed, even when only the picture changed
            // and the screen stays open.
            getActivity().setResult(Activity.RESULT_OK);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled or failed steps stop the flow without a message.
            if (resultCode != Activity.RESULT_OK) return;
            if (requestCode == 9) {
                // Taken or picked: crop it
                photoHelper.checkPermissionsAndHandleResultFromPicture(PICK, data);
            } else if (requestCode == 10) {
                photoHelper.checkPermissionsAndHandleResultFromCrop(CROP, new TakePhotoOrPickImageHelper.ResultFromCropListener() {
                    @Override
                    public void run(Activity activity) {
                        // The listener reads the cropped picture from a fixed file name in the
                        // app's files directory.
                        upload(new File(activity.getFilesDir(), "temp_pic_to_up.png"));
                    }
                });
            }
        }

        /** Sends the cropped picture; the answer is the user with the new image. */
        private void upload(File file) {
            // The buffer is sized from file.length() and readFully fills all of it; a read error
            // shows the error snackbar, and no request is sent.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            } catch (IOException e) {
                SnackbarHelper.error(getView(), R.string.toastNetworkError);
                return;
            }
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_please_wait), true);
            HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
            httpClientHelper.addParamForGet("action", "person.image");
            httpClientHelper.addParamForGet("tokenID", user.getTokenID());
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the POST
            // value.
            httpClientHelper.addParamForPost("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
            DefAPI api = new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
                    // done() runs first, so the dialog is closed even when the fragment has since
                    // left its activity; after that, nothing else is touched.
                    if (!done() || getActivity() == null) return;
                    if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                        // The first object of the answer's data array is the updated user; keep
                        // and showPicture then show its new image on the same screen.
                        keep(new Person(result.optJSONArray("data").optJSONObject(0)));
                        showPicture();
                        SnackbarHelper.success(getView(), R.string.toastPictureUpdated);
                    } else {
                        SnackbarHelper.error(getView(), R.string.toastNetworkError);
                    }
                }
            });
            api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
        }
    }
}
