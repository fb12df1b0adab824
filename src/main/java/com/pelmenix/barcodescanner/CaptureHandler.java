/*
 * Coordinates the camera, a background decode thread and the capture delegate through a small
 * state machine. The constructor starts the thread and the preview and sends one frame to the
 * decode thread; each failed decode (what 2) asks for another, so frames are decoded one at a
 * time. On success (what 1) it enters SUCCESS, rebuilds the thumbnail and hands the result to the
 * delegate, and no new frame is requested until RESTART_PREVIEW arrives. quitSynchronously stops
 * the preview and the thread.
 */
package com.pelmenix.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelmenix.barcodescanner.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Map;

public class CaptureHandler extends Handler {
    private final ICaptureDelegate activity;
    private final CameraManager cameraManager;
    private final DecodeThread decodeThread;
    public static final int RESTART_PREVIEW = 3;
    private State state = State.PREVIEW;

    public CaptureHandler(ICaptureDelegate delegate, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        this.activity = delegate;
        this.decodeThread = new DecodeThread(delegate, decodeFormats, baseHints, characterSet);
        this.decodeThread.start();
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        // -1: decode request for the decode thread
        cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), -1);
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        int what = message.what;
        // A restart is ignored unless a result is showing, so a restart during scanning cannot add
        // a second frame request.
        if (what == RESTART_PREVIEW && this.state == State.SUCCESS) {
            this.state = State.PREVIEW;
            this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), -1);
        } else if (what == 1) {
            // decode succeeded
            this.state = State.SUCCESS;
            Bundle bundle = message.getData();
            if (bundle != null) {
                // The thumbnail arrives as encoded bytes and is copied into a mutable ARGB_8888
                // bitmap; without the key, null is passed on. A missing scale factor reads as 0.
                byte[] barcodeBytes = bundle.getByteArray("barcode_bitmap");
                Bitmap barcode = null;
                if (barcodeBytes != null) {
                    Bitmap decoded = BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length, null);
                    barcode = decoded.copy(Bitmap.Config.ARGB_8888, true);
                }
                float scaleFactor = bundle.getFloat("barcode_scaled_factor");
                this.activity.handleDecode((Result) message.obj, barcode, scaleFactor);
            }
        } else if (what == 2) {
            // decode failed: request another frame
            this.state = State.PREVIEW;
            this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), -1);
        }
    }

    public void quitSynchronously() {
        this.state = State.DONE;
        this.cameraManager.stopPreview();
        // -2: quit request for the decode thread
        Message quit = Message.obtain(this.decodeThread.getHandler(), -2);
        quit.sendToTarget();
        // The join waits at most 500 ms, and an interrupt is ignored.
        try {
            this.decodeThread.join(500L);
        } catch (InterruptedException e) {
        }
        // Success and failure messages still queued are dropped, so none reach the delegate or
        // request frames after shutdown.
        removeMessages(1);
        removeMessages(2);
    }

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }
}
