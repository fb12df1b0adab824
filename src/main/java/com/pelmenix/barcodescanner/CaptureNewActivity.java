package com.pelmenix.barcodescanner;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.Result;

/**
 * Scanner started for a result: the decoded text goes back to the caller under "scanResult"
 * instead of being shown.
 */
public class CaptureNewActivity extends CaptureActivity {

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        setResult(RESULT_OK, new Intent().putExtra("scanResult", rawResult.getText()));
        finish();
    }
}
