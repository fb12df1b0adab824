/*
 * Shows a front-camera preview and, on a tap, saves a photo to the cache directory and hands it to
 * the view model, either to register a face or to log in with it. The launch intent's extra
 * selects the mode. In login mode the phone number is read first from preferences that the Flutter
 * side writes, and the camera opens only after camera and storage permissions are granted. The
 * view model's results come back through LiveData observers, which set the activity result, finish
 * the screen or move on to the Flutter screen.
 */
package com.pelmenix.yqparking.face

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import android.util.Size
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.pelmenix.core.utils.StatusBar
import com.pelmenix.mvvm.MvvmActivity
import com.pelmenix.yqparking.ActivityCollector
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.dialog.PermissionDescDialogFragment
import com.pelmenix.yqparking.dialog.TipDialog
import com.pelmenix.yqparking.ui.FlutterInteractionActivity
import com.permissionx.guolindev.PermissionX
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 功能描述：人脸识别
 */
class FaceDetectActivity : MvvmActivity<FaceDetectViewModel>() {

    companion object {
        /**
         * Key of the intent extra that holds FACE_FUNC_ADD or FACE_FUNC_LOGIN and that isFaceLogin
         * reads back.
         */
        private const val EXTRA_FACE_FUNC = "EXTRA_FACE_FUNC"
        private const val FACE_FUNC_ADD = 1 //功能：添加面容ID
        private const val FACE_FUNC_LOGIN = 2 //功能：面容登录
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
        const val PERMISSION_CODE: Int = 1001

        /**
         * 启动面容ID新增
         */
        @JvmStatic
        fun startFaceAdd(context: Context) {
            val i = Intent(context, FaceDetectActivity::class.java)
            i.putExtra(EXTRA_FACE_FUNC, FACE_FUNC_ADD)
            context.startActivity(i)
        }

        /**
         * 面容登录
         */
        @JvmStatic
        fun startFaceLogin(context: Context) {
            val i = Intent(context, FaceDetectActivity::class.java)
            i.putExtra(EXTRA_FACE_FUNC, FACE_FUNC_LOGIN)
            context.startActivity(i)
        }
    }

    private val previewView: PreviewView by lazy { findViewById(R.id.preview_view) }
    private var imageCapture: ImageCapture? = null
    private val lensFacing: CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
    private val tvTips: TextView by lazy { findViewById(R.id.tv_tips) }
    private val llCapture: View by lazy { findViewById(R.id.ll_capture) }

    /**
     * A missing extra defaults to FACE_FUNC_ADD, so only an explicit 2 selects login and any other
     * value means adding a face.
     */
    private val isFaceLogin: Boolean by lazy {
        intent.getIntExtra(EXTRA_FACE_FUNC, FACE_FUNC_ADD) == FACE_FUNC_LOGIN
    }
    /**
     * Set only in login mode, in onCreate, from the saved user info. It stays null in add mode.
     */
    var phoneNumber: String? = null
    /**
     * Runs the capture callbacks off the main thread and is shut down in onDestroy.
     */
    private val cameraExecutor: ExecutorService by lazy { Executors.newCachedThreadPool() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_detect)
        StatusBar.fitSystemBar(this)
        StatusBar.lightStatusBar(this, false)
        if (isFaceLogin) {
            tvTips.text = "点击进行面容ID登录"
            // "flutter.userInfoFace" is read from the preference file the Flutter side uses. A
            // missing key falls back to "{}", for which optString("phoneNo") gives "", and that
            // leads to the dialog below.
            val flutterPrefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            val userInfoJson = flutterPrefs.getString("flutter.userInfoFace", "{}")!!
            val userInfoJsonObj = JSONObject(userInfoJson)
            phoneNumber = userInfoJsonObj.optString("phoneNo")
            if (phoneNumber.isNullOrEmpty()) {
                TipDialog.newInstance("您没有成功登录过乐清行，面容登录不可用")
                    .show(supportFragmentManager, "dialog_tip")
                setResult(Activity.RESULT_CANCELED)
                // Returning here skips the permission request, the capture listener and all
                // observers, so the screen stays open with only the dialog and no camera.
                return
            }
        } else {
            tvTips.text = "点击设置面容ID"
        }

        // The permission flow waits until the activity is resumed, so the dialogs it shows have a
        // visible host.
        lifecycleScope.launchWhenResumed {
            PermissionX.init(this@FaceDetectActivity)
                .permissions(
                    arrayListOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList, beforeRequest ->
                    if (beforeRequest) {
                        // The reason dialog is shown only before the system prompt (beforeRequest
                        // true). Later denials go through onForwardToSettings instead.
                        scope.showRequestReasonDialog(
                            PermissionDescDialogFragment.newInstance(
                                "相机和存储",
                                "面容识别需要相机及存储权限，否则功能无法使用", java.util.ArrayList(deniedList), false
                            )
                        )
                    }
                }
                .onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(
                        PermissionDescDialogFragment.newInstance(
                            "相机和存储",
                            "面容识别需要相机及存储权限，否则功能无法使用", java.util.ArrayList(deniedList), true
                        )
                    )
                }.request { allGranted, _, _ ->
                    if (allGranted) {
                        // In login mode the binding check starts alongside opening the camera. Its
                        // answer arrives later through isBindFaceMutLiveData.
                        if (isFaceLogin) {
                            viewModel.isBindFace(phoneNumber ?: "")
                        }
                        openCameraX()
                    } else {
                        TipDialog.newInstance("没有相机或存储权限，功能无法使用")
                            .show(supportFragmentManager, "dialog_tip")
                    }
                }
        }

        llCapture.setOnClickListener {
            // A millisecond timestamp in the name gives each capture its own file in cacheDir. The
            // same name is passed on to the view model.
            val fileName = "facedetect_" + System.currentTimeMillis().toString() + ".jpeg"
            val file = File(
                cacheDir,
                fileName
            )
            val fileOption = ImageCapture.OutputFileOptions
                .Builder(file)
                .setMetadata(
                    ImageCapture.Metadata().apply {
                        // lensFacing is always the front camera here, so the saved image is
                        // mirrored to match what the preview shows.
                        isReversedHorizontal = lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA
                    }
                ).build()

            // imageCapture is null until bindCameraX has run, so a tap before the camera is bound
            // does nothing. Both callbacks run on cameraExecutor, not on the main thread.
            imageCapture?.takePicture(fileOption, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    if (isFaceLogin) {
                        // The !! holds because login mode with an empty number returned before
                        // this listener was set.
                        viewModel.faceLogin(fileName, file, phoneNumber!!)
                    } else {
                        viewModel.addFace(fileName, file)
                    }
                }

                // A failed capture is only printed, and the user gets no message.
                override fun onError(exception: ImageCaptureException) {
                    exception.printStackTrace()
                }

            })
        }

        /// 添加面容结果监听
        viewModel.addFaceSucMutLiveData.observe(this) { success ->
            newToast("增加完成")
            // Reports success to the launching screen before closing it.
            setResult(Activity.RESULT_OK)
            finish()
        }

        /// 判断是否已经绑定面容ID
        viewModel.isBindFaceMutLiveData.observe(this) {
            // An unbound face cancels the result and shows a dialog. The camera stays open behind
            // it.
            if (!it) {
                setResult(Activity.RESULT_CANCELED)
                TipDialog.newInstance("您没有设置过面容登录，请使用其它方式登录")
                    .show(supportFragmentManager, "dialog_tip")
            }
        }
        viewModel.faceLoginSucMutableLiveData.observe(this) {
            if (it) {
                // A successful login opens the Flutter screen and then clears the collected
                // activities.
                FlutterInteractionActivity.toNav(this)
                ActivityCollector.clearActivities()
            } else {
                newToast("面容未识别")
            }
        }
    }

    private fun openCameraX() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The provider future completes asynchronously. Its listener runs on the main executor,
        // the thread where use cases are bound.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            bindCameraX(cameraProvider)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCameraX(cameraProvider: ProcessCameraProvider) {
        // Without a front camera, imageCapture is never created, so capture taps have no effect.
        if (!cameraProvider.hasCamera(lensFacing)) {
            newToast("相机不可用")
            return
        }
        val metrics = resources.displayMetrics
        aspectRatio(metrics.widthPixels, metrics.heightPixels)

        // Preview
        val preview = Preview.Builder()
            .setTargetRotation(Surface.ROTATION_0)
            .setTargetResolution(Size(480, 640))
            .build()
        // ImageCapture
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetResolution(Size(480, 640))
            // Set initial target rotation
            .setTargetRotation(Surface.ROTATION_0)
            .build()

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        // Both use cases target 480x640 at ROTATION_0 and are bound to this activity's lifecycle,
        // so the camera starts and stops with it.
        cameraProvider.bindToLifecycle(
            this, lensFacing, imageCapture, preview
        )

        // The preview is attached to the view after binding, and frames start to appear once the
        // surface is ready.
        preview.setSurfaceProvider(previewView.surfaceProvider)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Marks the result as cancelled before the default back handling closes the activity.
            setResult(Activity.RESULT_CANCELED)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The executor is shut down before super.onDestroy.
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    private fun aspectRatio(width: Int, height: Int): Int {
        return 0
    }
}
