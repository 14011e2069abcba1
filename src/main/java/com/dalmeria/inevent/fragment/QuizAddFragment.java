package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.QuizAddActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.OptionAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles addition of new quiz.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class QuizAddFragment extends Fragment {
	// Creates a class variable for this fragment's .java file's main activity
	private QuizAddActivity mainActivity = null;

	private View rootView = null;

	private EditText editQuizText;

	private OptionAdapter optionAdapter;

	private List<String> optionList;

	private ListView optionListView;

	private LayoutInflater inflater = null;

	private ViewGroup container = null;

	private DatabaseHelper dh = null;

	private Lecture lecture = null;
	private Dao<Lecture, Integer> lectureDao = null;

	private GlobalContents globalContents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The host must be a QuizAddActivity, or this cast throws.
		mainActivity = (QuizAddActivity) getActivity();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the lecture ID in case the orientation of the screen changes or the activity is recreated by Android
		outState.putInt("lectureID", lecture.getActivityID());

		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		globalContents = GlobalContents.getGlobalContents(mainActivity);

		// On recreation the lecture is reloaded from the database and put back into
		// globalContents. If the query fails, lecture stays null and the check below closes the
		// screen.
		if (savedInstanceState != null) {
			// Gets the saved ID when the fragment is recreated
			int id = savedInstanceState.getInt("lectureID");
			dh = ContentHelper.getDbHelper(mainActivity);
			// Tries to get the lecture that was selected
			try {
				lectureDao = dh.getLectureDao();
				lecture = lectureDao.queryForId(id);
				globalContents.setCurrentLecture(lecture);
			} catch (SQLException e) {
				e.printStackTrace();
				mainActivity.finish();
			}
		} else {
			lecture = globalContents.getCurrentLecture();
		}

		if (lecture == null) {
			ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
			mainActivity.finish();
			// Nothing to show, the activity is closing
			return null;
		} else {
			// These are kept because elaborateView inflates with them.
			this.inflater = inflater;
			this.container = container;
		}

		mainActivity.getSupportActionBar().setTitle(R.string.AddQuiz);
		return elaborateView();
	}

	/**
	 * Used in view creation, to put things on screen when loaded
	 *
	 * @return the View object to be loaded by Android
	 */
	private View elaborateView() {
		// Inflate the root view of this fragment
		rootView = inflater.inflate(R.layout.fragment_quiz_add, container, false);

		optionList = new ArrayList<>();

		// Get button references for eventual events
		Button buttonAddAnswer = (Button) rootView.findViewById(R.id.buttonAddAnswer);
		buttonAddAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newOption();
			}
		});

		editQuizText = (EditText) rootView.findViewById(R.id.editQuestion);

		optionListView = (ListView) rootView.findViewById(R.id.listView);

		optionAdapter = new OptionAdapter(mainActivity);
		optionListView.setAdapter(optionAdapter);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the menu removes the host's items so that only the edit menu is shown.
		menu.clear();

		inflater.inflate(R.menu.edit, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				mainActivity.finish();
				break;
			case R.id.action_save:
				// The constructor both validates the input and sends the request.
				new CreateQuiz();
				break;
			case R.id.action_cancel:
				mainActivity.finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Create an alert dialog to accept input.
	 */
	private void newOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(R.string.dialog_new_answer);

		View optionView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_option, null);
		final EditText option = (EditText) optionView.findViewById(R.id.editOption);

		builder.setView(optionView);

		builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Adds the option to the adapter
				optionAdapter.addItem(option.getText().toString());
			}
		});

		builder.setNegativeButton(R.string.buttonCancel, null);

		// Show the dialog
		builder.show();
	}

	/**
	 * Create a quiz and then add the answers.
	 */
	class CreateQuiz extends Delegate {
		// Progress bar for showing network activity.
		private ProgressDialog dialog;
		// Number of answers added, for controlling the next action.
		private int answersAdded = 0;

		public CreateQuiz() {
			// Show a toast if there are no answers.
			if (optionAdapter.getCount() == 0) {
				ToastHelper.make(R.string.toastAtLeastOneAnswer, mainActivity);
			} else if (editQuizText.getText().toString().length() <= 3) {
				// Show an error if the question is too short.
				editQuizText.setError(getString(R.string.errTextTooShort));
			} else {
				// Show the progress dialog.
				dialog = new ProgressDialog(mainActivity);
				dialog.setMessage(getString(R.string.progress_please_wait));
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				// Creates a new quiz.
				Quiz.create(globalContents.getAuthenticatedUser().getTokenID(),
						String.valueOf(lecture.getActivityID()),
						editQuizText.getText().toString(),
						new DefAPI(this));
			}
		}

		// When the quiz request concludes, add the answers.
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonResponse, String noConnectionMessage) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
					case 200: // OK
						try {
							// Gets the created quiz.
							JSONArray data = jsonResponse.getJSONArray("data");
							// The first element of "data" is taken to be the quiz that was just
							// created.
							Quiz quiz = new Quiz(data.getJSONObject(0));

							// Adds its answers one by one.
							for (int i = 0; i < optionAdapter.getCount(); i++) {
								new AddAnswer(quiz, optionAdapter.getItemList().get(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 401: // Unauthorized
						// Asks the user to sign in again.
						dialog.dismiss();
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
						break;
					default: // Any other error
						dialog.dismiss();
						ToastHelper.make(R.string.toastNetworkError, mainActivity);
						break;
				}
			} else {
				dialog.dismiss();
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bitmap, int position, int sourceID) {}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		/**
		 * Adds an answer to the quiz.
		 */
		class AddAnswer extends Delegate {
			public AddAnswer(Quiz quiz, String answer) {
				quiz.addAnswer(globalContents.getAuthenticatedUser().getTokenID(),
						answer,
						new DefAPI(this));
			}

			@Override
			public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonResponse, String noConnectionMessage) {
				// Every reply is counted, including failures and replies sent without internet.
				// The window closes once all answers have replied.
				answersAdded++;

				// If this is the last answer of the quiz, close the window.
				if (answersAdded == optionAdapter.getCount()) {
					// dialog is set here because AddAnswer is only created after CreateQuiz passed
					// validation and showed it.
					dialog.dismiss();
					// Result code 100 tells the caller that a quiz was created.
					mainActivity.setResult(Constants.FOR_REFRESH_OK);
					mainActivity.finish();
				}
			}

			@Override
			public void bitmapDelegate(Bitmap bitmap, int position, int sourceID) {}

			@Override
			public Context getContext() {
				return mainActivity;
			}

			@Override
			public DefAPI getAPI() {
				return null;
			}
		}
	}

}
