/*
 * Sends a typed message through the notification.send request and, when the server accepts it,
 * stores the notification it returns, then closes with a result. onCreate fills one shared request
 * with the user's token, the event and, for an activity or a person, that id, and labels the
 * target for the user. send then adds the message and runs the request. The label uses the saved
 * lecture's or person's name, else "#" and the id, else the event's name.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a message to the current event (extra TARGET 0), an activity's attendees (1, LECTURE) or
 * a person (2, PERSON). The message made is kept in the database, so the notifications list shows
 * it at once. Result FOR_SEND_MESSAGE_OK when sent.
 */
public class SendMessageActivity extends AppCompatActivity {

    /**
     * One request for the screen's life: onCreate adds its GET parameters, and send adds the
     * message as a POST parameter before running it.
     */
    private HttpClientHelper request = new HttpClientHelper("api.example");
    private EditText editMessage;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.send_message_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        request.addParamForGet("action", "notification.send");
        request.addParamForGet("tokenID", globalContents.getAuthenticatedUser().getTokenID());
        request.addParamForGet("eventID", String.valueOf(globalContents.getCurrentEvent().getEventID()));
        String name = globalContents.getCurrentEvent().getName();
        // Any TARGET other than the activity or person constants keeps the event-wide form, with
        // no extra id parameter.
        int target = getIntent().getIntExtra("TARGET", Constants.MESSAGE_EVENT);
        try {
            if (target == Constants.MESSAGE_ACTIVITY) {
                int id = getIntent().getIntExtra("LECTURE", 0);
                // The id is added before the database read, so the request still names the
                // activity when the read throws; in that case the label keeps the event's name.
                request.addParamForGet("activityID", String.valueOf(id));
                Lecture lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(id);
                // An activity not saved on the device is labelled by its id: id 42 shows "#42".
                name = lecture != null ? lecture.getName() : "#" + id;
            } else if (target == Constants.MESSAGE_PERSON) {
                int id = getIntent().getIntExtra("PERSON", 0);
                request.addParamForGet("personID", String.valueOf(id));
                Person person = ContentHelper.getDbHelper(this).getPersonDao().queryForId(id);
                name = person != null ? person.getName() : "#" + id;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.textTarget)).setText(getString(R.string.send_message_to, name));
        editMessage = (EditText) findViewById(R.id.editMessage);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String message = editMessage.getText().toString().trim();
        // A message of only spaces trims to empty and is refused here, with no request sent.
        if (message.isEmpty()) {
            editMessage.setError(getString(R.string.errTextTooShort));
            return;
        }
        // Not cancelable, so Send can't be tapped again while the request runs; the callback
        // dismisses it before anything else.
        dialog = ProgressDialog.show(this, null, getString(R.string.progress_please_wait), true, false);
        request.addParamForPost("message", message);
        new DefAPI(null).newRequest(request, 1, new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
                dialog.dismiss();
                try {
                    // hasInternet is checked first, so response is read only when there was a
                    // connection; the first element of the data array is the notification just
                    // sent.
                    if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                        new Notification(result.getJSONArray("data").getJSONObject(0)).saveToBD(SendMessageActivity.this);
                        ToastHelper.make(R.string.toastMessageSent, SendMessageActivity.this);
                        setResult(Constants.FOR_SEND_MESSAGE_OK);
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached with no connection, a status other than 200 or unreadable JSON; the
                // screen stays open with the message still typed.
                ToastHelper.make(R.string.toastNetworkError, SendMessageActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaves without setting a result, so the caller never sees FOR_SEND_MESSAGE_OK from
            // this path.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
