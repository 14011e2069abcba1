/*
 * Links the signed-in user's LinkedIn account on the server. LISessionManager.init starts
 * LinkedIn's sign-in. On success, its access token goes as a POST field, with the user's token as
 * a GET parameter, to linkedin.bind. The person in the answer replaces the stored and global user.
 * Every path ends with a toast and finish.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.linkedin.platform.LISessionManager;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Links a LinkedIn account to the signed-in user (request 5 from the profile): LinkedIn's sign-in
 * gives an access token, linkedin.bind links its account. Answers FOR_LINKEDIN_LINKAGE_OK once
 * linked, else cancels.
 */
public class LinkLinkedInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_linkedin);

        // Read once and captured by the callbacks; its tokenID is copied onto the person the
        // server returns.
        final Person user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        final LISessionManager sessionManager = LISessionManager.getInstance(this);
        sessionManager.init(this, new LISessionManager.AuthListener() {
            @Override
            public void onAuthSuccess() {
                HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
                httpClientHelper.addParamForGet("action", "linkedin.bind");
                httpClientHelper.addParamForGet("tokenID", user.getTokenID());
                // The token comes from the LinkedIn session just authorised.
                httpClientHelper.addParamForPost("linkedInToken", sessionManager.getAccessToken());
                DefAPI api = new DefAPI(new Delegate() {
                    @Override
                    public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
                        // Without a connection the status is 0, which falls through to the network
                        // error toast.
                        int status = hasInternet ? response.getStatusLine().getStatusCode() : 0;
                        if (status == 200) {
                            // The first entry of data is the person. The current token is set on
                            // it before it is saved and made the authenticated user.
                            Person person = new Person(result.optJSONArray("data").optJSONObject(0));
                            person.setTokenID(user.getTokenID());
                            person.saveToBD(LinkLinkedInActivity.this);
                            GlobalContents.getGlobalContents(LinkLinkedInActivity.this).setAuthenticatedUser(person);
                            setResult(Constants.FOR_LINKEDIN_LINKAGE_OK);
                        }
                        // 406: the LinkedIn account is another person's
                        ToastHelper.make(status == 200 ? R.string.toastAccountLinked : status == 406
                                ? R.string.toastLinkedInAlreadyLinked : R.string.toastNetworkError, LinkLinkedInActivity.this);
                        finish();
                    }
                });
                // Sends the request; requestResults above handles the reply and finishes the
                // screen.
                api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
            }

            @Override
            public void onAuthError(String error) {
                // A failed or refused sign-in ends the screen without setting a result here.
                ToastHelper.make(R.string.toastAcceptPermissions, LinkLinkedInActivity.this);
                finish();
            }
        });
    }
}
