/*
 * Robolectric tests for the barcode scanner screens and the result screen. scanner grants the
 * camera permission, starts an activity and fires surfaceCreated on the fake preview holder so the
 * camera opens. frame builds NV21 preview bytes, optionally with a QR code placed in the framing
 * rect. deliver feeds one frame through the shadow camera's preview callback and pumps the main
 * looper until a condition holds. Camera state is read through reflection on the activity's camera
 * manager.
 */
package com.pelmenix.barcodescanner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.hardware.Camera
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelmenix.yqparking.ui.ResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the screen as the callers do; the device then reports the preview surface. */
    private fun <T : CaptureActivity> scanner(type: Class<T>): T {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(type).setup().get()
        val holder = shadowOf(activity.requireViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder
        // Iterates over a copy, so callbacks added or removed during surfaceCreated do not disturb
        // the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return activity
    }

    private fun camera(activity: CaptureActivity): Camera = ReflectionHelpers.getField(activity.cameraManager, "camera")

    private fun frameRequested(activity: CaptureActivity): Boolean =
        ReflectionHelpers.getField<Any?>(shadowOf(camera(activity)), "previewCallback") != null

    /** Delivers one preview frame (one-shot, as on a device) and waits until [done]. */
    private fun deliver(activity: CaptureActivity, frame: ByteArray, done: () -> Boolean) {
        val camera = camera(activity)
        shadowOf(camera).invokePreviewCallback(frame)
        // The shadow keeps the callback after invoking it, so it is cleared here to act one-shot;
        // frameRequested then reports true only if the scanner asks again.
        camera.setOneShotPreviewCallback(null)
        // Decoding may finish off the main thread, so the loop sleeps 20 ms and drains main-looper
        // tasks until done holds or 10 seconds pass; the final assert fails on timeout.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(done())
    }

    /** An NV21 640x480 frame; with [text], a QR code drawn upright (portrait) in the scan area. */
    private fun frame(activity: CaptureActivity, text: String? = null): ByteArray {
        val w = 640
        val h = 480
        // 640*480 = 307200 luma bytes followed by 153600 interleaved chroma bytes, 460800 in all;
        // each of the two planes is filled with one uniform value.
        val data = ByteArray(w * h * 3 / 2) { if (it < w * h) -1 else -128 }
        val rect = activity.cameraManager.framingRectInPreview
        if (text == null || rect == null) return data
        // The code is a square sized to the smaller side of the framing rect, for example 200 for
        // a 300x200 rect.
        val side = minOf(rect.width(), rect.height())
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        for (uy in 0 until side) for (ux in 0 until side) {
            // upright (x, y) comes from sensor (y, h - 1 - x)
            if (matrix[ux, uy]) data[(h - 1 - (rect.left + ux)) * w + rect.top + uy] = 0
        }
        return data
    }

    @Test
    fun newScannerAsksAgainAfterBlankFrameThenReturnsDecodedText() {
        val activity = scanner(CaptureNewActivity::class.java)
        assertTrue(frameRequested(activity))
        // The first frame carries no code, so the scanner must request another frame rather than
        // finish.
        deliver(activity, frame(activity)) { frameRequested(activity) }
        deliver(activity, frame(activity, "https://parking.example/pay?id=42")) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("https://parking.example/pay?id=42", shadowOf(activity).resultIntent.getStringExtra("scanResult"))
    }

    @Test
    fun scannerShowsResultBackRestartsVolumeKeysSwitchTorch() {
        val activity = scanner(CaptureActivity::class.java)
        val resultView = activity.requireViewById<View>(R.id.result_view)
        val camera = camera(activity)
        // The flash modes are declared as supported first, so the volume keys have a torch mode to
        // switch to.
        shadowOf(camera.parameters).setSupportedFlashModes("torch", "off")
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals("torch", camera.parameters.flashMode)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertEquals("off", camera.parameters.flashMode)

        deliver(activity, frame(activity, "ZJ C12345")) { resultView.visibility == View.VISIBLE }
        assertEquals("ZJ C12345", activity.requireViewById<TextView>(R.id.contents_text_view).text.toString())
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.rl_scanner).visibility)

        // back key with a result showing: preview again and a new frame request, the screen stays
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, resultView.visibility)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.rl_scanner).visibility)
        assertTrue(frameRequested(activity))
        assertFalse(activity.isFinishing)

        // onBack likewise while a result shows; without one it leaves
        deliver(activity, frame(activity, "second")) { resultView.visibility == View.VISIBLE }
        activity.onBack(resultView)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, resultView.visibility)
        assertTrue(frameRequested(activity))
        assertFalse(activity.isFinishing)
        activity.onBack(resultView)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraThatFailsToOpenShowsDialogWhoseButtonFinishes() {
        // the device's camera reports no preview sizes, so opening it fails
        Camera.open().apply { shadowOf(parameters).initSupportedPreviewSizes() }.release()
        val activity = scanner(CaptureNewActivity::class.java)
        assertFalse(activity.cameraManager.isOpen)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("相机出现问题。请检查相机权限是否开启。", shadowOf(dialog).message.toString())
        // The dialog alone does not end the screen; only its positive button finishes it.
        assertFalse(activity.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resultScreenShowsTextUnderTitle() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ResultActivity.start(host, "ticket 20240501")
        // Reuses the Intent that ResultActivity.start launched from the host, so the test covers
        // the extras that start puts into it.
        val activity = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals("扫描结果", activity.requireViewById<TextView>(R.id.core_tv_title).text.toString())
        assertEquals("ticket 20240501", activity.requireViewById<TextView>(R.id.tv_result).text.toString())
        // The title bar's left container acts as back and finishes the screen.
        activity.requireViewById<View>(R.id.core_cl_left_container).performClick()
        assertTrue(activity.isFinishing)
    }
}
