/*
 * Draws a square bitmap 48 dp wide with a filled circle in one of eight colours and the name's
 * initials centred in white. The colour index comes from the name's hash, so the same name always
 * gets the same colour.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Pictures for people and events that have none: the initials of the name in white on a circle
 * whose colour follows the name.
 */
public class InitialsDrawer {

    private static final int[] COLORS = {0xFF1E88E5, 0xFF8E24AA, 0xFF43A047, 0xFFFB8C00, 0xFF00897B,
            0xFFE53935, 0xFF3949AB, 0xFF6D4C41};

    public static Bitmap draw(Context context, String name) {
        name = name == null ? "" : name.trim();
        // Converts 48 dp to pixels; e.g. a density of 2.0 gives 96 px.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Masking off the sign bit turns a negative hashCode into a non-negative value before the
        // modulo, so the index stays within 0..7.
        paint.setColor(COLORS[(name.hashCode() & 0x7fffffff) % COLORS.length]);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // Shifting the baseline by half of descent plus ascent centres the text vertically on the
        // circle.
        canvas.drawText(initials(name), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    /**
     * "Ana Maria Souza" -> "AS", "Ana" -> "A", "" -> "?".
     */
    static String initials(String name) {
        // The name was trimmed in draw, so no leading space creates an empty first word; only ""
        // splits to [""], which yields "?".
        String[] words = name.split("\\s+");
        if (words[0].isEmpty()) {
            return "?";
        }
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase();
    }
}
