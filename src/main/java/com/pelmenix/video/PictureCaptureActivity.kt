/*
 * Takes one photo with the back camera and returns its file path to the calling activity. onCreate
 * asks for permissions first, and the camera is bound only once onRequestPermissionsResult finds
 * every one granted. A tap saves a JPEG into the public Downloads folder on a background executor
 * and opens PicturePreviewActivity. If the preview comes back OK, the saved path is returned under
 * OUTPUT_PATH and this activity finishes.
 */
package com.pelmenix.video

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.Surface
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelmenix.core.utils.StatusBar
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max

class PictureCaptureActivity : AppCompatActivity() {
    private lateinit var previewView: PreviewView
    /**
     * Fixed to the back camera, so the mirroring check when capturing always comes out false.
     */
    private val lensFacing: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private var imageCapture: ImageCapture? = null
    /**
     * Single background thread on which CameraX saves the file and runs the save callbacks.
     */
    private val cameraExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }
    private val deniedPermission = ArrayList<String>()
    /**
     * Set on each tap before the capture starts, and returned to the caller only after the preview
     * confirms.
     */
    private var outputFilePath: String? = null

    companion object {
        private const val VIRTUAL_IMAGE_PATH = "virtual_image_path"
        // Writing to the public Downloads folder by path needs the storage permission only up to
        // Android 10; later versions never grant it and need none there.
        val PERMISSIONS = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) arrayOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) else arrayOf(android.Manifest.permission.CAMERA)
        const val PERMISSION_CODE = 1000
        const val OUTPUT_PATH = "output_path"
        /**
         * Shares the value 1000 with PERMISSION_CODE. Permission and activity results arrive
         * through different callbacks, so the two cannot be confused.
         */
        const val PREVIEW_CODE = 1000
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0

        /**
         * Launches for result. A non-empty fileUrl only makes the virtual image view 30% opaque,
         * and its value is not used beyond that check.
         */
        @JvmStatic
        fun start(context: Activity, fileUrl: String?, requestCode: Int) {
            val intent = Intent(context, PictureCaptureActivity::class.java)
                .putExtra(VIRTUAL_IMAGE_PATH, fileUrl)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_activity_picture)
        StatusBar.fitSystemBar(this)
        StatusBar.lightStatusBar(this, false)
        previewView = findViewById(R.id.preview_view)
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_CODE)
        val virtualImageUrl = intent.getStringExtra(VIRTUAL_IMAGE_PATH)
        if (!virtualImageUrl.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.virtual_image).alpha = 0.30f
        }
        findViewById<TakeView>(R.id.take_view).setOnClickListener {
            // Each tap gets a new file named by the current time in milliseconds with a .jpeg
            // suffix.
            val file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "${System.currentTimeMillis()}.jpeg")
            this.outputFilePath = file.absolutePath
            val outputOptions = ImageCapture.OutputFileOptions.Builder(file).run {
                val metadata = ImageCapture.Metadata()
                metadata.isReversedHorizontal = lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA
                setMetadata(metadata)
                build()
            }
            // imageCapture stays null until bindCameraX runs, so a tap before the permissions are
            // granted does nothing.
            imageCapture?.takePicture(
                outputOptions,
                cameraExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    // Runs on cameraExecutor. The preview's result comes back through
                    // onActivityResult with PREVIEW_CODE.
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        PicturePreviewActivity.start(this@PictureCaptureActivity, file.absolutePath,
                            PREVIEW_CODE)
                    }

                    // This can arrive off the main thread, which is why toast switches to the UI
                    // thread when needed.
                    override fun onError(exception: ImageCaptureException) {
                        toast(exception.message ?: "拍照失败")
                    }
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled preview keeps this activity open for another shot, and the next tap
        // overwrites outputFilePath.
        if (resultCode == Activity.RESULT_OK && requestCode == PREVIEW_CODE) {
            setResult(Activity.RESULT_OK, Intent().putExtra(OUTPUT_PATH, outputFilePath))
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CODE) {
            // Rebuilt on every result, so re-asking requests only the permissions still denied. An
            // interrupted request returns empty arrays and counts as all denied.
            deniedPermission.clear()
            if (grantResults.isEmpty()) deniedPermission.addAll(PERMISSIONS)
            permissions.forEachIndexed { index, permission ->
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permission)
                }
            }
            if (deniedPermission.isEmpty()) {
                startBindCameraX()
            } else {
                // The negative button finishes without setting a result. The positive button asks
                // again for the denied permissions only, and the answer comes back through this
                // same method.
                AlertDialog.Builder(this@PictureCaptureActivity)
                    .setMessage("必须的权限没有得到授权，功能将无法使用 请重新授权!")
                    .setNegativeButton("拒绝") { dialog: DialogInterface, which: Int ->
                        dialog.dismiss()
                        finish()
                    }
                    .setPositiveButton("同意") { dialog: DialogInterface, which: Int ->
                        ActivityCompat.requestPermissions(
                            this@PictureCaptureActivity,
                            deniedPermission.toTypedArray(),
                            PERMISSION_CODE
                        )
                    }
                    .create()
                    .show()
            }
        }
    }

    private fun startBindCameraX() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The provider becomes available asynchronously. The listener runs on the main executor,
        // where CameraX binding has to happen.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            bindCameraX(cameraProvider)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCameraX(cameraProvider: ProcessCameraProvider) {
        // Without a back camera the activity stays open with only a toast, and imageCapture stays
        // null.
        if (!cameraProvider.hasCamera(lensFacing)) {
            toast("相机不可用")
            return
        }
        // Preview and capture share one aspect ratio chosen from the screen size, and both use a
        // fixed ROTATION_0 target.
        val displayMetrics = resources.displayMetrics
        val previewRatio = aspectRatio(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val preview = Preview.Builder()
            .setTargetAspectRatio(previewRatio)
            .setTargetRotation(Surface.ROTATION_0)
            .build()
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetAspectRatio(previewRatio)
            .setTargetRotation(Surface.ROTATION_0)
            .build()
        // Drops any use cases already bound to this provider, so binding again replaces them
        // rather than adding to them.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(
            this,
            lensFacing,
            imageCapture,
            preview
        )
        preview.setSurfaceProvider(previewView.surfaceProvider)
    }

    private fun aspectRatio(width: Int, height: Int): Int {
        // Divides the long side by the short side, so orientation does not matter. For example,
        // 1080 x 2340 gives 2.17, which is 0.39 from 16/9 and 0.83 from 4/3, so the result is
        // 16:9. 1200 x 1600 gives 1.33, so the result is 4:3, and a tie also picks 4:3.
        val previewRatio = max(width, height).toDouble() / Math.min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    private fun toast(msg: String) {
        // Shows the toast directly on the main thread and otherwise posts it to the UI thread,
        // since capture callbacks run on cameraExecutor.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
        } else {
            runOnUiThread {
                Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        // shutdown does not interrupt tasks already submitted, so a save in progress can still
        // finish.
        cameraExecutor.shutdown()
        super.onDestroy()
    }
}
