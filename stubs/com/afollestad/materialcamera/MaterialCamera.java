// Stand-in for afollestad's MaterialCamera (not served; it records from the camera, a device):
// keeps the builder the app calls and hands recording to the system's video capture screen.
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class MaterialCamera {

    private int qualityProfile;

    public MaterialCamera(Activity activity) {
    }

    public MaterialCamera qualityProfile(int profile) {
        qualityProfile = profile;
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean show) {
        return this;
    }

    public Intent getIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, qualityProfile > 0 ? 1 : 0);
    }
}
