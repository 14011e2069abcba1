/*
 * Plain stand-in for the Facebook SDK's ShareDialog (com.facebook.android:facebook-share 4.42.0),
 * which shares through the Facebook app or Facebook's web dialog, out of reach here. The app only
 * creates one.
 */
package com.facebook.share.widget;

import android.app.Activity;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }
}
