/*
 * Stand-in for me.dm7.barcodescanner.zbar.ZBarScannerView (barcodescanner 1.8.4): the real view
 * decodes camera frames with ZBar's native code, built for devices only, and the camera is a device.
 * This one keeps the library's contract (a result is handed once to the handler, then nothing until
 * resumeCameraPreview) and takes the code's text from scan(String) instead of a camera frame.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    /** The view whose camera is running, if any. */
    private static ZBarScannerView current;

    private ResultHandler mResultHandler;

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera(int cameraId) {
        current = this;
    }

    public void stopCamera() {
        if (current == this) {
            current = null;
        }
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    /**
     * Hands the text of a code to the running view's handler, as a decoded frame would (call on the
     * main thread). False when no camera runs or the view waits for resumeCameraPreview.
     */
    public static boolean scan(String contents) {
        ZBarScannerView view = current;
        if (view == null || view.mResultHandler == null) {
            return false;
        }
        ResultHandler handler = view.mResultHandler;
        view.mResultHandler = null;
        handler.handleResult(new Result(contents));
        return true;
    }
}
