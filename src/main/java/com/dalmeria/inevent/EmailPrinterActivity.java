/*
 * Runs an unattended badge-printing screen where an attendee types an email or username and a
 * badge is printed on a Bluetooth printer. verifyPerson first searches the local person table. On
 * a hit it goes through validatePerson and printBadge to badgePrinted. On a miss, loadPerson posts
 * a server lookup on EventBus, and onLoadPerson or onLoadPersonError takes the reply on the main
 * thread. Each step is timed by one Handler, a progress dialog that is replaced for each request,
 * and fixed 2.5 s delays. Replies reach this screen only between onResume and onPause, while it is
 * registered on the bus.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EmailPrinterActivity extends ToolbarActivity {

	EditText editEmail;
	Button buttonSubmit;

	/**
	 * The printer comes from the launching intent's "device" extra, or from saved state after
	 * recreation; onSaveInstanceState writes it back under the same key.
	 */
	private BluetoothDevice device;
	/**
	 * Created only when a device was given and the API level is at least 18; otherwise it stays
	 * null and the screen finishes.
	 */
	private PrinterHelper printerHelper;

	/**
	 * A new dialog is built for every print and every server lookup, so this always points at the
	 * latest one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Built on the main thread, so every delayed dismiss and the welcome step run on the UI
	 * thread; onDestroy clears its queue.
	 */
	private Handler handler = new Handler();

	private Person user;
	private Event event;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_email_printer);

		/* Load session */
		GlobalContents globalContents = GlobalContents.getGlobalContents(this);
		// The session user and event go with each server lookup; onResume reloads both.
		user = globalContents.getAuthenticatedUser();
		event = globalContents.getCurrentEvent();

		/* Load stuff */
		editEmail = (EditText) findViewById(R.id.editEmail);
		buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

		/* Set full Screen */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			View decorView = getWindow().getDecorView();
			// Hide the status bar and the navigation bar.
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}

		/* Precache stuff */
		if (savedInstanceState != null) {
			device = savedInstanceState.getParcelable("device");
		} else {
			// On a first start the launching intent must carry an extras bundle holding the
			// device.
			device = getIntent().getExtras().getParcelable("device");
		}

		/* Check if we have the device */
		if (device != null) {
			// The same "device too old" message is shown both for an old API level and for a
			// missing device, and the screen then closes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				printerHelper = new PrinterHelper(device, this);
			} else {
				SnackbarHelper.make(editEmail, R.string.snackbar_text_device_too_old);
				finish();
			}
		} else {
			SnackbarHelper.make(editEmail, R.string.snackbar_text_device_too_old);
			finish();
		}

		editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter calls this for its key-down and its key-up: one lookup a press
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) verifyPerson();
				// Returning true consumes the editor action, so the keyboard's own handling of it
				// does not also run.
				return true;
			}
		});

		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button and the keyboard action both lead to the same lookup.
				verifyPerson();
			}
		});

	}

	/**
	 * The empty body stops Back from leaving this screen; it closes only through finish().
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Looks the input up locally first and falls back to the server only when no local row is
	 * found.
	 */
	private void verifyPerson() {
		/* Check if already in DB */
		Dao<Person, Integer> personDao;
		try {
			personDao = ContentHelper.getDbHelper(this).getPersonDao();
		} catch (SQLException e) {
			// If the table cannot be opened, the screen shows a toast and closes instead of trying
			// the server.
			ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);
			finish();
			return;
		}

		Person person = null;
		try {
			// The trimmed input matches as a substring of either email or username. Only the first
			// row returned is used. A blank input would match every row: the server refuses it.
			if (!editEmail.getText().toString().trim().isEmpty()) person = personDao.queryBuilder().where().like("email",
					"%"+editEmail.getText().toString().trim()+"%").or().like("username",
					"%"+editEmail.getText().toString().trim()+"%").queryForFirst();
		} catch (SQLException e) {}

		// A blank input, a failed query or no match all leave person null and send the lookup to
		// the server.
		if (person == null) {
			// The untrimmed text is sent, so surrounding spaces reach the server request.
			loadPerson(editEmail.getText().toString());
		} else {
			validatePerson(person);
		}
	}

	private void validatePerson(Person person) {
		editEmail.setText("");
		printBadge(person);
	}

	/**
	 * The progress dialog is timed and does not wait for the print to finish: 2500 ms after
	 * print() it is dismissed and the welcome dialog follows.
	 */
	private void printBadge(final Person person) {
		editEmail.setText("");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_printing_badge));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		printerHelper.print(person);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				badgePrinted(person);
			}

		}, 2500l);
	}

	/**
	 * Shows a non-cancelable welcome with the person's name formatted into the string. It closes
	 * after another 2500 ms or on its button, about 5 s after printing began.
	 */
	private void badgePrinted(Person person) {
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_scanner_print, null, false);

		TextView welcome = (TextView) dialogView.findViewById(R.id.welcome);
		welcome.setText(String.format(getString(R.string.dialog_scanner_welcome),
				person.getName()));

		/* show */
		final AlertDialog alertDialog =
				new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_scanner_confirmation_person_title)
						.setView(dialogView)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_scanner_confirmation_person_positive,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).create();
		alertDialog.show();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				alertDialog.dismiss();
			}
		}, 2500l);
	}

	/**
	 * Posts the server lookup with the session user, event and the raw text; the reply arrives as
	 * PersonEvent or PersonErrorEvent.
	 */
	private void loadPerson(String email) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_please_wait));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(
				user, event, email));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadPerson(PersonService.PersonEvent ev) {
		progressDialog.dismiss();

		// An empty body means the server knows no such person: a dialog and a snackbar both say
		// so.
		if (ev.response.body() == null) {
			displayEmailNotFoundDialog();
			SnackbarHelper.error(editEmail, R.string.snackbar_text_email_not_found);
		} else {
			/* Populate to the user */
			Person person = ev.response.body();
			// Storing the person locally lets the next lookup of the same text be served from the
			// table without a request.
			person.saveToBD(this);
			validatePerson(person);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
		if (progressDialog == null) return; // not a lookup of ours (e.g. the pre-cache failing offline)
		progressDialog.dismiss();
		SnackbarHelper.error(editEmail, R.string.snackbar_text_network_error);
	}

	/**
	 * Unlike the welcome, this dialog can be cancelled with Back or a touch outside; otherwise it
	 * closes itself after 2500 ms.
	 */
	private void displayEmailNotFoundDialog() {
		/* Prepare dialog */
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_scanner_invalid_email, null, false);

		/* show */
		final AlertDialog alertDialog =
				new AlertDialog.Builder(this)
						.setView(dialogView)
						.setPositiveButton(R.string.dialog_scanner_confirmation_person_positive,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).create();
		alertDialog.show();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				alertDialog.dismiss();
			}
		}, 2500l);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (device != null) {
			outState.putParcelable("device", device);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		/* Load session */
		GlobalContents globalContents = GlobalContents.getGlobalContents(this);
		user = globalContents.getAuthenticatedUser();
		event = globalContents.getCurrentEvent();

		// Each registration here is paired with the unregister in onPause.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialogs' timed steps end with the screen, and so does the printer's connection
		handler.removeCallbacksAndMessages(null);
		if (printerHelper != null) printerHelper.close();
	}

}
