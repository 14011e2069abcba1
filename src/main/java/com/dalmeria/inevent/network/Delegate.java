package com.dalmeria.inevent.network;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Receives the outcome of a DefAPI request, on the main thread.
 */
public abstract class Delegate {

    /**
     * hasInternet is false when the server could not be reached (response and result are
     * null then); result is the whole JSON body, null if it is not JSON; url is the address asked.
     */
    public abstract void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url);

    public Context getContext() {
        return null;
    }

    public DefAPI getAPI() {
        return null;
    }

    public void bitmapDelegate(Bitmap bitmap, int position, int flag) {
    }
}
