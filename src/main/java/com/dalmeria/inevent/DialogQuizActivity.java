/*
 * Fetches one quiz, lets the user pick an answer and sends it, all through DefAPI callbacks.
 * onCreate shows progress and requests the quiz; a usable reply opens a list dialog of answers. A
 * quiz that is already answered, or a failure, ends with a toast. Picking an answer shows progress
 * again and posts it. Every outcome except cancelling shows a toast and finishes.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the quiz of extra quizID as a dialog; touching an answer sends it. The activity ends
 * with the dialog.
 */
public class DialogQuizActivity extends Activity {

    private Person user;
    private Quiz quiz;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a quiz id or a signed-in user there is nothing to load, so the activity closes
        // at once.
        int quizID = getIntent().getIntExtra("quizID", -1);
        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        if (quizID == -1 || user == null) {
            finish();
            return;
        }

        showProgress();
        Quiz.get(user.getTokenID(), quizID, new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
                progressDialog.dismiss();
                // Without a connection the status is 0. That matches no special case in failed, so
                // it shows the network error.
                int status = hasInternet ? response.getStatusLine().getStatusCode() : 0;
                if (status == 200) {
                    try {
                        quiz = new Quiz(result.getJSONArray("data").getJSONObject(0));
                    } catch (JSONException e) {
                        // A 200 reply whose data array lacks a quiz object is treated as 404, so
                        // the user sees the unavailable message.
                        status = 404;
                    }
                }
                // quiz is set only after a parsed 200 reply. Every other status reaches failed.
                if (quiz == null) {
                    failed(status);
                } else if (quiz.isAnswered()) {
                    ToastHelper.make(R.string.toastQuizAlreadyAnswered, DialogQuizActivity.this);
                    finish();
                } else {
                    showQuiz();
                }
            }
        }));
    }

    private void showQuiz() {
        final ArrayAdapter<Quiz.Answer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, quiz.getAnswers());
        new AlertDialog.Builder(this)
                .setTitle(quiz.getText())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index in the adapter built from getAnswers, so it maps
                        // directly to the chosen answer.
                        sendAnswer(adapter.getItem(which));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void sendAnswer(Quiz.Answer answer) {
        showProgress();
        quiz.answer(user.getTokenID(), answer.answerID, new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
                progressDialog.dismiss();
                int status = hasInternet ? response.getStatusLine().getStatusCode() : 0;
                if (status == 200) {
                    ToastHelper.make(R.string.toastQuizAnswered, DialogQuizActivity.this);
                    finish();
                } else if (status == 406) {
                    ToastHelper.make(R.string.toastQuizAlreadyAnswered, DialogQuizActivity.this);
                    finish();
                } else {
                    failed(status);
                }
            }
        }));
    }

    /**
     * A 401 shows the sign-in toast and posts UnauthorizedEvent. A 404 says the quiz is
     * unavailable, and any other code, 0 included, gives the network error. Each path closes the
     * activity.
     */
    private void failed(int status) {
        if (status == 401) {
            ToastHelper.make(R.string.toastPleaseSignInAgain, this);
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        } else {
            ToastHelper.make(status == 404 ? R.string.toastQuizUnavailable : R.string.toastNetworkError, this);
        }
        finish();
    }

    private void showProgress() {
        // Not cancelable (last argument false), so it can't be dismissed while a request runs.
        // Each callback dismisses it first.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_please_wait), true, false);
    }
}
