package com.dalmeria.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A tag label: text size in sp, and the space (dp) a RowLayout leaves around it.
 */
public class NewTextView extends TextView {

    private final int spacing;

    public NewTextView(Context context, int spacingDp, int textSizeSp) {
        super(context);
        spacing = (int) (spacingDp * context.getResources().getDisplayMetrics().density);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    public int getSpacing() {
        return spacing;
    }
}
