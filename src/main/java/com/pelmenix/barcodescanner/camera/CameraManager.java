package com.pelmenix.barcodescanner.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera (android.hardware.Camera): opens and closes it, runs the preview, hands
 * single preview frames to a handler, switches the torch, and maps the framing rect from screen
 * pixels onto the preview frame.
 */
public class CameraManager {
    /** Larger preview sizes only slow decoding down. */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;
    private final Context context;
    private Camera camera;
    private boolean previewing;
    /** Portrait screen: the preview is shown turned by 90 degrees and frames are turned alike. */
    private boolean portrait;
    private Point screenResolution;
    private Point cameraResolution;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return this.camera != null;
    }

    /**
     * Opens the back camera, picks the preview size nearest the screen's aspect ratio and shows the
     * preview on the holder.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = Camera.open();
        if (theCamera == null) {
            throw new IOException("No back-facing camera");
        }
        try {
            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            this.screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
            this.portrait = metrics.widthPixels < metrics.heightPixels;
            Camera.Parameters parameters = theCamera.getParameters();
            Camera.Size size = findPreviewSize(parameters);
            parameters.setPreviewSize(size.width, size.height);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            theCamera.setParameters(parameters);
            Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
            this.cameraResolution = new Point(previewSize.width, previewSize.height);
            theCamera.setDisplayOrientation(this.portrait ? 90 : 0);
            theCamera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            theCamera.release();
            throw e;
        }
        this.camera = theCamera;
    }

    private Camera.Size findPreviewSize(Camera.Parameters parameters) {
        // Preview sizes are landscape, so they are compared with the screen's long side over short.
        double screenRatio = (double) Math.max(this.screenResolution.x, this.screenResolution.y)
                / Math.min(this.screenResolution.x, this.screenResolution.y);
        Camera.Size best = parameters.getPreviewSize();
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width * size.height > MAX_PREVIEW_PIXELS) {
                continue;
            }
            double diff = Math.abs((double) size.width / size.height - screenRatio);
            if (diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public synchronized void closeDriver() {
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
            this.previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (this.camera != null && !this.previewing) {
            this.camera.startPreview();
            this.previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (this.camera != null && this.previewing) {
            this.camera.setOneShotPreviewCallback(null);
            this.camera.stopPreview();
            this.previewing = false;
        }
    }

    /**
     * Sends the next preview frame to the handler as message what (obj = frame bytes, arg1/arg2 =
     * preview width/height).
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (this.camera != null && this.previewing) {
            final Point resolution = this.cameraResolution;
            this.camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
                }
            });
        }
    }

    /**
     * Switches the torch where the camera offers torch mode.
     */
    public synchronized void setTorch(boolean on) {
        if (this.camera == null) {
            return;
        }
        Camera.Parameters parameters = this.camera.getParameters();
        String flashMode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(flashMode) && !flashMode.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(flashMode);
            this.camera.setParameters(parameters);
        }
    }

    /**
     * The scan area in screen pixels: a centred square of 5/8 of the screen's short side.
     */
    public synchronized Rect getFramingRect() {
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
        int left = (metrics.widthPixels - side) / 2;
        int top = (metrics.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * The framing rect in the pixels of the frame as decoded (turned upright in portrait), or null
     * when there is none or the camera was never opened.
     */
    public synchronized Rect getFramingRectInPreview() {
        Rect framingRect = getFramingRect();
        if (framingRect == null || this.cameraResolution == null) {
            return null;
        }
        int previewWidth = this.portrait ? this.cameraResolution.y : this.cameraResolution.x;
        int previewHeight = this.portrait ? this.cameraResolution.x : this.cameraResolution.y;
        Rect rect = new Rect(framingRect.left * previewWidth / this.screenResolution.x,
                framingRect.top * previewHeight / this.screenResolution.y,
                framingRect.right * previewWidth / this.screenResolution.x,
                framingRect.bottom * previewHeight / this.screenResolution.y);
        return rect.intersect(0, 0, previewWidth, previewHeight) ? rect : null;
    }

    /**
     * The luminance of the framing rect of a preview frame (NV21, Y plane first). In portrait the
     * frame is first turned 90 degrees clockwise, as the preview is shown.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        if (this.portrait) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int turned = width;
            width = height;
            height = turned;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }
}
