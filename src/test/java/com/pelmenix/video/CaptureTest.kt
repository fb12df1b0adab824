/*
 * Drives the picture, video and audio capture screens and their preview screens under Robolectric
 * and CameraX. addCamera registers one back camera with the shadow CameraManager before a screen
 * opens. Each screen is launched from a bare host activity through its static start helper and
 * built from the intent that helper started. Permission requests are answered from the current
 * grant state, and re-ask dialogs by pressing one of their buttons. Previews are opened from the
 * capture screen's started intent and their results fed back, so the tests can check what is
 * asked, that the preview binds, and what file a confirmed capture returns.
 */
package com.pelmenix.video

import android.Manifest.permission.*
import android.app.Activity
import android.app.Activity.*
import android.content.*
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.os.Environment
import android.util.Size
import android.view.*
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.pelmenix.audio.AudioActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A plain activity that only serves as the caller of each start helper.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Confirmed photos and videos are expected in the public Downloads folder.
     */
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /** The device's back camera as CameraX reads it. */
    private fun addCamera() {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cc).apply {
            set(LENS_FACING, LENS_FACING_BACK)
            set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(SENSOR_ORIENTATION, 90)
            set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, Size(320, 240))
                .addOutputSize(ImageFormat.YUV_420_888, Size(320, 240)).addOutputSize(0x21, Size(640, 480)).build())
        }
        // Registered under id "0". CameraX reads the camera list when its provider initialises, so
        // this must run before the capture screen opens.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cc)
    }

    @After
    fun closeCamera() {
        // Blocks until the process-wide CameraX provider has shut down, so the next test
        // initialises it again and sees only its own camera.
        ProcessCameraProvider.shutdown().get()
    }

    /** The system answers the last permission request as granted now. */
    private fun answerPermissions(act: Activity) {
        val asked = shadowOf(act).lastRequestedPermission
        // Each asked permission is reported with its current grant state. Permissions granted
        // earlier through the application shadow come back granted; all others come back denied.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions.map { act.checkSelfPermission(it) }.toIntArray())
        ShadowLooper.idleMainLooper()
    }

    private fun waitFor(what: () -> Boolean) {
        // Up to 2000 rounds of 10 ms (about 20 s), each draining the main looper first. Returns on
        // the first round where the condition holds.
        repeat(2000) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(10) }
        fail("timed out")
    }

    /**
     * The preview counts as bound once PreviewView has a child view.
     */
    private fun bound(capture: Activity) = waitFor { capture.findViewById<PreviewView>(R.id.preview_view).childCount > 0 }

    /** The next screen [from] started, past the permission screens. */
    private fun started(from: Activity): Intent =
        generateSequence { shadowOf(from).nextStartedActivityForResult }.first { it.intent.`package` == null }.intent

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Lets the click's handlers run (for example, a new permission request) before the caller
        // asserts.
        ShadowLooper.idleMainLooper()
    }

    /**
     * setup runs the activity through create, start and resume, so its views exist when it is
     * returned.
     */
    private inline fun <reified T : Activity> open(intent: Intent) = Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** The file a finished screen hands back under [key]. */
    private fun returned(act: Activity, key: String): File {
        assertTrue(act.isFinishing)
        assertEquals(RESULT_OK, shadowOf(act).resultCode)
        // The extra holds a path string; a missing extra fails here on the !!.
        return File(shadowOf(act).resultIntent.getStringExtra(key)!!)
    }

    /** Opens the preview [capture] started, presses [button] there and hands its result back. */
    private inline fun <reified T : Activity> preview(capture: Activity, button: Int) {
        val intent = started(capture)
        val preview = open<T>(intent)
        preview.findViewById<View>(button).performClick()
        // The result goes back with the same intent the capture screen started, so it reaches that
        // screen's result handling for the preview's request.
        shadowOf(capture).receiveResult(intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
    }

    @Test
    fun pictureCaptureAsksBindsAndReturnsConfirmedPhoto() {
        addCamera()
        PictureCaptureActivity.start(host, "frame.png", 7)
        val capture = open<PictureCaptureActivity>(started(host))
        // Camera denied: the re-ask dialog's 同意 asks again; storage is not asked on this Android.
        answerPermissions(capture)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(CAMERA), shadowOf(capture).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(CAMERA)
        // With CAMERA now granted, the same answer reports it as granted and the preview can bind.
        answerPermissions(capture)
        bound(capture)
        // Pressing the take view starts a capture on the bound camera.
        capture.findViewById<TakeView>(R.id.take_view).performClick()
        // The camera's frame is the device's part: a file stands for the saved picture.
        val photo = File(app.cacheDir, "p.jpeg").apply { writeText("jpeg") }
        // Cancel first, then confirm: after cancel the capture screen must stay open, and after OK
        // it must finish.
        for (button in listOf(R.id.iv_cancel, R.id.btn_ok)) {
            PicturePreviewActivity.start(capture, photo.path, PictureCaptureActivity.PREVIEW_CODE)
            preview<PicturePreviewActivity>(capture, button)
            assertEquals(button == R.id.btn_ok, capture.isFinishing)
        }
        val out = returned(capture, "output_path")
        // Although start was given frame.png, the returned file sits in Downloads and has a .jpeg
        // name.
        assertTrue(out.parentFile == downloads && out.name.endsWith(".jpeg"))
        ProcessCameraProvider.getInstance(app).get().unbindAll() // the photo cannot be taken: the user is told
        capture.findViewById<TakeView>(R.id.take_view).performClick()
        // With the camera unbound, the failed capture is reported by a toast.
        waitFor { ShadowToast.shownToastCount() > 0 }
    }

    @Test
    fun pictureRefusalAndEmptyPreviewCancel() {
        // No camera is added here, and the camera permission is not granted, so the first answer
        // denies it.
        PictureCaptureActivity.start(host, null, 7)
        val capture = open<PictureCaptureActivity>(started(host))
        answerPermissions(capture)
        // The negative button on the re-ask dialog finishes the screen.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(capture.isFinishing)

        // With an empty path, the preview shows a toast and finishes with RESULT_CANCELED.
        PicturePreviewActivity.start(host, "", 8)
        val preview = open<PicturePreviewActivity>(started(host))
        assertEquals("路径不能为空", ShadowToast.getTextOfLatestToast())
        assertTrue(preview.isFinishing)
        assertEquals(RESULT_CANCELED, shadowOf(preview).resultCode)
        VideoPreviewActivity.start(host, app.cacheDir.path, 8) // exists, but is no readable file
        // A directory path makes the video preview finish with a toast.
        assertTrue(open<VideoPreviewActivity>(started(host)).isFinishing)
        assertEquals("视频无法打开", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoRecordsPreviewsAndReturnsConfirmedFile() {
        addCamera()
        // CAMERA is granted in advance, so of the asked permissions only RECORD_AUDIO is denied.
        shadowOf(app).grantPermissions(CAMERA)
        VideoCaptureActivity.start(host, 9)
        val capture = open<VideoCaptureActivity>(started(host))
        val record = capture.findViewById<RecordView>(R.id.record_view)
        record.performLongClick() // no camera bound yet: nothing to stop
        // This is the finger lift that ends a recording; with no camera bound, nothing was
        // recording.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        answerPermissions(capture)
        answer(DialogInterface.BUTTON_POSITIVE) // only the denied one is asked again, no storage
        assertEquals(listOf(RECORD_AUDIO), shadowOf(capture).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        answerPermissions(capture)
        bound(capture)
        for (button in listOf(R.id.iv_cancel, R.id.btn_ok)) {
            // A long press starts a recording and the following lift stops it.
            record.performLongClick()
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            // Saving finishes later, so the test waits until the next started intent names a
            // component. The permission request intents skipped by started do not, so this one is
            // the preview.
            waitFor { shadowOf(capture).peekNextStartedActivityForResult()?.intent?.component != null }
            preview<VideoPreviewActivity>(capture, button)
            assertEquals(button == R.id.btn_ok, capture.isFinishing)
        }
        val out = returned(capture, "file_path")
        // A confirmed video lands in Downloads as a non-empty .mp4.
        assertTrue(out.parentFile == downloads && out.name.endsWith(".mp4") && out.length() > 0)
    }

    @Test
    fun audioRecordsToFileOrCancels() {
        // The first round stops the recording and returns the file; the second round cancels.
        for (cancel in listOf(false, true)) {
            AudioActivity.start(host, 11)
            val recorder = open<AudioActivity>(started(host))
            val record = recorder.findViewById<Button>(R.id.audio_record)
            // The first press starts recording and relabels the button 停止.
            record.performClick()
            assertEquals("停止", record.text)
            // Presses either the cancel button or the record button again; the second press stops
            // recording and returns the file.
            recorder.findViewById<Button>(if (cancel) R.id.audio_cancel else record.id).performClick()
            // Cancel finishes with RESULT_CANCELED. A stopped recording is returned from the cache
            // folder, not from Downloads.
            if (cancel) assertTrue(recorder.isFinishing && shadowOf(recorder).resultCode == RESULT_CANCELED)
            else assertEquals(app.cacheDir, returned(recorder, "file_path").parentFile)
        }
    }
}
