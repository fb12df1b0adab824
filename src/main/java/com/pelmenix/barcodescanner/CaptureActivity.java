/*
 * Runs a barcode scanning screen: an animated scan line over a camera preview, which gives way to
 * a result panel once a code is decoded. The camera opens only when onResume has built a
 * CameraManager and the preview surface exists, as tracked by hasSurface; whichever comes last
 * calls initCamera, which creates the CaptureHandler that drives decoding. The CameraManager
 * reports its framing rectangle from the on-screen bounds of the crop image view. Results arrive
 * through handleDecode, the back key or onBack returns to scanning by sending RESTART_PREVIEW to
 * the handler, and onPause shuts down the handler, the beeper and then the camera.
 */
package com.pelmenix.barcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmenix.barcodescanner.camera.CameraManager;
import com.google.zxing.Result;

import java.io.IOException;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, ICaptureDelegate {
    private BeepManager beepManager;
    private CameraManager cameraManager;
    private ImageView captureCropLayout;
    private CaptureHandler captureHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
     * the camera now and waiting for the surface callback.
     */
    private boolean hasSurface;
    ImageView ivScanLine;
    /**
     * Non-null only while the result panel is shown, which makes back and onBack return to
     * scanning instead of leaving.
     */
    private Result lastResult;
    private View resultView;
    private View scanLayout;
    private View scanTipsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // keep the screen on while scanning
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.ivScanLine = findViewById(R.id.iv_scan_line);
        this.resultView = findViewById(R.id.result_view);
        this.scanTipsView = findViewById(R.id.tv_scan_tips);
        this.scanLayout = findViewById(R.id.rl_scanner);
        // Moves the line vertically from 88% of its own height above its laid-out place to 6%
        // below it; for a 100 px tall line that is -88 px to +6 px, every 3.5 s, jumping back to
        // the top each cycle.
        final TranslateAnimation scanLineAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -0.88f, Animation.RELATIVE_TO_SELF, 0.06f);
        scanLineAnimation.setDuration(3500L);
        scanLineAnimation.setRepeatCount(Animation.INFINITE);
        scanLineAnimation.setRepeatMode(Animation.RESTART);
        if (this.ivScanLine.getAnimation() != null) {
            this.ivScanLine.clearAnimation();
        }
        // The start is deferred 300 ms through the view's message queue, so it runs after onCreate
        // has returned.
        this.ivScanLine.postDelayed(new Runnable() {
            @Override
            public void run() {
                CaptureActivity.this.ivScanLine.startAnimation(scanLineAnimation);
            }
        }, 300L);
        this.hasSurface = false;
        this.beepManager = new BeepManager(this);
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // Both onResume and surfaceCreated can reach this point, so an already open driver is
            // left alone.
            if (this.cameraManager.isOpen()) {
                return;
            }
            this.cameraManager.openDriver(surfaceHolder);
            // onPause nulls the handler, so each camera session gets a fresh one, whose
            // constructor starts the preview and the first decode request.
            if (this.captureHandler == null) {
                this.captureHandler = new CaptureHandler(this, null, null, null, this.cameraManager);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            displayFrameworkBugMessageAndExit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new manager is built on each resume because onPause closed the previous driver; its
        // framing rectangle follows the crop view and may be null before layout.
        this.cameraManager = new CameraManager(this) {
            @Override
            public synchronized Rect getFramingRect() {
                return CaptureActivity.this.getViewfinderFrameRectInScreen();
            }
        };
        this.beepManager.initBeep();
        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.surface_view)).getHolder();
        if (this.hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The handler is quit first, so the decode thread is stopped and joined before the camera
        // driver is closed.
        CaptureHandler captureHandler = this.captureHandler;
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            this.captureHandler = null;
        }
        this.beepManager.close();
        this.cameraManager.closeDriver();
        // While no surface exists the callback from onResume is still registered; removing it
        // keeps a surfaceCreated arriving during pause from opening the camera.
        if (!this.hasSurface) {
            SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.surface_view)).getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public CameraManager getCameraManager() {
        return this.cameraManager;
    }

    @Override
    public Handler getHandler() {
        return this.captureHandler;
    }

    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("相机出现问题。请检查相机权限是否开启。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CaptureActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                CaptureActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Returns the crop view's bounds in window coordinates, e.g. a view at (60, 300) sized 600×400
     * gives Rect(60, 300, 660, 700); it returns null when either coordinate or either size is
     * zero.
     */
    public Rect getViewfinderFrameRectInScreen() {
        int[] location = new int[2];
        // Looked up once and cached for later calls.
        if (this.captureCropLayout == null) {
            this.captureCropLayout = findViewById(R.id.iv_capture_barcode);
        }
        this.captureCropLayout.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        if (location[0] == 0 || location[1] == 0) {
            return null;
        }
        int width = this.captureCropLayout.getWidth();
        int height = this.captureCropLayout.getHeight();
        if (height == 0 || width == 0) {
            return null;
        }
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.ivScanLine.getAnimation() != null) {
            this.ivScanLine.clearAnimation();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A repeated create callback while the flag is set does not reopen the camera.
        if (!this.hasSurface) {
            this.hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.hasSurface = false;
    }

    /**
     * The volume keys switch the torch on or off and consume the event; back returns to scanning
     * while a result is shown, and otherwise gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                this.cameraManager.setTorch(true);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                this.cameraManager.setTorch(false);
                return true;
            }
        } else if (this.lastResult != null) {
            restartPreviewAfterDelay(0L);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The handler acts on RESTART_PREVIEW only in its SUCCESS state; resetStatusView clears
     * lastResult, so the next back press leaves the screen.
     */
    private void restartPreviewAfterDelay(long delayMS) {
        CaptureHandler captureHandler = this.captureHandler;
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(CaptureHandler.RESTART_PREVIEW, delayMS);
        }
        resetStatusView();
    }

    private void resetStatusView() {
        this.resultView.setVisibility(View.GONE);
        this.scanTipsView.setVisibility(View.VISIBLE);
        this.scanLayout.setVisibility(View.VISIBLE);
        this.lastResult = null;
    }

    /**
     * Called by CaptureHandler after a successful decode; the scan views are hidden and the result
     * panel shows the thumbnail, if there is one, and the decoded text.
     */
    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        this.lastResult = rawResult;
        this.scanTipsView.setVisibility(View.GONE);
        this.scanLayout.setVisibility(View.GONE);
        this.resultView.setVisibility(View.VISIBLE);
        if (barcode != null) {
            ImageView barcodeImageView = findViewById(R.id.barcode_image_view);
            barcodeImageView.setImageBitmap(barcode);
        } else {
            findViewById(R.id.barcode_image_view).setVisibility(View.GONE);
        }
        TextView contentsView = findViewById(R.id.contents_text_view);
        contentsView.setText(rawResult.getText());
    }

    /**
     * Public and View-taking so it can serve as a click handler; it behaves like the back key,
     * returning to scanning or finishing.
     */
    public void onBack(View view) {
        if (this.lastResult != null) {
            restartPreviewAfterDelay(0L);
        } else {
            finish();
        }
    }
}
