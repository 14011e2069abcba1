/*
 * Turns a LinkedIn access token into the app's signed-in user. The LinkedIn session is set up on
 * creation; its success sends the token to the server, and SignIn reads the reply, stores the
 * person and answers the caller. Each outcome, success, refusal or failed request, finishes the
 * screen.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.PersonService;
import com.linkedin.platform.LISessionManager;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with LinkedIn (request 7 from SignInActivity): LinkedIn's sign-in gives an access
 * token, linkedin.signIn turns it into the app's user, who is stored as the other sign-ins do.
 * Answers RESULT_OK once signed in; a refused LinkedIn sign-in or a failed request cancels.
 */
public class SignInWithLinkedInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_linkedin);

        final LISessionManager sessionManager = LISessionManager.getInstance(this);
        sessionManager.init(this, new LISessionManager.AuthListener() {
            @Override
            public void onAuthSuccess() {
                HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
                httpClientHelper.addParamForGet("action", "linkedin.signIn");
                httpClientHelper.addParamForGet("linkedInToken", sessionManager.getAccessToken());
                // SignIn goes to DefAPI's constructor, and the request is given
                // api.getDelegateReceiver() rather than a Delegate made here.
                DefAPI api = new DefAPI(new SignIn());
                api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
            }

            @Override
            public void onAuthError(String error) {
                // Finishing without setResult leaves the caller's result RESULT_CANCELED, so
                // SignInActivity does not go on to MainActivity.
                finish();
            }
        });
    }

    private class SignIn extends Delegate {
        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
            if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                try {
                    Person person = new Person(result.getJSONArray("data").getJSONObject(0));
                    Activity activity = SignInWithLinkedInActivity.this;
                    Event event = GlobalContents.getGlobalContents(activity).getCurrentEvent();
                    // With no current event the person is stored as received, without the refresh.
                    if (event != null) {
                        person.refresh(event, activity);
                    }
                    // The device binding is posted and insertAuthenticatedUser is called before
                    // RESULT_OK is set, so both come before the caller acts on the result.
                    EventBus.getDefault().post(new PersonService.BindDeviceEvent(person, activity));
                    ContentHelper.getContentHelper(activity).insertAuthenticatedUser(person, activity);
                    setResult(RESULT_OK);
                    finish();
                    // The return skips the error toast below, which the failure paths share.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached with no connection, a status other than 200 or an unreadable reply;
            // finishing without a result cancels.
            ToastHelper.make(R.string.toastNetworkError, SignInWithLinkedInActivity.this);
            finish();
        }
    }
}
