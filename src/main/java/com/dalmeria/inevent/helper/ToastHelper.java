/*
 * Shows short toasts from a string resource or plain text; a null context drops the request.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts that can be asked for from any thread; they are shown on the main thread.
 */
public class ToastHelper {

    public static void make(final int stringRes, final Context context) {
        if (context == null) return;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void make(final String text, final Context context) {
        if (context == null) return;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On the main thread the toast is made at once. From any other thread it is posted to the main
     * looper, because Toast needs a Looper on the thread that creates it.
     */
    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
