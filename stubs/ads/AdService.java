/*
 * Plain stand-in for the advertisement service the app shows ads from: none is served and an ad
 * network can't be reached here, so it never has an ad to show.
 */
package ads;

import android.app.Activity;

public final class AdService {

    /**
     * Shows the event's current ad over activity; false when there is none (always, here).
     */
    public static boolean show(Activity activity, int eventID) {
        return false;
    }
}
