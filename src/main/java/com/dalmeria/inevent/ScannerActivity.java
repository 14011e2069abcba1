/*
 * A QR-code scanner screen whose behaviour depends on a TYPE read from the launching intent or
 * from saved state. It can return a raw code to the caller, record sponsor leads, check people in
 * or out of an event or lecture, or print attendee badges through a PrinterHelper built on a
 * BluetoothDevice. Each decoded code is split on "_" into a numeric person ID and an optional
 * source flag. The person is looked up in the local ORMLite database; if no row is found, an
 * EventBus request is posted and its reply arrives in onLoadPerson or onLoadPersonError. With a
 * Person in hand, handleQRCode builds a dialog, posts the matching service event and attaches a
 * dismiss listener that resumes the camera preview, so people are handled one scan at a time.
 * EventBus registration and the camera are tied to onResume and onPause, so replies posted while
 * the screen is paused are not delivered here.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SponsorService;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ZBarScannerView.ResultHandler so decoded codes arrive in handleResult, and
 * ActionPermission so permission handling runs through this activity's own PermissionsManager.
 */
public class ScannerActivity extends ToolbarActivity implements ZBarScannerView.ResultHandler, ActionPermission {

    public static final String TAG = "ScannerActivity";

    /**
     * Request code under which the camera and storage permission callbacks are registered and
     * checked in onResume.
     */
    public static final int QRCODE_REQ_CODE = 0;
    /**
     * Values passed to ZBarScannerView.startCamera; the menu action toggles between them, and
     * BADGE_PRINT starts on the front camera.
     */
    public static final int REAR_CAMERA = 0;
    public static final int FRONTAL_CAMERA = 1;

    /**
     * Values of the optional second "_" part of a badge QR code, parsed into lastSource; a missing
     * or non-numeric part counts as SOURCE_SHOULD_PRINT.
     */
    public static final int SOURCE_SHOULD_PRINT = 0;
    public static final int SOURCE_ALREADY_PRINTED = 1;

    /**
     * Scanner mode chosen by the caller. GENERIC returns the raw code, BADGE_PRINT_EMAIL redirects
     * straight to EmailPrinterActivity, and the other modes act on the scanned person.
     */
    public enum TYPE {
        SPONSOR,
        BADGE_PRINT,
        BADGE_PRINT_EMAIL,
        CHECK_IN_ACTIVITY,
        CHECK_OUT_ACTIVITY,
        CHECK_IN_EVENT,
        CHECK_OUT_EVENT,
        GENERIC,
    }

    private GlobalContents globalContents;

    /**
     * Authenticated user and current event from GlobalContents; their token and event ID go into
     * every service event posted from this screen.
     */
    private Person user;
    private Event event;
    /**
     * Loaded only for the two activity check modes; it stays null in every other mode.
     */
    private Lecture lecture;

    /**
     * Printer target for BADGE_PRINT, carried through the intent and through saved state.
     */
    private BluetoothDevice device;

    private final PermissionsManager permissionsManager = new PermissionsManager();
    private PrinterHelper printerHelper;

    private ZBarScannerView mScannerView;
    /**
     * Source flag of the latest badge scan; it is -1 until the first BADGE_PRINT scan sets it.
     */
    private int lastSource = -1;

    /**
     * IDs reported as present by the last check-in/out success reply; while it is null, every
     * check-in is allowed.
     */
    private JsonArray checkedIn;

    /**
     * Shared by printBadge and loadPerson and non-null only after one of them has run, which
     * onLoadPersonError relies on.
     */
    private ProgressDialog progressDialog;

    private int cameraType = REAR_CAMERA;

    private TYPE type = TYPE.GENERIC;

    @Override
    public void onBackPressed(){
        // Back does nothing in BADGE_PRINT mode, which matches onCreate showing no home-up arrow
        // in that mode.
        if (type != TYPE.BADGE_PRINT) {
            super.onBackPressed();
            GlobalContents.slideTransitionFinish(this);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        } else {
            // Toggles between REAR_CAMERA and FRONTAL_CAMERA, then restarts the preview on the
            // newly chosen camera.
            if (item.getItemId() == R.id.action_switch) {

                if (cameraType == FRONTAL_CAMERA) {
                    cameraType = ScannerActivity.REAR_CAMERA;
                } else {
                    cameraType = ScannerActivity.FRONTAL_CAMERA;
                }

                // The running camera is released before the other one is opened, and the reopen is
                // deferred by 250 ms through a Handler on the UI thread.
                mScannerView.stopCamera();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScannerView.startCamera(cameraType);
                    }
                }, 250);

            }

            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);

        mScannerView = (ZBarScannerView) findViewById(R.id.zBarScannerView);

        getSupportActionBar().setTitle(R.string.scanner);

        globalContents = GlobalContents.getGlobalContents(this);

        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // Hides the status bar. Below API 16 this uses the window flag; from API 16 on it uses
        // system UI flags, which also hide the navigation bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // A value of -1 means no lecture was passed; only the activity check modes require one.
        int lectureID = -1;
        // A recreated activity restores type, lecture ID and device from the Bundle written by
        // onSaveInstanceState, not from the intent.
        if (savedInstanceState != null) {
            lectureID = savedInstanceState.getInt("lectureID", -1);

            // Any exception while reading the type falls back to GENERIC.
            try {
                type = (TYPE) savedInstanceState.getSerializable("type");
            } catch (Exception e) {
                type = TYPE.GENERIC;
            }

            device = savedInstanceState.getParcelable("device");

        } else {
            lectureID = getIntent().getExtras().getInt("lectureID", -1);

            try {
                type = (TYPE) getIntent().getExtras().getSerializable("type");
            } catch (Exception e) {
                type = TYPE.GENERIC;
            }

            device = getIntent().getExtras().getParcelable("device");

        }

        // Every mode except GENERIC and SPONSOR pre-caches the people list. The request is posted
        // only when UpdateManager.shouldUpdate reports the cache key as due under an interval of
        // 86,400,000 ms (24 × 60 × 60 × 1000, one day).
        if (type != TYPE.GENERIC && type != TYPE.SPONSOR) {
            if (UpdateManager.shouldUpdate("networking/people-pre-cache", this, 86400000L)) {
                EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, null, 10000, 0, 0));
            }
        }

        // E-mail badge printing is handled by EmailPrinterActivity. This screen forwards the
        // printer device and closes, returning before any title, camera or lecture setup.
        if (type == TYPE.BADGE_PRINT_EMAIL) {
            Intent intent = new Intent(this, EmailPrinterActivity.class);
            intent.putExtra("device", device);
            startActivity(intent);

            finish();
            return;
        }

        if (type != TYPE.BADGE_PRINT) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Activity check modes need an existing Lecture. A missing ID, a database error or no
        // matching row each show the same toast and close the screen.
        if (type == TYPE.CHECK_IN_ACTIVITY || type == TYPE.CHECK_OUT_ACTIVITY) {

            if (lectureID == -1) {

                ToastHelper.make(R.string.toastActivityInexistent, this);

                finish();
                return;
            }

            Dao<Lecture, Integer> lectureDao = null;
            try {
                lectureDao = ContentHelper.getDbHelper(this).getLectureDao();
                lecture = lectureDao.queryForId(lectureID);

            } catch (SQLException e) {
                e.printStackTrace();

                ToastHelper.make(R.string.toastActivityInexistent, this);

                finish();
                return;
            }

            if (lecture == null) {
                ToastHelper.make(R.string.toastActivityInexistent, this);

                finish();
                return;
            }

        }

        // The activity-mode titles format the lecture's name, so lecture must already be non-null
        // here for those modes.
        if (type == TYPE.CHECK_IN_EVENT) {
            getSupportActionBar().setTitle(R.string.title_check_in_at_event);
        } else if (type == TYPE.CHECK_OUT_EVENT) {
            getSupportActionBar().setTitle(R.string.title_check_out_at_event);
        } else if (type == TYPE.CHECK_IN_ACTIVITY) {
            getSupportActionBar().setTitle(String.format(getString(R.string.title_check_in_at_lecture), lecture.getName()));
        } else if (type == TYPE.CHECK_OUT_ACTIVITY) {
            getSupportActionBar().setTitle(String.format(getString(R.string.title_check_out_at_lecture), lecture.getName()));
        } else if (type == TYPE.BADGE_PRINT) {
            // Badge printing starts on the front camera. It needs a device and API 18
            // (JELLY_BEAN_MR2) to build a PrinterHelper; otherwise a snackbar is shown and the
            // screen finishes.
            cameraType = FRONTAL_CAMERA;

            if (device != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    printerHelper = new PrinterHelper(device, this);
                } else {
                    SnackbarHelper.make(mScannerView, R.string.snackbar_text_device_too_old);
                    finish();
                }
            } else {
                SnackbarHelper.make(mScannerView, R.string.snackbar_text_device_too_old);
                finish();
            }

        }

        // Default result code for a normal exit. The GENERIC scan path sets it again along with
        // the code, and a permission denial replaces it with 1112.
        setResult(112);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves exactly what onCreate reads back from a restored Bundle. The lecture ID and device
        // are written only when set, so their read defaults of -1 and null apply otherwise.
        outState.putSerializable("type", type);

        if (lecture != null) {
            outState.putInt("lectureID", lecture.getActivityID());
        }

        if (device != null) {
            outState.putParcelable("device", device);
        }

    }

    /**
     * Carries the API 18 TargetApi annotation for the PrinterHelper call; printerHelper is set
     * only in BADGE_PRINT mode, and only when onCreate's device and API checks pass.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void print(Person person){
        printerHelper.print(person);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds this activity as the result handler on each resume, before a permission callback
        // starts the camera.
        mScannerView.setResultHandler(this);

        PermissionsManager manager = getPermissionManager();
        PermissionCallbacks callback = manager.getPermissionCallbacks(QRCODE_REQ_CODE);

        // Callbacks are registered once per manager under QRCODE_REQ_CODE; later resumes reuse
        // them and only re-run the permission check.
        if (callback == null) {
            PermissionCallbacks permissionCallbacks = new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int reqCode, List<String> perms) {

                    if (type == TYPE.BADGE_PRINT) {
                        mScannerView.startCamera(cameraType);

                    } else {
                        mScannerView.startCamera(cameraType);
                    }

                }

                @Override
                public void onPermissionsGranted(int reqCode, List<String> perms) {

                    if (type == TYPE.BADGE_PRINT) {
                        mScannerView.startCamera(cameraType);

                    } else {
                        mScannerView.startCamera(cameraType);
                    }

                }

                // Without camera and storage permission, the screen closes with result code 1112.
                @Override
                public void onPermissionsDenied(int reqCode, List<String> perms) {
                    setResult(1112);
                    finish();
                }
            };
            manager.registerPermissionCallbacks(QRCODE_REQ_CODE, permissionCallbacks);
        }

        // Either starts the camera at once through onPermissionsAlreadyGranted, or asks the user;
        // the answer returns through onRequestPermissionsResult to the same registered callbacks.
        manager.doCheckForPermissions(this,
                QRCODE_REQ_CODE,
                R.string.access_storage_take_picture_rationale,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Paired with unregister in onPause, so the @Subscribe handlers below run only while the
        // screen is resumed.
        EventBus.getDefault().register(this);

    }

    /**
     * Releases the camera and stops event delivery; onResume restarts both.
     */
    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The printer's connection ends with the screen
        if (printerHelper != null) printerHelper.close();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Codes take the form ID or ID_source. For example, "123_1" gives code "123" and source
        // "1", while "123" leaves source null.
        String[] privateCodes = rawResult.getContents().split("_");
        String code = privateCodes[0];
        String source = null;

        if (privateCodes.length > 1) {
            source = privateCodes[1];
        }

        switch (type) {

            // Integer.parseInt throws on null or on a non-number. So "123" or "123_x" sets
            // lastSource to SOURCE_SHOULD_PRINT, and "123_1" sets SOURCE_ALREADY_PRINTED.
            case BADGE_PRINT:
                try {
                    lastSource = Integer.parseInt(source);
                } catch (Exception e) {
                    lastSource = SOURCE_SHOULD_PRINT;
                }
                break;
            case SPONSOR:
            case CHECK_IN_ACTIVITY:
            case CHECK_OUT_ACTIVITY:
            case CHECK_IN_EVENT:
            case CHECK_OUT_EVENT:
                break;
            // GENERIC, and any other mode not listed above, returns the first part unparsed to the
            // caller under "code" and closes the screen.
            default:

                Intent intent = new Intent();
                intent.putExtra("code", code);

                setResult(112, intent);
                finish();
                return;

        }

        // verifyQRCode runs inside the same try, so any exception from the lookup, not only a
        // non-numeric code, shows the invalid-code snackbar and resumes the preview.
        int qrCode;
        try {

            qrCode = Integer.parseInt(code);

            verifyQRCode(qrCode);

        } catch (Exception e) {
            SnackbarHelper.error(mScannerView, R.string.snackbar_text_invalid_qrcode);

            mScannerView.resumeCameraPreview(this);

            return;
        }

    }

    /**
     * Looks the ID up locally first and goes to the network only when no row is found. Failing to
     * get the DAO closes the screen, while a failed query leaves person null and is treated like a
     * miss.
     */
    private void verifyQRCode(int qrCode) {

        Dao<Person, Integer> personDao;
        try {
            personDao = ContentHelper.getDbHelper(this).getPersonDao();
        } catch (SQLException e) {
            ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);

            finish();
            return;
        }

        Person person = null;

        try {
            person = personDao.queryForId(qrCode);
        } catch (SQLException e) {

        }

        if (person == null) {
            loadPerson(qrCode);
        } else {
            handleQRCode(person);

        }
    }

    /**
     * Builds the dialog for the current mode, lets the mode's handler post its service event and
     * attach a dismiss listener, then shows the dialog. In BADGE_PRINT the dialog stays null
     * unless the code says the badge was already printed.
     */
    private void handleQRCode(final Person person) {
        View view;
        AlertDialog.Builder builder;
        AlertDialog dialog = null;
        if (type != TYPE.BADGE_PRINT) {
            // A repeat check-in gets a "cannot check in twice" dialog whose own dismiss listener
            // resumes scanning. Because isCheckInAllowed is false, no handler below posts a
            // check-in for it.
            if ((type == TYPE.CHECK_IN_EVENT || type == TYPE.CHECK_IN_ACTIVITY) && !isCheckInAllowed(person)) {

                view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_cannot_checkin_twice, null, false);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_scanner_confirmation_person_title)
                        .setView(view)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                ;
                dialog = builder.create();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        mScannerView.resumeCameraPreview(ScannerActivity.this);

                    }
                });

            } else {
                // This plain confirmation dialog starts with no dismiss listener; the handleFor
                // method chosen below supplies the one that resumes scanning.
                view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_person, null, false);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_scanner_confirmation_person_title)
                        .setView(view)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                ;
                dialog = builder.create();
            }
        } else {
            // A badge flagged as already printed asks before printing again. Cancel resumes
            // scanning; printing again goes through printBadge, whose own dialog resumes it later.
            // Any other source prints immediately.
            if (lastSource == SOURCE_ALREADY_PRINTED) {
                view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);

                TextView welcome = (TextView) view.findViewById(R.id.welcome);
                welcome.setText(String.format(getString(R.string.dialog_scanner_welcome_already_print), person.getName()));

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_scanner_confirmation_person_title)
                        .setView(view)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_scanner_confirmation_person_print_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                printBadge(person);
                            }
                        })
                        .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                mScannerView.resumeCameraPreview(ScannerActivity.this);

                            }
                        })
                ;
                dialog = builder.create();

            } else {
                printBadge(person);

            }
        }
        // Dispatch happens after the dialog is built because each handler attaches its dismiss
        // listener to it. The repeated isCheckInAllowed checks stop blocked check-ins from being
        // posted.
        if (type == TYPE.SPONSOR) {
            handleForSponsor(person, dialog);
        } else if (type == TYPE.CHECK_IN_EVENT && isCheckInAllowed(person)) {
            handleForCheckInEvent(person, dialog);
        } else if (type == TYPE.CHECK_OUT_EVENT) {
            handleForCheckOutEvent(person, dialog);
        } else if (type == TYPE.CHECK_IN_ACTIVITY && isCheckInAllowed(person)) {
            handleForCheckInActivity(person, dialog);
        } else if (type == TYPE.CHECK_OUT_ACTIVITY) {
            handleForCheckOutActivity(person, dialog);
        }

        if (dialog != null) {
            dialog.show();
        }

        // Non-badge dialogs close themselves after 2500 ms, which fires their dismiss listener and
        // resumes scanning. The isFinishing check skips the dismiss once the activity is closing.
        if (type != TYPE.BADGE_PRINT) {
            final AlertDialog theDialog = dialog;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (theDialog != null) {
                        if (!ScannerActivity.this.isFinishing()) {
                            theDialog.dismiss();
                        }
                    }

                }
            }, 2500);

        }

    }

    /**
     * Records the scanned person as a sponsor lead, tagged with the scanner favourite source, and
     * shows a success snackbar once the dialog is dismissed.
     */
    private void handleForSponsor(Person person, AlertDialog dialog) {
        EventBus.getDefault().post(new SponsorService.AddLeadEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(Person.FAVORITE_SOURCE.scanner)));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                mScannerView.resumeCameraPreview(ScannerActivity.this);

                SnackbarHelper.success(mScannerView, R.string.snackbar_text_added_to_leads);
            }
        });
    }

    /**
     * Posts the check-in and resumes scanning when the dialog closes. Integer division drops the
     * milliseconds, so 12,345,678 ms becomes "12345".
     */
    private void handleForCheckInEvent(Person person, AlertDialog dialog) {
        // keep in secs.
        EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                mScannerView.resumeCameraPreview(ScannerActivity.this);

            }
        });
    }

    /**
     * Works like the event check-in but posts a check-out. It is not gated by isCheckInAllowed, so
     * it is sent for every scanned person.
     */
    private void handleForCheckOutEvent(Person person, AlertDialog dialog) {
        // keep in secs.
        EventBus.getDefault().post(new CheckInOutService.CheckOutAtEventEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                mScannerView.resumeCameraPreview(ScannerActivity.this);

            }
        });
    }

    /**
     * Adds the lecture's activity ID to the check-in; lecture is non-null here because onCreate
     * closes the activity modes without one.
     */
    private void handleForCheckInActivity(Person person, AlertDialog dialog) {
        // keep in secs.
        EventBus.getDefault().post(new CheckInOutService.CheckInAtActivityEvent(user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                mScannerView.resumeCameraPreview(ScannerActivity.this);

            }
        });
    }

    /**
     * Activity-level counterpart of handleForCheckOutEvent, sending the lecture's activity ID and
     * the same seconds timestamp.
     */
    private void handleForCheckOutActivity(Person person, AlertDialog dialog) {
        // keep in secs.
        EventBus.getDefault().post(new CheckInOutService.CheckOutAtActivityEvent(user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                mScannerView.resumeCameraPreview(ScannerActivity.this);

            }
        });
    }

    /**
     * Checks the person against the IDs from the last reply, matched as string primitives (person
     * 42 against "42"). Before any reply arrives, every check-in is allowed.
     */
    private boolean isCheckInAllowed(Person person) {

        return checkedIn == null || !checkedIn.contains(new JsonPrimitive(String.valueOf(person.getPersonID())));

    }

    // This method will be called when a CheckInOutSuccessEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckInCheckOut(CheckInOutService.CheckInOutSuccessEvent event) {
        // A reply with a JSON body replaces checkedIn and reports the present count; a reply
        // without one changes nothing.
        int present = 0;

        if (event.jsonResponse != null) {
            present = event.jsonResponse.self.get("present").getAsInt();

            checkedIn = event.jsonResponse.self.get("ids").getAsJsonArray();

            switch (type) {

                case CHECK_IN_ACTIVITY:
                case CHECK_OUT_ACTIVITY:

                    // Colours the count against the lecture's oversize value. With oversize 50, 51
                    // present is an error, 45 is a warning (50 < 55), and 30 is a success.
                    if (lecture != null) {

                        if (lecture.getOversize() < present) {
                            SnackbarHelper.error(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);

                        } else if (lecture.getOversize() < present + 10) {
                            SnackbarHelper.warning(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);

                        } else {
                            SnackbarHelper.success(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);

                        }

                    } else {
                        SnackbarHelper.success(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);

                    }
                    break;
                case CHECK_IN_EVENT:
                case CHECK_OUT_EVENT:
                    SnackbarHelper.success(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);
                    break;
                // Other modes show no count, though checkedIn has already been updated above.
                default:
                    return;
            }

        }

    }

    /**
     * Shows a progress dialog, logs the print on the server and sends the badge to the printer.
     * After a fixed 2500 ms delay, rather than a printer callback, it swaps the progress dialog
     * for the welcome dialog.
     */
    private void printBadge(final Person person) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_printing_badge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        EventBus.getDefault().post(new PersonService.PrintLogEvent(user.getTokenID(), event.getEventID(), person.getPersonID()));

        print(person);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                progressDialog.dismiss();

                badgePrinted(person);
            }
        }, 2500);
    }

    /**
     * Welcome dialog that closes itself after 2500 ms; its dismiss listener resumes scanning, so a
     * badge scan takes about 5 s from start to finish.
     */
    private void badgePrinted(Person person) {

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);

        TextView welcome = (TextView) view.findViewById(R.id.welcome);
        welcome.setText(String.format(getString(R.string.dialog_scanner_welcome), person.getName()));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_scanner_confirmation_person_title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        });
        dialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                dialog.dismiss();

            }
        }, 2500);

    }

    /**
     * Shows a wait dialog and requests this person for the current event; the reply arrives in
     * onLoadPerson or onLoadPersonError, which each dismiss the dialog.
     */
    private void loadPerson(int qrCode) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, qrCode));

    }

    // This method will be called when a PersonEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent event) {
        // A reply with no body means the ID is unknown for this event. Otherwise the person is
        // stored through saveToBD and handled like a local hit.
        progressDialog.dismiss();

        if (event.response.body() == null) {

            displayInvalidQRCodeDialog();

        } else {
            Person person = event.response.body();
            person.saveToBD(this);

            handleQRCode(person);

        }

    }

    // This method will be called when a PersonErrorEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent event) {
        if (progressDialog == null) return; // not a lookup of ours (e.g. the pre-cache failing offline)
        progressDialog.dismiss();

        SnackbarHelper.error(mScannerView, R.string.snackbar_text_network_error);

        mScannerView.resumeCameraPreview(this);

    }

    /**
     * Unlike the other dialogs, this one is cancelable and never dismissed automatically; it waits
     * for the user, and any dismissal resumes scanning.
     */
    private void displayInvalidQRCodeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        });
        dialog.show();

    }

    /**
     * Exposes the activity's single PermissionsManager, so ActionPermission users and onResume
     * share the same registered callbacks.
     */
    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    /**
     * Forwards the system permission reply to the manager, which routes it to the callbacks
     * registered under its request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Adds the switch-camera action, which onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_camera, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
