/*
 * Drives capturing or picking an image or video on behalf of a support Fragment, and cropping the
 * picked image. Each public check method gets the hosting activity's PermissionsManager and asks
 * it for storage permissions, plus camera permission for capture, and throws
 * IllegalArgumentException if the activity does not implement ActionPermission. The callbacks it
 * registers under the request code then launch a gallery-or-camera chooser (request code 9), a
 * MaterialCamera video capture (13), a 480x480 crop (10), or the caller's crop listener. The
 * `file` field is shared state: each capture grant replaces it with a new PNG in public Pictures
 * storage, and the result handlers fall back to it when a result carries no data URI.
 */
package com.dalmeria.inevent.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.afollestad.materialcamera.MaterialCamera;
import com.android.camera.CropImageIntentBuilder;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TakePhotoOrPickImageHelper {

    /**
     * Every intent is launched from this fragment, so results arrive at its onActivityResult; its
     * activity and view are read at call time, not stored.
     */
    private Fragment fragment;

    /**
     * Camera output target and fallback crop source; it becomes null when the Pictures file cannot
     * be created.
     */
    private File file;

    // the latest picked picture, read by the callbacks registered on the first pick
    private Intent pickData;

    /**
     * Run with the fragment's activity once storage permissions are confirmed for a crop result.
     */
    public interface ResultFromCropListener {
        void run(Activity activity);
    }

    /**
     * The given file is only an initial value, since each granted capture request replaces it.
     */
    public TakePhotoOrPickImageHelper(File file, Fragment fragment) {
        this.file = file;
        this.fragment = fragment;
    }

    /**
     * Callbacks are created and registered only when none exist yet for requestCode, so a later
     * call with the same code reuses the first callbacks; the permission check then runs against
     * them.
     */
    public void checkPermissionAndTakeAPicture(int requestCode) {

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity())
                .getPermissionManager();
        PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(requestCode);
        // Storage covers writing the capture file to public Pictures storage and reading gallery
        // images, while camera covers the capture itself.
        final String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        if (permissionCallbacks == null) {
            permissionCallbacks = new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    Log.d("TPOPIH", "onPermissionsAlreadyGranted");
                    // A new file for each grant, so each capture gets its own timestamped name; it
                    // is null if creation failed.
                    file = createImageFile();
                    startTakePictureAndPickPhotoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    Log.d("TPOPIH", "onPermissionsGranted");
                    file = createImageFile();
                    startTakePictureAndPickPhotoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    Log.d("TPOPIH", "onPermissionsDenied");
                    SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                }
            };
            permissionsManager.registerPermissionCallbacks(requestCode, permissionCallbacks);
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
                R.string.access_storage_take_picture_rationale, permissionsNeeded);
    }

    /**
     * Same permission flow as for pictures, but a grant starts a MaterialCamera video capture
     * instead of the chooser.
     */
    public void checkPermissionAndTakeAVideo(int requestCode) {

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity())
                .getPermissionManager();
        PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(requestCode);
        final String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        if (permissionCallbacks == null) {
            permissionCallbacks = new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    file = createImageFile();
                    startTakeVideoAndPickVideoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    file = createImageFile();
                    startTakeVideoAndPickVideoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                }
            };
            permissionsManager.registerPermissionCallbacks(requestCode, permissionCallbacks);
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
                R.string.access_storage_take_picture_rationale, permissionsNeeded);
    }

    public void checkPermissionsAndHandleResultFromPicture(final int requestCode, final Intent data) {

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        Log.d("TPOPIH", "checkPermissionsAndHandleResultFromPicture");
        // Stored before the check, since the callbacks pass pickData, not their captured data
        // argument, to handleResultFromPicture.
        pickData = data;

        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity())
                .getPermissionManager();
        PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(requestCode);
        // No camera permission here, because this step only reads the picked image and writes the
        // crop output into app files.
        final String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        if (permissionCallbacks == null) {
            permissionCallbacks = new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    Log.d("TPOPIH", "onPermissionsAlreadyGranted");
                    handleResultFromPicture(pickData, fragment.getActivity());
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    Log.d("TPOPIH", "onPermissionsGranted");
                    handleResultFromPicture(pickData, fragment.getActivity());
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
                }
            };
            permissionsManager.registerPermissionCallbacks(requestCode, permissionCallbacks);
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
                R.string.access_storage_rationale, permissionsNeeded);
    }

    /**
     * The listener is captured when the callbacks are first registered, so later calls with the
     * same requestCode run that first listener.
     */
    public void checkPermissionsAndHandleResultFromCrop(final int requestCode, final ResultFromCropListener resultFromCropListener) {
        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity())
                .getPermissionManager();
        PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(requestCode);
        final String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        if (permissionCallbacks == null) {
            permissionCallbacks = new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
                }
            };
            permissionsManager.registerPermissionCallbacks(requestCode, permissionCallbacks);
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
                R.string.access_storage_rationale, permissionsNeeded);
    }

    /**
     * Reads the DATA column of the cursor's first row; when the query returns null the URI's own
     * path is returned instead.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = fragment.getActivity().getContentResolver()
                .query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    /**
     * Creates an empty file in public Pictures storage named PNG_ plus a yyyyMMdd_HHmmss stamp, an
     * underscore, a random part from createTempFile and .png; returns null if createTempFile
     * throws IOException.
     */
    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".png",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Builds a chooser over the gallery pick intent, adds the camera capture as an extra initial
     * option, and launches the chooser from the fragment with request code 9.
     */
    private void startTakePictureAndPickPhotoIntent(Activity activity) {
        Log.d("TPOPIH", "startTakePictureAndPickPhotoIntent");
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(intent, activity.getString(
                R.string.intent_title_select_picture));
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to `file`, so its result usually carries no data URI.
        // handleResultFromPicture relies on that to fall back to `file`. Without a file (storage
        // not writable) only the gallery is offered.
        if (file != null) {
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        }
        fragment.startActivityForResult(chooserIntent, 9);
    }

    /**
     * High camcorder quality, retry allowed, no auto-submit and no portrait warning; launched from
     * the fragment with request code 13.
     */
    private void startTakeVideoAndPickVideoIntent(Activity activity) {
        MaterialCamera materialCamera = new MaterialCamera(activity)
                .qualityProfile(CamcorderProfile.QUALITY_HIGH).autoSubmit(false)
                .allowRetry(true).showPortraitWarning(false);
        Intent cameraIntent = materialCamera.getIntent();
        fragment.startActivityForResult(cameraIntent, 13);
    }

    private void handleResultFromCrop(Activity activity, ResultFromCropListener resultFromCropListener) {
        resultFromCropListener.run(activity);
    }

    /**
     * Sends the picked or captured image to a 480x480 crop whose output goes to temp_pic_to_up.png
     * in the app's private files directory, launched with request code 10.
     */
    private void handleResultFromPicture(Intent data, Activity activity) {
        Log.d("TPOPIH", "handleResultFromPicture");
        // This local shadows the field, so from here on the field is reached only through
        // this.file as the fallback source.
        File file = new File(activity.getFilesDir(), "temp_pic_to_up.png");
        Uri source;
        // A gallery pick carries a content URI; otherwise the image is taken to be the camera
        // capture written to the field file.
        if (data != null && data.getData() != null) {
            source = data.getData();
        } else {
            source = Uri.fromFile(this.file);
        }
        Log.d("TPOPIH", "Source " + source.toString());
        Uri cropped = Uri.fromFile(file);
        Log.d("TPOPIH", "cropped " + cropped.toString());
        Log.d("TPOPIH", "cropped real " + source.toString());
        CropImageIntentBuilder builder = new CropImageIntentBuilder(480,
                480, cropped);
        builder.setSourceImage(source);
        Intent intent = builder.getIntent(activity);
        fragment.startActivityForResult(intent, 10);
    }

    /**
     * Get the URI of the selected image.<br/>
     * Will return the correct URI for camera and gallery image.
     *
     * @param data the returned data of the activity result
     */
    public Uri getPickImageResultUri(Intent data) {
        // A null intent or one without data counts as a camera result. With data, it counts as
        // camera only when the action is ACTION_IMAGE_CAPTURE. The camera wrote to `file`, the
        // capture intent's EXTRA_OUTPUT.
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? Uri.fromFile(file) : data.getData();
    }

    /**
     * The current capture target, replaced on each granted capture request.
     */
    public File getFile() {
        return file;
    }
}
