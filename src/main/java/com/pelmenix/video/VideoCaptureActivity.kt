/*
 * Records a video with CameraX while RecordView is long-pressed and returns its file path to the
 * calling activity. onCreate asks for PERMISSIONS. Once all are granted, or in onStart when camera
 * and audio are already granted, startBindCameraX gets the ProcessCameraProvider and bindCameraX
 * binds preview and VideoCapture to this activity's lifecycle; onStop and onDestroy unbind them.
 * Releasing the press stops recording, and a saved file opens VideoPreviewActivity. When that
 * screen returns RESULT_OK, outputFilePath is handed back to the caller under the VIDEO_PATH
 * extra.
 */
package com.pelmenix.video

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.Surface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelmenix.core.utils.StatusBar
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * @Description 视频拍摄
 */
class VideoCaptureActivity : AppCompatActivity() {
    companion object {
        /**
         * Extra key under which onActivityResult returns the recorded file path to the caller.
         */
        private const val VIDEO_PATH = "file_path"
        @JvmStatic
        fun start(context: Activity, requestCode: Int) {
            // The caller gets the outcome in its own onActivityResult with the requestCode passed
            // here, carrying the path under VIDEO_PATH when the preview was accepted.
            context.startActivityForResult(Intent(context, VideoCaptureActivity::class.java), requestCode)
        }

        /** * 预览视频请求码 */
        const val PREVIEW_REQUEST_CODE = 1002

        /** * 相机权限 */
        const val PERMISSION_CODE = 1000

        /** * 需要申请的权限; storage only up to Android 10, later versions never grant it */
        val PERMISSIONS = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ) else arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        /**
         * Reference ratios of long side to short side that aspectRatio compares the screen
         * against.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
    }

    /** * 预览View */
    private lateinit var previewView: PreviewView

    /** * 相机提供者 */
    private var cameraProvider: ProcessCameraProvider? = null

    /** * 相机选择器 */
    private var lensFacing: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    /** * 录像用例 */
    private var videoCapture: VideoCapture? = null

    /** * 录制视图 */
    private val recordView: RecordView by lazy { findViewById(R.id.record_view) }

    /** * 权限相关 */
    private val deniedPermission = arrayListOf<String>()

    /** * 输出文件路径 */
    private var outputFilePath: String? = null

    /** * 相机执行器 */
    private val cameraExecutor: ExecutorService by lazy {
        // A single background thread that receives the recording callbacks; it is created on first
        // use and shut down in onDestroy.
        Executors.newSingleThreadExecutor()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_activity_capture)
        // 系统栏 StatusBar
        StatusBar.fitSystemBar(this)
        StatusBar.lightStatusBar(this, false)
        previewView = findViewById(R.id.preview_view)
        // The camera is bound only after the answer arrives in onRequestPermissionsResult, or in
        // onStart when the permissions were already granted.
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_CODE)
        recordView.setOnRecordListener(object : RecordView.OnRecordListener {
            override fun onClick() {

            }

            @SuppressLint("MissingPermission")
            override fun onLongClick() {
                // Each recording gets a new file in the public Downloads directory, named after
                // the current time in milliseconds.
                val file = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "${System.currentTimeMillis()}.mp4"
                )
                outputFilePath = file.absolutePath
                // startRecording needs the audio permission; without it the long press returns
                // here and records nothing.
                if (ActivityCompat.checkSelfPermission(this@VideoCaptureActivity,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                // videoCapture is null until bindCameraX has built it, and in that case the ?.
                // call skips recording.
                videoCapture?.startRecording(VideoCapture.OutputFileOptions.Builder(file).build(),
                    cameraExecutor,
                    object : VideoCapture.OnVideoSavedCallback {
                        // Runs on cameraExecutor, not the main thread; it opens the preview for
                        // the same file, whose answer comes back in onActivityResult under
                        // PREVIEW_REQUEST_CODE.
                        override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {
                            VideoPreviewActivity.start(this@VideoCaptureActivity,
                                file.absolutePath,
                                PREVIEW_REQUEST_CODE)
                        }

                        // Also runs on cameraExecutor, which is why toast posts to the UI thread
                        // when it is called off the main looper.
                        override fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                            toast(message)
                        }
                    })
            }

            override fun onFinish() {
                // Ending the press stops recording; the file is finalized and reported through the
                // callback passed to startRecording.
                videoCapture?.stopRecording()
            }
        })
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CODE) {
            // Cleared on each answer so the list holds only the permissions denied in this round,
            // which the positive button asks for again.
            deniedPermission.clear()
            // An interrupted request returns empty arrays and counts as all denied.
            if (grantResults.isEmpty()) deniedPermission.addAll(PERMISSIONS)
            // grantResults is indexed in parallel with permissions, and each entry that was not
            // granted is collected.
            permissions.forEachIndexed { index, s ->
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
                    deniedPermission.add(s)
            }
            if (deniedPermission.isEmpty()) {
                // 权限已经申请成功
                startBindCameraX()
            } else {
                // Refusing closes the activity; agreeing re-requests only the denied permissions,
                // and that answer lands back in this method.
                AlertDialog.Builder(this).setMessage("必须的权限没有得到授权，功能将无法使用 请重新授权!")
                    .setNegativeButton("拒绝") { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    .setPositiveButton("同意") { _, _ ->
                        ActivityCompat.requestPermissions(this,
                            deniedPermission.toTypedArray(),
                            PERMISSION_CODE)
                    }
                    .create().show()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Only camera and audio are checked here, which sit at indices 0 and 1 in both PERMISSIONS
        // variants. This rebinds the camera when the activity becomes visible again after onStop
        // unbound it.
        if (ActivityCompat.checkSelfPermission(this,
                PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this,
                PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED
        ) {
            startBindCameraX()
        }
    }

    override fun onStop() {
        super.onStop()
        // Releases the camera while the activity is not visible; onStart binds it again.
        cameraProvider?.unbindAll()
    }

    private fun startBindCameraX() {
        // The provider arrives asynchronously. The listener runs on the main thread once the
        // future completes, so get() returns without waiting.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            bindCameraX(cameraProvider)
        }, ContextCompat.getMainExecutor(this))
    }

    /** * 绑定cameraX */
    @SuppressLint("RestrictedApi")
    private fun bindCameraX(cameraProvider: ProcessCameraProvider) {
        this.cameraProvider = cameraProvider
        // With no camera for lensFacing nothing is bound, so videoCapture keeps its previous
        // value.
        if (!cameraProvider.hasCamera(lensFacing)) {
            toast("相机不可用")
            return
        }
        val metrics = resources.displayMetrics
        // For example, a 1080 x 2340 screen gives 2340 / 1080 ≈ 2.17. That is nearer 16:9 (1.78)
        // than 4:3 (1.33), so both use cases target RATIO_16_9.
        val ratio = aspectRatio(metrics.widthPixels, metrics.heightPixels)
        val preview = Preview.Builder()
            .setTargetAspectRatio(ratio)
            .setTargetRotation(Surface.ROTATION_0)
            .build()
        // Records at 25 frames per second with a bit rate of 3 * 1024 * 1024 = 3,145,728, using
        // the same aspect ratio and rotation as the preview.
        videoCapture = VideoCapture.Builder()
            .setTargetRotation(Surface.ROTATION_0)
            .setTargetAspectRatio(ratio)
            .setVideoFrameRate(25)
            .setBitRate(3 * 1024 * 1024)
            .build()
        // Unbinding first lets this method run again, as it can from both onStart and the
        // permission answer, without binding the use cases twice.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(this, lensFacing, videoCapture, preview)
        // Preview frames reach previewView once its surface provider is attached to the bound
        // Preview.
        preview.setSurfaceProvider(previewView.surfaceProvider)
    }

    /** * Toast */
    fun toast(msg: String) {
        // On the main thread the toast is shown at once; from any other thread it is posted with
        // runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
        } else {
            runOnUiThread {
                Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** * 计算宽高比 * 4：3或16：9 * * @param width 当前屏幕宽 * @param height 当前屏幕高 */
    private fun aspectRatio(width: Int, height: Int): Int {
        // Dividing the long side by the short side gives portrait and landscape the same ratio. A
        // tie between the two distances picks 4:3, and a 2048 x 1536 screen gives exactly 1.33, so
        // it also gets 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        cameraProvider?.unbindAll()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the answer from VideoPreviewActivity is handled. An accepted preview with a
        // non-empty path returns that path and finishes; every other case sets RESULT_CANCELED.
        if (requestCode == PREVIEW_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                outputFilePath?.let {
                    if (it.isNotEmpty()) {
                        setResult(Activity.RESULT_OK, Intent().putExtra(VIDEO_PATH, it))
                        finish()
                        return
                    }
                }
            }
            setResult(Activity.RESULT_CANCELED, Intent())
        }
    }
}
