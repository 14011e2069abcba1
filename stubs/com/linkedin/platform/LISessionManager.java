// Stand-in for LinkedIn's sign-in (the session manager of LinkedIn's mobile SDK, not served): a
// sign-in service that can't be had here. Nobody is signed in to LinkedIn until a run or a test
// names the account: LISessionManager.setUsername("ana@example.com") or the system property
// "linkedin.user". init then signs in with the access token "li-<username>", which the server
// replacement takes as that account (linkedin.signIn). With no account named, init fails.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;

public class LISessionManager {

    public interface AuthListener {
        void onAuthSuccess();

        void onAuthError(String error);
    }

    private static String username;
    private static final LISessionManager instance = new LISessionManager();
    private String accessToken;

    public static void setUsername(String linkedInUser) {
        username = linkedInUser;
    }

    public static LISessionManager getInstance(Context context) {
        return instance;
    }

    public void init(Activity activity, AuthListener listener) {
        String user = username != null ? username : System.getProperty("linkedin.user");
        if (user == null) {
            listener.onAuthError("no LinkedIn account signed in");
        } else {
            accessToken = "li-" + user;
            listener.onAuthSuccess();
        }
    }

    public String getAccessToken() {
        return accessToken;
    }
}
