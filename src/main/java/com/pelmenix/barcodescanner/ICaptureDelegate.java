package com.pelmenix.barcodescanner;

import android.graphics.Bitmap;
import android.os.Handler;

import com.pelmenix.barcodescanner.camera.CameraManager;
import com.google.zxing.Result;

/**
 * The screen side of the scan loop: it lends the camera manager and the capture handler to the
 * decode thread and receives each decoded result.
 */
public interface ICaptureDelegate {
    CameraManager getCameraManager();

    Handler getHandler();

    void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
}
