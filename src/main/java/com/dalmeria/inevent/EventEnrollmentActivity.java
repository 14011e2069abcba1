/*
 * Walks a user through enrolling in an event in four steps: headline (role and company),
 * enrollment, privacy and tags, and then opens the event screen. The Next button calls the shown
 * fragment's onNext, which posts a request on EventBus. That fragment's subscriber handles the
 * reply on the main thread and calls nextScreen to advance. The enrollment step has no fragment
 * and its reply is handled by the activity itself. The activity and its fragments share the
 * session user, the event, GlobalContents and one progress dialog toggled through setLoading. The
 * event ID, access code and skip flag come from the intent, or from saved state after recreation.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.TagsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SpeakerService;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventEnrollmentActivity extends ToolbarActivity {

	/**
	 * Loaded from the local database by doLoadEvent; the activity closes when it is not found.
	 */
	private Event event;
	/**
	 * Replaced with the server's copy after each successful edit or enrollment, keeping the
	 * session token.
	 */
	private Person user;
	private GlobalContents globalContents;
	private String accessCode;
	/**
	 * When set, the enrollment request is skipped and the wizard moves straight past that step.
	 */
	private boolean skipEnrollment;

	/**
	 * The current step; nextScreen advances from it and it is saved across recreation.
	 */
	private SCREEN screen;
	/**
	 * Created lazily by setLoading and shared by every step, so only one progress dialog exists
	 * per activity.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The fragment last placed in the container; all three fragment classes implement
	 * OnNextListener.
	 */
	private OnNextListener currentFragment;

	/**
	 * Back and the toolbar's home button both abandon the wizard and return to the main screen.
	 */
	@Override
	public void onBackPressed() {
		Intent toMain = new Intent(this, MainActivity.class);
		startActivity(toMain);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_enrollment);

		// Without a stored event nothing else is set up and the activity ends.
		if (!doLoadEvent(savedInstanceState)) {
			finish();
		} else {
			globalContents = GlobalContents.getGlobalContents(this);
			user = globalContents.getAuthenticatedUser();

			// onResume, which follows right after, loads this same step again.
			loadScreen(savedInstanceState == null ? SCREEN.HEADLINE : (SCREEN) savedInstanceState.getSerializable("screen"));
			findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentFragment.onNext();
				}
			});

			getSupportActionBar().setTitle(R.string.enrollmentTitle);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel_light);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones doLoadEvent reads back.
		outState.putInt("eventID", event.getEventID());
		outState.putString("accessCode", accessCode);
		outState.putBoolean("skipEnrollment", skipEnrollment);
		// ENROLL has no fragment of its own: it is taken again from the headline.
		outState.putSerializable("screen", screen == SCREEN.ENROLL ? SCREEN.HEADLINE : screen);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume rebuilds the current step's fragment, so its onResume requests run again;
		// if the step is ENROLL, the enrollment request is posted again.
		loadScreen(screen);

		/* Register EventBus */
		EventBusHelper.register(EventBus.getDefault(), this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		EventBusHelper.unregister(EventBus.getDefault(), this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) progressDialog.dismiss();
	}

	/**
	 * ENROLL starts the enrollment and returns without touching the container. The other steps
	 * replace the container's fragment and become the Next button's target.
	 */
	private void loadScreen(SCREEN s) {
		screen = s;
		Fragment fragment = null;
		switch (screen) {
			case HEADLINE:
				fragment = new HeadlineFragment();
				break;
			case ENROLL:
				processEnrollmentAtEvent();
				return;
			case PRIVACY:
				fragment = new PrivacyFragment();
				break;
			case TAGS:
				fragment = new TagsFragment();
				break;
		}

		/* Show fragment */
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, fragment);
		ft.commit();
		currentFragment = (OnNextListener) fragment;
	}

	/**
	 * The dialog is built once, as indeterminate and not closed by outside touches, and later
	 * calls only show or hide it.
	 */
	public void setLoading(boolean loading) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.progress_please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		if (loading) {
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
	}

	/**
	 * The order is HEADLINE, ENROLL, PRIVACY, TAGS and then the event. For example, after the
	 * headline is saved, ENROLL runs the request, and its success calls this again to reach
	 * PRIVACY.
	 */
	public void nextScreen() {
		switch (screen) {
			case HEADLINE:
				loadScreen(SCREEN.ENROLL);
				break;
			case ENROLL:
				loadScreen(SCREEN.PRIVACY);
				break;
			case PRIVACY:
				loadScreen(SCREEN.TAGS);
				break;
			case TAGS:
				jumpToEvent();
				break;
		}
	}

	/**
	 * When skipping, the preloads and the move to PRIVACY happen at once. Otherwise the enrollment
	 * request is posted with the access code and onPersonEnrolled continues.
	 */
	private void processEnrollmentAtEvent() {
		if (skipEnrollment) {
			preloadStuff();
			nextScreen();
		} else {
			setLoading(true);
			EventBus.getDefault().post(new EventService.EnrollPersonEvent(user, event, accessCode));
		}
	}

	/**
	 * Stores the event as the session's current one before opening the event screen with
	 * preQualify set.
	 */
	private void jumpToEvent() {
		globalContents.setCurrentEvent(event);
		globalContents.storeCurrentEventForSession();
		Intent toEvent = new Intent(this, EventActivity.class);
		toEvent.putExtra("preQualify", true);
		startActivity(toEvent);
		finish();
	}

	/**
	 * A 200 with a body adopts the returned person, marks the event approved and saved, preloads
	 * data and moves on. A 200 without a body ends the activity. 403 and 406 return to the main
	 * screen with their own messages. Any other code returns there only if the body is null; with
	 * a body, the wizard stays on this step with the dialog hidden.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPersonEnrolled(EventService.PersonEnrolledEvent ev) {
		setLoading(false);
		if (ev.response.code() == 200) {
			/* Load user */
			if (ev.response.body() == null) {
				SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
				finish();
			} else {
				Person user = ev.response.body();
				// The server's person takes over the session's token ID so later requests keep
				// using it.
				user.setTokenID(this.user.getTokenID());
				globalContents.setAuthenticatedUser(user);
				preloadStuff();
				event.setApproved("1");
				event.saveToBD(this);
				nextScreen();
			}
		} else if (ev.response.code() == 403) {
			ToastHelper.make(R.string.invitation_not_found, this);
			goBackToMainActivity();
		} else if (ev.response.code() == 406) {
			ToastHelper.make(R.string.event_auth_revoked, this);
			goBackToMainActivity();
		} else if (ev.response.body() == null) {
			ToastHelper.make(R.string.snackbar_text_network_error, this);
			goBackToMainActivity();
		}
	}

	private void goBackToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Three requests are posted and not awaited; no subscriber for their replies is in this class.
	 */
	private void preloadStuff() {
		preloadNetworking(event);
		preloadSpeakers(event);
		preloadSchedule(event);
	}


	/**
	 * A missing extra or saved key gives the ID -1. A query error and an ID with no row both leave
	 * event null and make this return false.
	 */
	private boolean doLoadEvent(Bundle savedInstanceState) {
		/* Load event */
		int eventID;
		if (savedInstanceState == null) {
			eventID = getIntent().getIntExtra("eventID", -1);
			accessCode = getIntent().getStringExtra("accessCode");
			skipEnrollment = getIntent().getBooleanExtra("skipEnrollment", false);
		} else {
			eventID = savedInstanceState.getInt("eventID", -1);
			accessCode = savedInstanceState.getString("accessCode", null);
			skipEnrollment = savedInstanceState.getBoolean("skipEnrollment", false);
		}
		try {
			event = ContentHelper.getDbHelper(this).getEventDao()
					.queryForId(eventID);
		} catch (SQLException e) {
			e.printStackTrace();
			event = null;
		}

		/* Return */
		return (event != null);
	}

	private void preloadNetworking(Event event) {
		EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(
				user,
				event,
				null,
				200,
				0,
				0));
	}

	private void preloadSpeakers(Event event) {
		EventBus.getDefault().post(new SpeakerService.LoadSpeakerListEvent(
				user.getTokenID(),
				event));
	}

	private void preloadSchedule(Event event) {
		EventBus.getDefault().post(new LectureService.LoadLectureListEvent(
				user, event, true));
	}

	/**
	 * Implemented by each step's fragment so the shared Next button can act on whichever is shown.
	 */
	public interface OnNextListener {

		void onNext();

	}

	private enum SCREEN {
		HEADLINE, ENROLL, PRIVACY, TAGS
	}

	/**
	 * Lists the event's tags for multiple choice on each resume and sends the chosen ones to the
	 * server. When the server returns no tags, this step is skipped.
	 */
	public static class TagsFragment extends Fragment implements OnNextListener {
		private EventEnrollmentActivity activity;
		/**
		 * Created once and cleared on each Next, so it holds only the latest selection.
		 */
		private List<Integer> selectedTags = null;

		/* UI */
		private ListView listView;
		private TextView errorText;

		/* Data */
		private TagsAdapter tagsAdapter;
		/**
		 * Only non-activity tags are listed, so list positions match this list and not the
		 * server's.
		 */
		private List<TagsAdapter.Data> tagList;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			activity = (EventEnrollmentActivity) getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_enrollment_tags, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			listView = (ListView) view.findViewById(R.id.list);
			errorText = (TextView) view.findViewById(R.id.error);
		}

		@Override
		public void onResume() {
			super.onResume();
			/* Register eventbus */
			EventBusHelper.register(EventBus.getDefault(), this);

			/* Call for load */
			activity.setLoading(true);
			// Posted on every resume, so returning to this step reloads and rebuilds the list.
			EventBus.getDefault().post(new EventService.LoadTagsEvent(
					activity.user, activity.event));
		}

		@Override
		public void onPause() {
			super.onPause();

			/* Unregister */
			EventBusHelper.unregister(EventBus.getDefault(), this);
		}

		@Override
		public void onNext() {
			SparseBooleanArray checked = listView.getCheckedItemPositions();

			/* Get all checked items */
			if (selectedTags == null) selectedTags = new ArrayList<Integer>();
			selectedTags.clear();
			// The array holds positions whose state changed, including unchecked ones stored as
			// false. That is why valueAt is checked, not just keyAt. It is null until the tags are
			// listed.
			for (int x = 0; checked != null && x < checked.size(); x++) {
				int pos = checked.keyAt(x);
				if (checked.valueAt(x)) {
					// The adapter's item ID for the checked row, narrowed to int, is what gets
					// sent.
					selectedTags.add((int) tagsAdapter.getItemId(pos));
				}
			}

			// At least one tag must be checked before the request is posted.
			if (selectedTags.size() < 1) {
				/* Show error */
				errorText.setVisibility(View.VISIBLE);
			} else {
				/* Hide error */
				errorText.setVisibility(View.GONE);

				/* Send to server */
				activity.setLoading(true);
				EventBus.getDefault().post(new PersonService.PersonBindTagsEvent(
						activity.user, selectedTags
				));
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onTagsLoaded(EventService.TagListEvent ev) {
			activity.setLoading(false);
			/* Check network */
			if (ev.response.body() == null) {
				SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
				activity.finish();
			} else if (ev.response.body().size() == 0) {
				/* Blindly jump to next leg of process */
				activity.nextScreen();
			} else {
				/* Load tags */
				tagList = new ArrayList<>();
				for (Tag tag : ev.response.body()) {
					// Tags of the activity type are kept out of the list but are still saved
					// locally with the rest.
					if (tag.getType() != Tag.TYPE.activity) {
						TagsAdapter.Data data = new TagsAdapter.Data();
						data.tagID = tag.getId();
						data.name = tag.getName();
						data.color = Color.parseColor(tag.getColor());
						tagList.add(data);
					}
					tag.saveToBD(activity);
				}

				tagsAdapter = new TagsAdapter(activity, tagList);
				// Multiple-choice mode makes the list keep the checked positions that onNext
				// reads.
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setAdapter(tagsAdapter);
			}
		}

		/**
		 * A failed bind keeps the user on this step with the selection intact; a success opens the
		 * event.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onTagsBound(PersonService.PersonTagBound ev) {
			activity.setLoading(false);

			/* check if successful */
			if (!ev.response.isSuccessful()) {
				SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
			} else {
				/* Go to next step */
				activity.nextScreen();
			}
		}
	}

	/**
	 * Asks whether the user's profile at this event is public and posts the choice as the
	 * "private" field.
	 */
	public static class PrivacyFragment extends Fragment implements OnNextListener {

		/* UI */
		private SwitchCompat switchPrivate;
		private ProgressBar loadPrivate;

		private EventEnrollmentActivity activity;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			activity = (EventEnrollmentActivity) getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_enrollment_privacy, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			/* Get ui */
			switchPrivate = (SwitchCompat) view.findViewById(R.id.switchPrivate);
			loadPrivate = (ProgressBar) view.findViewById(R.id.loadPrivate);

			switchPrivate.setVisibility(View.VISIBLE);
			loadPrivate.setVisibility(View.GONE);
			// Starts checked, meaning public by default.
			switchPrivate.setChecked(true);
		}

		@Override
		public void onResume() {
			super.onResume();
			EventBusHelper.register(EventBus.getDefault(), this);
		}

		@Override
		public void onPause() {
			super.onPause();
			EventBusHelper.unregister(EventBus.getDefault(), this);
		}

		@Override
		public void onNext() {
			// The switch means public, so the value is inverted: checked sends "0" and unchecked
			// sends "1".
			boolean isPublic = switchPrivate.isChecked();

			/* Notify loading */
			activity.setLoading(true);

			/* Post setting privacy */
			EventBus.getDefault().post(new PersonService.PersonEventEditEvent(
					activity.user,
					activity.event,
					"private",
					isPublic ? "0" : "1"));
		}

		/**
		 * The headline fragment subscribes to the same event type; each registers only while
		 * resumed, so only the fragment on screen receives it.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onPersonEdited(PersonService.PersonEditedEvent ev) {
			activity.setLoading(false);

			if (ev.response.body() == null) {
				SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
			} else {
				Person user = ev.response.body();
				user.setTokenID(activity.user.getTokenID());
				user.saveToBD(activity);
				activity.globalContents.setAuthenticatedUser(user);
				activity.nextScreen();
			}
		}
	}

	/**
	 * Pre-fills role and company from the session user and sends both edits in a single request.
	 */
	public static class HeadlineFragment extends Fragment implements OnNextListener {

		private EventEnrollmentActivity activity;

		/* UI */
		private MaterialEditText editRole, editCompany;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			activity = (EventEnrollmentActivity) getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_enrollment_headline, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			/* Set UI */
			editRole = (MaterialEditText) view.findViewById(R.id.editRole);
			editCompany = (MaterialEditText) view.findViewById(R.id.editCompany);

			editRole.setText(activity.user.getRole());
			editCompany.setText(activity.user.getCompany());

			editCompany.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done on the keyboard acts like Next; returning false lets the keyboard's
					// default action still run.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						onNext();
					}
					return false;
				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();
			EventBusHelper.register(EventBus.getDefault(), this);
		}

		@Override
		public void onPause() {
			super.onPause();
			EventBusHelper.unregister(EventBus.getDefault(), this);
		}

		@Override
		public void onNext() {
			/* Claim next */
			boolean err = false;

			/* Check for role */
			if (editRole.getText().toString().length() < 3) {
				editRole.setError(String.format(getString(R.string.errTextTooShortX), 3));
				err = true;
			}

			/* Check for company */
			if (editCompany.getText().toString().length() < 3) {
				editCompany.setError(String.format(getString(R.string.errTextTooShortX), 3));
				err = true;
			}

			if (!err) {
				/* Make request */
				activity.setLoading(true);
				// Field names and values are paired by position: "role" with the first text and
				// "company" with the second.
				EventBus.getDefault().post(new PersonService.PersonEditEvent(
						activity.user,
						Arrays.asList("role", "company"),
						Arrays.asList(editRole.getText().toString(), editCompany.getText().toString())));
			}
		}

		/**
		 * On success the edited person is saved locally, keeps the session token and becomes the
		 * session user; nextScreen then starts enrollment.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onPersonEdited(PersonService.PersonEditedEvent ev) {
			activity.setLoading(false);

			if (ev.response.body() == null) {
				SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
			} else {
				Person user = ev.response.body();
				user.setTokenID(activity.user.getTokenID());
				user.saveToBD(activity);
				activity.globalContents.setAuthenticatedUser(user);
				activity.nextScreen();
			}
		}
	}

}
