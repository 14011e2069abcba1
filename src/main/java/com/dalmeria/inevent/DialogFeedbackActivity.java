/*
 * Shows a feedback questionnaire in a dialog for an event, an activity (lecture), a meeting or a
 * single feedback item, and posts the answers. onCreate reads the ids from the intent, requires a
 * signed-in user, loads the target from the local database, records a tracking entry, builds the
 * dialog and starts LoadFeedback. LoadFeedback fetches the questions into dataList, and addViews
 * builds one row per question whose widget writes the answer back into that question's Data.value
 * as a string. The OK button checks required answers and then SendFeedback posts dataList as JSON.
 * dataList is filled by the load, changed by the row listeners, and read by validation and
 * sending.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("LoopStatementThatDoesntLoop")
public class DialogFeedbackActivity extends Activity {

    /**
     * One entry per question, in server order; replaced on each successful load and edited in
     * place by the row widgets' listeners.
     */
    private List<Data> dataList;

    private Lecture lecture;
    private Event event;
    private Meeting meeting;
    private Person user;

    private AlertDialog alertDialog;
    private LinearLayout layoutContent;
    private ProgressBar progressBar;

    private int eventID;
    private int activityID;
    private int meetingID;
    private int feedbackID;

    private Tracking tracking;

    /**
     * When true with an eventID, the pre-qualify questions are requested instead of the normal
     * event ones, and the toasts for failed or empty loads are not shown.
     */
    private boolean preQualify = false;

    /**
     * Assigned in onResume; the OK button's validation toast and SendFeedback both receive it as
     * their activity.
     */
    private Activity mainActivity;

    /**
     * The request code is not used in this class; the result code is set when pre-qualify event
     * feedback is requested. Both are 16.
     */
    public static final int REQ_PREQUALIFY_FEEDBACK = 16, RES_PREQUALIFY_FEEDBACK_OK = 16;

    private GlobalContents globalContents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        eventID = getIntent().getIntExtra("eventID", -1);
        activityID = getIntent().getIntExtra("activityID", -1);
        feedbackID = getIntent().getIntExtra("feedbackID", -1);
        meetingID = getIntent().getIntExtra("meetingID", -1);
        preQualify = getIntent().getBooleanExtra("preQualify", false);

        // All four extras default to -1, so at least one id must be supplied or there is nothing
        // to load.
        if (eventID == -1 && activityID == -1 && feedbackID == -1 && meetingID == -1) {
            Log.d("DialogFeedbackActivity", "no id to work with");
            finish();
            return;
        }

        globalContents = GlobalContents.getGlobalContents(this);

        user = globalContents.getAuthenticatedUser();

        if (user == null) {
            Log.d("DialogFeedbackActivity", "no user to work with");
            finish();
            return;
        }

        DatabaseHelper dh = ContentHelper.getDbHelper(this);
        try {
            // eventID is checked first, then activityID, then meetingID. With only feedbackID set,
            // none of these branches runs, so event, lecture and meeting stay null and
            // LoadFeedback uses the static single-feedback call instead.
            if (eventID != -1) {
                Dao<Event, Integer> dao = dh.getEventDao();
                event = dao.queryForId(eventID);
                if (event == null) {
                    finish();
                    return;
                }
                tracking.track(new Tracking.Data(event.getEventID(), "action/feedback/event", event.getEventID(), new Date().getTime()));
            } else if (activityID != -1) {
                Dao<Lecture, Integer> dao = dh.getLectureDao();
                lecture = dao.queryForId(activityID);
                // Activities and meetings are tracked under the current event from GlobalContents
                // rather than one read from the database, so a missing current event also ends the
                // screen.
                event = globalContents.getCurrentEvent();

                if (lecture == null || event == null) {
                    finish();
                    return;
                }
                tracking.track(new Tracking.Data(event.getEventID(), "action/feedback/activity", lecture.getActivityID(), new Date().getTime()));
            } else if(meetingID != -1){
                Dao<Meeting, Integer> dao = dh.getMeetingDao();
                meeting = dao.queryForId(meetingID);
                event = globalContents.getCurrentEvent();

                if (meeting == null || event == null) {
                    Log.d("DialogFeedbackActivity", "no meeting to work with");
                    finish();
                    return;
                }
                tracking.track(new Tracking.Data(event.getEventID(), "action/feedback/meeting", meeting.getMeetingID(), new Date().getTime()));
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DialogFeedbackActivity.this);
            // Inflated without a parent because the AlertDialog supplies the container through
            // setView.
            View feedbackView = getLayoutInflater().inflate(R.layout.dialog_feedback_with_message, null);
            layoutContent = (LinearLayout)feedbackView.findViewById(R.id.layoutContent);
            progressBar = (ProgressBar)feedbackView.findViewById(R.id.progressBar);
            dialogBuilder.setView(feedbackView);

            dialogBuilder.setTitle(getString(R.string.rating));
            // A null listener here, with the real one attached in onShow, keeps the dialog from
            // closing on OK, so a failed validation leaves the dialog open for correction.
            dialogBuilder.setPositiveButton(getString(R.string.buttonOk), null);
            dialogBuilder.setNegativeButton(getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog = dialogBuilder.create();
            // A touch outside the dialog does not dismiss it. Otherwise the dialog could close
            // while the activity stays open behind it.
            alertDialog.setCanceledOnTouchOutside(false);

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The positive button only exists once the dialog is shown, which is why the
                    // listener is attached in onShow rather than at build time.
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // VALIDACAO
                            for (Data data : dataList) {
                                // Emptiness depends on the type. TEXT is empty when "", and every
                                // other non-BOOL type is empty when "0". BOOL never counts as
                                // empty because addViews always checks either yes or no. For
                                // example, a required rating still at "0" shows the toast with its
                                // title and stops; only the first missing field is reported.
                                boolean validation;
                                if (data.type == TYPE.TEXT) {
                                    validation = data.value.equals("");
                                } else if (data.type == TYPE.BOOL) {
                                    validation = false;
                                } else {
                                    validation = data.value.equals("0");
                                }
                                if (validation && data.required) {
                                    ToastHelper.make("Falta preencher o campo: " + data.title, mainActivity);
                                    return;
                                }
                            }

                            // The constructor builds the payload and starts the request itself;
                            // the result arrives in its requestResults.
                            new SendFeedback(mainActivity, alertDialog);
                        }
                    });
                }
            });

            // The constructor starts the request. The feedback dialog is shown only from
            // requestResults, and only when at least one question came back.
            new LoadFeedback();

        } catch (SQLException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends any queued tracking entries, including the one recorded in onCreate.
        tracking.dispatch();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (alertDialog!=null) {
            // Clearing these flags and asking for a visible soft input mode lets the EditText rows
            // inside the dialog receive the keyboard. The null check covers an onCreate that
            // finished early before building the dialog.
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        mainActivity = this;
    }

    /**
     * Requests the question list for whichever target was chosen, shows a cancelable progress
     * dialog meanwhile, and turns the response into dataList and the dialog rows.
     */
    class LoadFeedback extends Delegate {

        private ProgressDialog dialog;
        /**
         * Set when the user cancels the progress dialog. A response that arrives afterwards is
         * then ignored, because the activity is already finishing.
         */
        private boolean dismissed = false;

        public LoadFeedback() {
            DefAPI api = new DefAPI(this);
            // Here activityID is checked before eventID, which is the reverse of onCreate's lookup
            // order.
            if (activityID != -1) {
                //feedback da atividade
                lecture.getFeedback(user.getTokenID(), api);
            } else if (eventID != -1) {
                //feedback do evento
                if (preQualify) {
                    event.getPreQualifyFeedback(user.getTokenID(), api);
                    // The result code is set as soon as the pre-qualify request starts, so the
                    // caller gets it however the load ends.
                    setResult(RES_PREQUALIFY_FEEDBACK_OK);
                } else {
                    event.getFeedback(user.getTokenID(), api);
                }
            } else if (meetingID  != -1){
                meeting.getFeedback(user.getTokenID(), api);
            } else if (feedbackID != -1) {
                //feedback especifico
                Event.getSingleFeedback(feedbackID, user.getTokenID(), api);
            } else {
                // Reached only if every id is -1; returning skips showing a progress dialog for a
                // request that was never made.
                finish();
                return;
            }

            dialog = new ProgressDialog(DialogFeedbackActivity.this);
            dialog.setMessage(getString(R.string.progress_please_wait));
            dialog.setIndeterminate(true);
            // Backing out of the wait closes the whole screen instead of leaving the empty
            // feedback dialog pending.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dismissed = true;
                    finish();
                }
            });
            dialog.show();
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String originalJSON) {
            if(dismissed) {
                return;
            }
            dialog.dismiss();
            if (hasInternet) {
                // Only status 200 builds the form. A 401 asks the user to sign in again, and every
                // other status, or no connection, is treated as no feedback available; all three
                // of those paths finish the activity.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        JSONArray jsonArray;
                        try {
                            jsonArray = result.getJSONArray("data");
                            // A fresh list, so the validation and sending steps only see the
                            // questions from this response.
                            dataList = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject feedbackData = jsonArray.getJSONObject(i);

                                Data data = new Data();
                                // The server sends feedbackID as a string, so it is parsed here; a
                                // non-numeric value would throw NumberFormatException, which the
                                // JSONException catch does not handle.
                                data.feedbackID = Integer.parseInt(feedbackData.getString("feedbackID"));
                                data.title = feedbackData.getString("text");
                                data.value = feedbackData.getString("value");
                                // optString gives "" when the key is absent, so a missing
                                // "required" means optional; only the exact string "1" makes the
                                // question required.
                                data.required = feedbackData.optString("required").equals("1");
                                String type = feedbackData.getString("type");
                                if (type.equals("text")) {
                                    data.type = TYPE.TEXT;
                                } else if (type.equals("integer")) {
                                    data.type = TYPE.INTEGER;
                                } else if (type.equals("bool")) {
                                    data.type = TYPE.BOOL;
                                } else if (type.equals("multiple")) {
                                    data.type = TYPE.MULTIPLE;
                                } else if (type.equals("select")) {
                                    data.type = TYPE.SELECT;
                                }

                                // Only choice questions carry an "options" array. Each option
                                // keeps its server id, which is what the answers store.
                                if (data.type == TYPE.MULTIPLE || data.type == TYPE.SELECT) {
                                    data.options = new ArrayList<>();
                                    JSONArray options = feedbackData.getJSONArray("options");
                                    for (int j = 0; j < options.length(); j++) {
                                        JSONObject jsonOption = options.getJSONObject(j);
                                        Option option = new Option();
                                        option.feedbackOptionID = jsonOption.getInt("feedbackOptionID");
                                        option.feedbackOptionText = jsonOption.getString("value");
                                        data.options.add(option);
                                    }
                                }

                                dataList.add(data);
                            }

                            // Removing the old rows first keeps a second load from stacking
                            // duplicate rows in layoutContent.
                            clearViews();
                            addViews();

                            progressBar.setVisibility(View.GONE);

                            // An empty "data" array finishes the activity without ever showing the
                            // feedback dialog.
                            if (jsonArray.length() == 0) {
                                if (!preQualify) {
                                    ToastHelper.make(R.string.toastNoFeedbackAvailable, DialogFeedbackActivity.this);
                                }
                                finish();
                            } else {
                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            finish();
                        }
                        break;
                    case 401:
                        if (!preQualify) {
                            ToastHelper.make(R.string.toastPleaseSignInAgain, DialogFeedbackActivity.this);
                        }
                        finish();
                        break;
                    default:
                        if (!preQualify) {
                            ToastHelper.make(R.string.toastNoFeedbackAvailable, DialogFeedbackActivity.this);
                        }
                        finish();
                        break;
                }
            } else {
                if (!preQualify) {
                    ToastHelper.make(R.string.toastNoFeedbackAvailable, DialogFeedbackActivity.this);
                }
                finish();
            }
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int requestID, int requestType) {

        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return DialogFeedbackActivity.this;
        }
    }

    private void clearViews() {
        layoutContent.removeAllViews();
    }

    /**
     * Inflates one adapter_feedback row per Data, shows only the widget matching its type, seeds
     * the widget from Data.value, and attaches a listener that writes every change back into that
     * same Data object. Sending therefore reads the answers straight from dataList rather than
     * from the views.
     */
    private void addViews() {
        // Only the first TEXT row takes focus and opens the keyboard; later text rows are left
        // alone.
        boolean focusRequested = false;
        for(final Data data : dataList) {
            View view = getLayoutInflater().inflate(R.layout.adapter_feedback, layoutContent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.answerTitle = (TextView)view.findViewById(R.id.answerTitle);
            viewHolder.answerText = (EditText)view.findViewById(R.id.answerText);
            viewHolder.answerInteger = (RatingBar)view.findViewById(R.id.answerInteger);
            viewHolder.answerBool = (RadioGroup)view.findViewById(R.id.answerBool);
            viewHolder.answersOptions = (ListView)view.findViewById(R.id.answersOptions);
            viewHolder.onTextChangedListener = null;
            // Every row gets this watcher, but it only forwards text when the row's
            // onTextChangedListener is set, which happens just for TEXT rows.
            viewHolder.answerText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    if (viewHolder.onTextChangedListener != null) viewHolder.onTextChangedListener.onChanged(s.toString());
                }
            });

            // Tapping the field forces the keyboard open, even when it was hidden after the
            // automatic focus.
            viewHolder.answerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager mgr = (InputMethodManager) DialogFeedbackActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    v.setFocusable(true);
                }
            });

            viewHolder.answerTitle.setText(data.title);

            switch (data.type) {
                case TEXT:
                    viewHolder.answerText.setVisibility(View.VISIBLE);
                    viewHolder.answerInteger.setVisibility(View.GONE);
                    viewHolder.answerBool.setVisibility(View.GONE);
                    viewHolder.answersOptions.setVisibility(View.GONE);

                    viewHolder.answerInteger.setOnRatingBarChangeListener(null);
                    viewHolder.answerBool.setOnCheckedChangeListener(null);

                    // Installed before setText below, so the setText call itself passes through
                    // the watcher. A "0" placeholder is therefore shown as an empty field and also
                    // stored back as "" in data.value.
                    viewHolder.onTextChangedListener = new OnTextChangedListener() {
                        @Override
                        public void onChanged(String text) {
                            data.value = text;
                        }
                    };

                    if (data.value.equals("0")) {
                        viewHolder.answerText.setText("");
                    } else {
                        viewHolder.answerText.setText(data.value);
                    }

                    if (!focusRequested) {
                        focusRequested = true;

                        viewHolder.answerText.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(DialogFeedbackActivity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(viewHolder.answerText, InputMethodManager.SHOW_IMPLICIT);
                    }

                    break;
                case INTEGER:
                    viewHolder.answerText.setVisibility(View.GONE);
                    viewHolder.answerInteger.setVisibility(View.VISIBLE);
                    viewHolder.answerBool.setVisibility(View.GONE);
                    viewHolder.answersOptions.setVisibility(View.GONE);

                    // The stored string is read as a star count, for example "4" gives 4.0 stars.
                    // The rating listener is attached only afterwards, so this initial value does
                    // not trigger a write-back.
                    viewHolder.answerInteger.setRating(Float.parseFloat(data.value));

                    viewHolder.answerBool.setOnCheckedChangeListener(null);

                    viewHolder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                            // Fractions are truncated, so a 3.5 rating is stored as "3".
                            data.value = String.valueOf((int) v);
                        }
                    });

                    viewHolder.onTextChangedListener = null;
                    break;
                case BOOL:
                    viewHolder.answerText.setVisibility(View.GONE);
                    viewHolder.answerInteger.setVisibility(View.GONE);
                    viewHolder.answerBool.setVisibility(View.VISIBLE);
                    viewHolder.answersOptions.setVisibility(View.GONE);

                    // Any value other than "1" shows "No" checked, which is why a BOOL row always
                    // has an answer.
                    if (data.value.equals("1")) {
                        viewHolder.answerBool.check(R.id.radioYes);
                    } else {
                        viewHolder.answerBool.check(R.id.radioNo);
                    }

                    viewHolder.answerInteger.setOnRatingBarChangeListener(null);

                    viewHolder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            // The checked radio id is mapped back to "1" for yes and "0" for
                            // anything else.
                            data.value = (i == R.id.radioYes ? "1" : "0");
                        }
                    });

                    viewHolder.onTextChangedListener = null;
                    break;
                case MULTIPLE: {
                    viewHolder.answerText.setVisibility(View.GONE);
                    viewHolder.answerInteger.setVisibility(View.GONE);
                    viewHolder.answerBool.setVisibility(View.GONE);
                    viewHolder.answersOptions.setVisibility(View.VISIBLE);

                    // ArrayAdapter labels each row with Option.toString, which is the option text.
                    final ArrayAdapter<Option> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, data.options);
                    viewHolder.answersOptions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    viewHolder.answersOptions.setAdapter(adapter);
                    viewHolder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // On every click, the list's current checked positions are read back
                            // and turned into a JSON array of option ids. For example, with
                            // options 7, 9 and 12 and positions 0 and 2 checked, value becomes
                            // "[7,12]".
                            SparseBooleanArray checked = viewHolder.answersOptions.getCheckedItemPositions();
                            JSONArray selectedItems = new JSONArray();
                            for (int j = 0; j < adapter.getCount(); j++) {
                                if (checked.get(j)) {
                                    Option option = adapter.getItem(j);
                                    selectedItems.put(option.feedbackOptionID);
                                }
                            }
                            data.value = selectedItems.toString();
                        }
                    });

                    // Restores checks from a stored JSON id array by matching ids to positions. A
                    // placeholder such as "0" is not an array, so the parse throws and nothing is
                    // preselected.
                    try {
                        JSONArray jsonArray = new JSONArray(data.value);
                        int pos = 0;
                        for (Option option : data.options) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (option.feedbackOptionID == jsonArray.getInt(i)) {
                                    viewHolder.answersOptions.setItemChecked(pos, true);
                                }
                            }
                            pos++;
                        }
                    } catch (JSONException e) {}

                    break;
                }
                case SELECT: {
                    viewHolder.answerText.setVisibility(View.GONE);
                    viewHolder.answerInteger.setVisibility(View.GONE);
                    viewHolder.answerBool.setVisibility(View.GONE);
                    viewHolder.answersOptions.setVisibility(View.VISIBLE);

                    // Single-choice variant of the same list; the stored value is one option id as
                    // a plain number string.
                    final ArrayAdapter<Option> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, data.options);
                    viewHolder.answersOptions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    viewHolder.answersOptions.setAdapter(adapter);
                    viewHolder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The clicked position is mapped to its option's id. For example,
                            // clicking the second option with id 9 stores "9".
                            data.value = String.valueOf(adapter.getItem(i).feedbackOptionID);

                        }
                    });
                    // Checks the first option whose id equals the stored value. A placeholder like
                    // "0" that matches no option leaves the list unchecked.
                    int i = 0;
                    for (Option option : data.options) {
                        if (option.feedbackOptionID == Integer.valueOf(data.value)) {
                            viewHolder.answersOptions.setItemChecked(i, true);
                            break;
                        }
                        i++;
                    }

                    break;
                }
            }

            layoutContent.addView(view);
        }
    }

    /**
     * Lets the one TextWatcher per row forward text to a target that is set per type, or is null
     * for rows whose answer is not typed.
     */
    private abstract class OnTextChangedListener {
        public abstract void onChanged(String text);
    }

    /**
     * Holds one row's widgets and its text target. A new holder is made per row, and the listeners
     * capture it.
     */
    private class ViewHolder {
        public TextView answerTitle;
        public EditText answerText;
        public RatingBar answerInteger;
        public RadioGroup answerBool;
        public ListView answersOptions;

        public OnTextChangedListener onTextChangedListener;
    }

    /**
     * Parsed from the server's "type" strings: text, integer, bool, multiple and select.
     */
    public static enum TYPE {
        BOOL,
        INTEGER,
        TEXT,
        MULTIPLE,
        SELECT
    }

    /**
     * One question. The answer is always a string: text for TEXT, a star count for INTEGER, "1" or
     * "0" for BOOL, an option id for SELECT, or a JSON id array for MULTIPLE.
     */
    public static class Data {
        public int feedbackID;
        /**
         * Seeded from the server's "value" and overwritten by the row listeners.
         */
        public String value;
        public TYPE type;
        public String title;
        public boolean required;
        /**
         * Filled only for MULTIPLE and SELECT questions.
         */
        public List<Option> options;
    }

    public static class Option {
        public int feedbackOptionID;
        public String feedbackOptionText;

        public String toString() {
            // ArrayAdapter uses this to label each list row.
            return  feedbackOptionText;
        }
    }

    /**
     * Serialises the answers in dataList into a JSON array, posts it through Event.feedback, and
     * finishes the activity whatever the outcome.
     */
    class SendFeedback extends Delegate {

        private ProgressDialog progressDialog;
        private DialogInterface dialog;

        /**
         * The activity argument is not used; dialog is the feedback dialog, which is closed once
         * the response arrives.
         */
        public SendFeedback(Activity activity, DialogInterface dialog) {
            this.dialog = dialog;

            DefAPI api = new DefAPI(this);
            // Each element has the form {"feedbackID": "<id>", "value": ...}, with the id sent as
            // a string, matching how it was received.
            JSONArray jsonArray = new JSONArray();
            try {
                for (Data data : dataList) {
                    // Only "" is skipped. A "0" placeholder for an unanswered rating, select or
                    // multiple is still sent.
                    if (!data.value.equals("")) {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("feedbackID", String.valueOf(data.feedbackID));
                        // MULTIPLE answers are sent as a real nested array ([7,9]), not as the
                        // string "[7,9]"; an unanswered one goes as its "0" placeholder.
                        if (data.type == TYPE.MULTIPLE && !data.value.equals("0")) {
                            jsonObject.put("value", new JSONArray(data.value));
                        } else {
                            jsonObject.put("value", data.value);
                        }

                        jsonArray.put(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
                return;
            }

            // When every answer is "" there is nothing to post. The thanks toast is still shown
            // and the screen closes without a request.
            if (jsonArray.length() == 0) {
                ToastHelper.make(R.string.toastThanksFeedback, DialogFeedbackActivity.this);
                finish();
            } else {
                Event.feedback(user.getTokenID(), jsonArray.toString(), api);
                progressDialog = new ProgressDialog(DialogFeedbackActivity.this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.setIndeterminate(true);
                // Not cancelable by touching outside, so the wait stays visible until
                // requestResults dismisses it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String originalJSON) {
            // progressDialog is only created when a request was sent, which is the only case in
            // which this callback is expected.
            progressDialog.dismiss();

            if (hasInternet) {
                // Every status dismisses the feedback dialog; only the toast differs, with thanks
                // for 200, sign in again for 401, and cannot synchronise otherwise.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        ToastHelper.make(R.string.toastThanksFeedback, DialogFeedbackActivity.this);
                        dialog.dismiss();
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, DialogFeedbackActivity.this);
                        dialog.dismiss();
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, DialogFeedbackActivity.this);
                        dialog.dismiss();
                        break;
                }
            } else {
                ToastHelper.make(R.string.toastCantSynchronize, DialogFeedbackActivity.this);
                dialog.dismiss();
            }
            // The screen closes after every response, so a failed send is not retried from here.
            finish();
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return DialogFeedbackActivity.this;
        }

    }

}
