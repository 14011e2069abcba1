// Stand-in for Simple Facebook's SimpleFacebook (com.sromku:simple-fb, not served): Facebook's
// sign-in is a service that can't be had here. Nobody is signed in to Facebook until a run or a
// test names the account: SimpleFacebook.setUsername("ana@example.com") or the system property
// "facebook.user". login then hands back the access token "fb-<username>", which the server
// replacement takes as that account (facebook.signIn, facebook.bind); getProfile gives the
// username as the profile id. With no account named, login is cancelled.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.Arrays;

public class SimpleFacebook {

    private static SimpleFacebookConfiguration configuration;
    private static String username;
    private static final SimpleFacebook instance = new SimpleFacebook();

    public static void setUsername(String facebookUser) {
        username = facebookUser;
    }

    private static String username() {
        return username != null ? username : System.getProperty("facebook.user");
    }

    public static void setConfiguration(SimpleFacebookConfiguration simpleFacebookConfiguration) {
        configuration = simpleFacebookConfiguration;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        return instance;
    }

    public void login(OnLoginListener listener) {
        if (username() == null) {
            listener.onCancel();
        } else {
            listener.onLogin("fb-" + username(), Arrays.asList(configuration.permissions), new ArrayList<Permission>());
        }
    }

    public void getProfile(OnProfileListener listener) {
        listener.onComplete(new Profile(username()));
    }

    /**
     * Facebook's own screen would answer here; the stand-in has none.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
