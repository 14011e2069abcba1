/*
 * Flows children in rows inside the padding. onMeasure and onLayout use the same place method, so
 * the height reported in onMeasure matches the layout. NewTextView children add their spacing to
 * their right and below them; other views add none.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right, starting a new row when one does not fit.
 */
public class RowLayout extends ViewGroup {

    public RowLayout(Context context) {
        super(context);
    }

    public RowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken from the spec whatever its mode. The height is what place needs,
        // limited by resolveSize to what the parent allows.
        setMeasuredDimension(width, resolveSize(place(width, false), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place(r - l, true);
    }

    /** Places the children in rows within width (when layout) and answers the height used. */
    private int place(int width, boolean layout) {
        int left = getPaddingLeft(), x = left, y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int s = child instanceof NewTextView ? ((NewTextView) child).getSpacing() : 0;
            // x > left keeps a child wider than the row on a row of its own instead of wrapping
            // before it. For width 300, no padding and children 100 wide with spacing 10, the
            // first two start at 0 and 110; the third would end at 320, so it wraps.
            if (x > left && x + w > width - getPaddingRight()) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout) child.layout(x, y, x + w, y + h);
            x += w + s;
            rowHeight = Math.max(rowHeight, h + s);
        }
        return y + rowHeight + getPaddingBottom();
    }
}
