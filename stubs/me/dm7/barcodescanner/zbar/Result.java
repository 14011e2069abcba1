/*
 * Stand-in for me.dm7.barcodescanner.zbar.Result (barcodescanner 1.8.4): the text of one scanned code.
 * The served library's scanner needs device-only native code and a camera (see ZBarScannerView).
 */
package me.dm7.barcodescanner.zbar;

public class Result {
    private String mContents;

    public Result(String contents) {
        mContents = contents;
    }

    public String getContents() {
        return mContents;
    }
}
