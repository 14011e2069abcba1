/*
 * Shows Snackbars on a view, optionally tinted green, orange or red, from any calling thread. Each
 * public method wraps the Snackbar construction in a Builder and passes it to show together with a
 * background color. show drops a null view and runs the build on the main thread, either directly
 * or by posting it. It skips the Snackbar when building throws.
 */
package com.dalmeria.inevent.helper;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Snackbars on the given view (its CoordinatorLayout or content frame). Callable from any
 * thread; a null or detached view shows nothing.
 */
public class SnackbarHelper {

    /**
     * Parsed once when the class loads; show treats any non-zero color as a tint, so these values
     * must not be 0.
     */
    private static final int COLOR_SUCCESS = Color.parseColor("#388E3C");
    private static final int COLOR_WARNING = Color.parseColor("#F57C00");
    private static final int COLOR_ERROR = Color.parseColor("#D32F2F");

    public static void make(final View view, final int textRes) {
        // Color 0 means no tint; the text is a string resource shown for the long duration.
        show(view, new Builder() {
            @Override
            public Snackbar build() {
                return Snackbar.make(view, textRes, Snackbar.LENGTH_LONG);
            }
        }, 0);
    }

    public static void make(final View view, final int textRes, final int actionRes, final View.OnClickListener listener) {
        show(view, new Builder() {
            @Override
            public Snackbar build() {
                return Snackbar.make(view, textRes, Snackbar.LENGTH_LONG)
                        .setAction(actionRes, listener);
            }
        }, 0);
    }

    public static void success(final View view, final int textRes) {
        show(view, new Builder() {
            @Override
            public Snackbar build() {
                return Snackbar.make(view, textRes, Snackbar.LENGTH_LONG);
            }
        }, COLOR_SUCCESS);
    }

    /**
     * duration is passed to Snackbar.make unchanged, so it takes the Snackbar.LENGTH_ constants.
     */
    public static void success(final View view, final String text, final int duration) {
        show(view, new Builder() {
            @Override
            public Snackbar build() {
                return Snackbar.make(view, text, duration);
            }
        }, COLOR_SUCCESS);
    }

    public static void warning(final View view, final String text, final int duration) {
        show(view, new Builder() {
            @Override
            public Snackbar build() {
                return Snackbar.make(view, text, duration);
            }
        }, COLOR_WARNING);
    }

    public static void error(final View view, final int textRes) {
        show(view, new Builder() {
            @Override
            public Snackbar build() {
                return Snackbar.make(view, textRes, Snackbar.LENGTH_LONG);
            }
        }, COLOR_ERROR);
    }

    public static void error(final View view, final String text, final int duration) {
        show(view, new Builder() {
            @Override
            public Snackbar build() {
                return Snackbar.make(view, text, duration);
            }
        }, COLOR_ERROR);
    }

    /**
     * Delays Snackbar.make until show runs on the main thread, so the view hierarchy is searched
     * only there.
     */
    private interface Builder {
        Snackbar build();
    }

    // color 0 keeps the default look
    private static void show(View view, final Builder builder, final int color) {
        if (view == null) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar;
                try {
                    snackbar = builder.build();
                } catch (IllegalArgumentException e) {
                    // no CoordinatorLayout or content frame above the view
                    return;
                }
                if (color != 0) {
                    snackbar.getView().setBackgroundColor(color);
                }
                snackbar.show();
            }
        };
        // On the main thread the snackbar shows at once; from another thread it is posted and
        // shows after the work already queued on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
