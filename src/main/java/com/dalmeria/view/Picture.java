/*
 * An ImageView for a person's picture, with a static helper that renders a text into a square
 * bitmap.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalmeria.inevent.R;

/**
 * A person's picture.
 */
public class Picture extends ImageView {

    public Picture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The text in white on the app's colour, in a circle when round (the picture of one without). */
    public static Bitmap drawTextToBitmap(Context context, String text, boolean round) {
        // This is 96 dp in pixels: at density 2.0 the bitmap is 192 by 192.
        int size = (int) (96 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // A new ARGB_8888 bitmap starts fully transparent, so the round form leaves the corners
        // outside the circle clear.
        if (round) canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        else canvas.drawColor(paint.getColor());
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // to centre the glyphs vertically. The text size is 40% of the side, which is 76.8 px at
        // 192.
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
