/*
 * Decodes barcodes on a dedicated looper thread, so camera frames are worked on away from the
 * screen's thread. The constructor builds the hint map once. run() creates the reader and the
 * handler, then releases the latch, so getHandler() callers, who block until then, get the
 * handler. Each frame message goes through decode(), which crops the frame through the delegate's
 * camera manager, decodes it and posts a hit or a miss to the delegate's handler. Messages are
 * handled one at a time, in order, on this thread.
 */
package com.pelmenix.barcodescanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own looper. Message -1 carries a frame (obj = bytes, arg1/arg2 =
 * width/height), -2 ends the thread. Each frame is answered to the delegate's handler with 1 and
 * the Result (thumbnail under "barcode_bitmap", its scale under "barcode_scaled_factor") or 2.
 */
public class DecodeThread extends Thread {
    private final ICaptureDelegate delegate;
    /**
     * The EnumMap holds one value per hint, so the puts below override the same keys from
     * baseHints; for example, non-empty decodeFormats replaces any POSSIBLE_FORMATS passed in.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * The latch is counted down in run() after handler is assigned, so a return from await in
     * getHandler() also makes that assignment visible to the waiting thread.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    /**
     * Null or empty formats let the reader try every format it knows.
     */
    public DecodeThread(ICaptureDelegate delegate, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints, String characterSet) {
        this.delegate = delegate;
        if (baseHints != null) {
            this.hints.putAll(baseHints);
        }
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            this.hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            this.hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    /**
     * Waits until the thread has made its handler.
     */
    public Handler getHandler() {
        try {
            // An interrupt ends the wait early; the method then returns whatever run() has set so
            // far, which may still be null.
            this.handlerInitLatch.await();
        } catch (InterruptedException e) {
        }
        return this.handler;
    }

    @Override
    public void run() {
        // Looper.prepare must come before the Handler below, which binds to this thread's looper.
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        // One reader serves every frame, with the hints fixed at construction.
        reader.setHints(this.hints);
        this.handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == -1) {
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == -2) {
                    // Quitting makes Looper.loop() return, so run() and the thread end; frames
                    // still queued are discarded.
                    Looper.myLooper().quit();
                }
            }
        };
        this.handlerInitLatch.countDown();
        Looper.loop();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result rawResult = null;
        // A null source means there is no usable framing area, and the frame is reported as a
        // miss.
        PlanarYUVLuminanceSource source = this.delegate.getCameraManager().buildLuminanceSource(data, width, height);
        if (source != null) {
            try {
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // no code in this frame
            } finally {
                // reset clears the state decodeWithState kept, so the next frame starts fresh
                // whether this one decoded or threw.
                reader.reset();
            }
        }
        Handler captureHandler = this.delegate.getHandler();
        // With no capture handler, the outcome is dropped and nothing is posted.
        if (captureHandler == null) {
            return;
        }
        if (rawResult != null) {
            Message message = Message.obtain(captureHandler, 1, rawResult);
            Bundle bundle = new Bundle();
            int[] pixels = source.renderThumbnail();
            int thumbnailWidth = source.getThumbnailWidth();
            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, thumbnailWidth, thumbnailWidth, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The thumbnail crosses to the other thread as JPEG bytes at quality 50, not as a
            // Bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            bundle.putByteArray("barcode_bitmap", out.toByteArray());
            // This is the thumbnail width over the cropped source width; for example, a 120-pixel
            // thumbnail of a 240-pixel crop gives 0.5.
            bundle.putFloat("barcode_scaled_factor", (float) thumbnailWidth / source.getWidth());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            // A miss is message 2, with no payload.
            Message.obtain(captureHandler, 2).sendToTarget();
        }
    }
}
