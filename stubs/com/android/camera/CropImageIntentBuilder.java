// Replacement of android-cropimage's CropImageIntentBuilder (not served): builds the intent for
// the app's own crop step, CropImage, which writes the cropped picture to the save URI.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CropImageIntentBuilder {

    private final int outputX, outputY;
    private final Uri saveUri;
    private Uri sourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, CropImage.class)
                .putExtra(CropImage.SOURCE, sourceImage)
                .putExtra(CropImage.OUTPUT, saveUri)
                .putExtra(CropImage.OUTPUT_X, outputX)
                .putExtra(CropImage.OUTPUT_Y, outputY);
    }
}
