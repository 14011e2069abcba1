/*
 * Lets the user write a post for the current event with an optional cropped photo, and sends it
 * through the bus. The activity hosts NewPostFragment and forwards permission results to one
 * PermissionsManager, which it exposes through ActionPermission. The fragment starts the photo
 * steps, receives their results in onActivityResult and loads the cropped file into a bitmap. On
 * send it posts CreateFeedEvent with the text and a Base64 PNG. FeedCreatedEvent then closes the
 * screen or shows an error.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.service.FeedService;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Writes a post of the current event: a text and an optional photo, taken or picked and then
 * cropped. Closes with RESULT_OK once the server has it.
 */
public class FeedNewActivity extends ToolbarActivity implements ActionPermission {

    /**
     * One instance for the activity's life, returned by getPermissionManager and given every
     * permission result.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo helper hands file:// addresses to the camera; allow them (targetSdk >= 24)
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        setContentView(R.layout.activity_feed_new);
        getSupportActionBar().setTitle(R.string.feed_new_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on a first start. After recreation the fragment manager
        // restores it, and adding it again would stack two forms.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new NewPostFragment()).commit();
        }
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes each result on to the manager so the photo step that asked can continue.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The form; a fragment because TakePhotoOrPickImageHelper starts its screens from one.
     */
    public static class NewPostFragment extends Fragment {

        // permission request codes of the photo steps
        private static final int TAKE_PICTURE = 3, PICK = 1, CROP = 2;

        private TakePhotoOrPickImageHelper photoHelper;
        private EditText text;
        private ImageView picture;
        private Bitmap bitmap;
        private ProgressDialog progressDialog;

        /**
         * Runs after cropping and reads the crop back from the app's files directory. If decoding
         * fails, the bitmap is null and the preview is hidden, so send treats the post as text
         * only.
         */
        private final TakePhotoOrPickImageHelper.ResultFromCropListener onCropped = new TakePhotoOrPickImageHelper.ResultFromCropListener() {
            @Override
            public void run(Activity activity) {
                bitmap = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "temp_pic_to_up.png").getPath());
                picture.setImageBitmap(bitmap);
                picture.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_feed_new, container, false);
            // Built with this fragment, so the helper's screens return their results to this
            // fragment's onActivityResult.
            photoHelper = new TakePhotoOrPickImageHelper(null, this);
            text = view.findViewById(R.id.feedText);
            picture = view.findViewById(R.id.picture);
            view.findViewById(R.id.buttonPicture).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoHelper.checkPermissionAndTakeAPicture(TAKE_PICTURE);
                }
            });
            view.findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });
            return view;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled steps are ignored, which leaves any earlier photo in place.
            if (resultCode != Activity.RESULT_OK) return;
            // Result 9 is handed to the helper as a picture result and 10 as a crop result, each
            // under its own permission request code.
            if (requestCode == 9) {
                photoHelper.checkPermissionsAndHandleResultFromPicture(PICK, data);
            } else if (requestCode == 10) {
                photoHelper.checkPermissionsAndHandleResultFromCrop(CROP, onCropped);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while resumed, so FeedCreatedEvent reaches this fragment only while
            // it is in the foreground.
            EventBusHelper.register(EventBus.getDefault(), this);
        }

        @Override
        public void onPause() {
            super.onPause();
            EventBusHelper.unregister(EventBus.getDefault(), this);
        }

        private void send() {
            String message = text.getText().toString().trim();
            // A post needs text or a photo; text of only spaces counts as empty.
            if (message.isEmpty() && bitmap == null) {
                text.setError(getString(R.string.errTextTooShort));
                return;
            }
            String upload = null;
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG ignores the quality value 100. The bytes are encoded as Base64 with NO_WRAP,
                // so the upload is one string without line breaks.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                upload = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            }
            // The dialog stays until onFeedCreated dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.progress_please_wait));
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            EventBus.getDefault().post(new FeedService.CreateFeedEvent(globalContents.getAuthenticatedUser(),
                    globalContents.getCurrentEvent(), message, upload));
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onFeedCreated(FeedService.FeedCreatedEvent event) {
            // Any reply with a body counts as success, and RESULT_OK goes back to the screen that
            // opened this one.
            progressDialog.dismiss();
            if (event.response.body() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
            }
        }
    }
}
