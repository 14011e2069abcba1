/*
 * Plain stand-in for the Facebook SDK's FacebookSdk (com.facebook.android:facebook-core 4.42.0, served
 * as an AAR). The real sdkInitialize throws without a Facebook app id in the manifest and then starts
 * calls to Facebook's servers (app settings, app events, installed Facebook apps), which can't be
 * reached here; it needs bolts-android as well. Only the member the app calls, doing nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static synchronized void sdkInitialize(Context applicationContext) {
    }
}
