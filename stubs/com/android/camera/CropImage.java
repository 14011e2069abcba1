// Replacement of android-cropimage's crop activity (not served): no crop UI; it cuts the centre
// square of the source picture, scales it to the asked size and writes it as PNG to the output.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

    static final String SOURCE = "source", OUTPUT = "output", OUTPUT_X = "outputX", OUTPUT_Y = "outputY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(SOURCE);
        Uri output = getIntent().getParcelableExtra(OUTPUT);
        try {
            InputStream in = getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                    (bitmap.getHeight() - side) / 2, side, side);
            Bitmap scaled = Bitmap.createScaledBitmap(square, getIntent().getIntExtra(OUTPUT_X, side),
                    getIntent().getIntExtra(OUTPUT_Y, side), true);
            OutputStream out = new FileOutputStream(output.getPath()); // the app asks for a file:// output
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
