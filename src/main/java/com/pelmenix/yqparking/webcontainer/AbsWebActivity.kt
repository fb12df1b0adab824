package com.pelmenix.yqparking.webcontainer

import android.Manifest
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.pelmenix.audio.AudioActivity
import com.pelmenix.core.fileselector.FileSelector
import com.pelmenix.core.widget.SimpleToolbar
import com.pelmenix.video.VideoCaptureActivity
import com.pelmenix.web.jsbridge.BridgeWebView
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.dialog.PermissionDescDialogFragment
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.permissionx.guolindev.PermissionX

import java.io.File

abstract class AbsWebActivity : AppCompatActivity() {

    /**
     * The two maps are inverses of each other, so a MIME pattern can be shown as a dialog label
     * and the chosen label turned back into a pattern.
     */
    companion object {
        //常量
        const val WEB_URL = "WEB_URL"
        /**
         * Read with getBoolean, so an absent extra reads as false whenever the intent has any
         * extras at all.
         */
        const val WEB_OPEN_NAVIGATION_BAR = "WEB_OPEN_NAVIGATION_BAR"
        const val FILE_REQUEST_CODE = 8001
        const val ALL_FILE_REQUEST_CODE = 8002
        private const val IMAGE_MEDIA_TYPE = "image/*"
        private const val VIDEO_MEDIA_TYPE = "video/*"
        private const val AUDIO_MEDIA_TYPE = "audio/*"
        private const val FILE_MEDIA_TYPE = "*/*"

        private const val IMAGE_MEDIA_TYPE_TXT = "图片"
        private const val VIDEO_MEDIA_TYPE_TXT = "摄像"
        private const val AUDIO_MEDIA_TYPE_TXT = "录音"
        private const val FILE_MEDIA_TYPE_TXT = "文件"

        private val MEDIA_TYPES = mapOf(
            IMAGE_MEDIA_TYPE to IMAGE_MEDIA_TYPE_TXT,
            VIDEO_MEDIA_TYPE to VIDEO_MEDIA_TYPE_TXT,
            AUDIO_MEDIA_TYPE to AUDIO_MEDIA_TYPE_TXT,
            FILE_MEDIA_TYPE to FILE_MEDIA_TYPE_TXT
        )

        /**
         * Has one more entry than MEDIA_TYPES: the capture label also maps back to
         * IMAGE_MEDIA_TYPE. Choosing it therefore re-enters the image branch, which opens the
         * camera when capture is enabled.
         */
        private val MEDIA_TYPES_TXT = mapOf(
            IMAGE_MEDIA_TYPE_TXT to IMAGE_MEDIA_TYPE,
            VIDEO_MEDIA_TYPE_TXT to VIDEO_MEDIA_TYPE,
            AUDIO_MEDIA_TYPE_TXT to AUDIO_MEDIA_TYPE,
            FILE_MEDIA_TYPE_TXT to FILE_MEDIA_TYPE,
            "拍照" to IMAGE_MEDIA_TYPE
        )
    }

    internal val webView by lazy { findViewById<BridgeWebView>(R.id.bridge_web) }

    /**
     * Holds the pending WebView callback between onShowFileChooser and the asynchronous result. It
     * is set back to null once answered, so a later result for the same request does nothing.
     */
    internal var filePathCallback: ValueCallback<Array<Uri>>? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_web)
        val webUrl: String?
        val openNavigationBar: Boolean?
        val barTitle: String?
        intent.apply {
            webUrl = extras?.getString(WEB_URL)
            // Null only when the intent has no extras at all; otherwise a missing key reads as
            // false.
            openNavigationBar = extras?.getBoolean(WEB_OPEN_NAVIGATION_BAR)
            barTitle = extras?.getString("title")
        }

        // Bundled asset pages skip the loading indicator, since onProgressChanged would hide it
        // almost at once anyway.
        if (webUrl?.startsWith("file:///android_asset/") == true) {
            hideProgress()
        }

        val toolbar: SimpleToolbar = findViewById(R.id.toolbar)
        if (openNavigationBar == true) {
            toolbar.visibility = View.INVISIBLE
        }

        if (!barTitle.isNullOrEmpty()) {
            toolbar.setTitle(barTitle)
        }

        // Covers both a null and an empty address; the activity closes before any WebView setup.
        // That makes the !! on the next branch safe to evaluate.
        if (TextUtils.isEmpty(webUrl)) {
            finish()
            return
        }

        when {
            // The payment or login scheme is handed to whichever app handles it via ACTION_VIEW.
            // If none is installed, startActivity throws, the toast is shown, and the activity
            // closes either way.
            webUrl!!.startsWith("alipays://platformapi") -> {//支付宝登录信息鉴权，判断是否安装了支付宝
                try {
                    val intent2 = Intent()
                    intent2.action = Intent.ACTION_VIEW
                    intent2.data = Uri.parse(webUrl)
                    startActivity(intent2)
                } catch (e: Exception) {//如果没有安装，请设置
                    Toast.makeText(applicationContext, "未安装支付宝app", Toast.LENGTH_SHORT).show()
                }
                finish()
                return
            }
            webUrl.startsWith("weixin://") -> {
                try {
                    val intent2 = Intent()
                    intent2.action = Intent.ACTION_VIEW
                    intent2.data = Uri.parse(webUrl)
                    startActivity(intent2)
                } catch (e: Exception) {//如果没有安装，请设置
                    Toast.makeText(applicationContext, "未安装微信app", Toast.LENGTH_SHORT).show()
                }
                finish()
                return
            }
        }
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true

        webSettings.setSupportZoom(false)
        webSettings.databaseEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Local file loading is on, but pages loaded from file URLs cannot reach other origins or
        // other files.
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true

        // Mirrors the back-key handling in onKeyDown: step back through history first, close only
        // when there is none.
        toolbar.setLeftContainer {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // 仅在传入的标题为空字符串时使用网页标题
                if (barTitle?.isEmpty() == true && title != null) {
                    if (!webView.url!!.contains(title)) {
                        toolbar.setTitle(title)
                    }
                }
                toolbar.visibility = if (intent.extras?.getBoolean(WEB_OPEN_NAVIGATION_BAR) == true) View.VISIBLE else View.GONE
            }

            // For API 21 and above
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Saved before any branch runs, because every later path answers or clears this
                // field instead of the parameter.
                this@AbsWebActivity.filePathCallback = filePathCallback
                val acceptType: Array<String> = fileChooserParams.acceptTypes
                if (acceptType.isNotEmpty()) {
                    val acceptTypes: Array<String> = if (fileChooserParams.acceptTypes.size > 1) {
                        fileChooserParams.acceptTypes
                    } else {
                        fileChooserParams.acceptTypes[0].split(",").toTypedArray()
                    }
                    // A page with no accept attribute usually yields [""]. That reaches the
                    // single-type overload and falls into the generic file picker branch.
                    if (acceptTypes.size == 1) {
                        selectMediaFile(acceptTypes[0], fileChooserParams.mode, fileChooserParams.isCaptureEnabled)
                    } else {
                        selectMediaFile(acceptTypes, fileChooserParams.mode, fileChooserParams.isCaptureEnabled)
                    }
                } else {
                    clearFilePathCallback()
                }
                // Returning true tells the WebView this activity owns the callback and will answer
                // it later.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // 仅授予用户已允许本应用使用的相机、麦克风
                    val resources = request.resources.filter {
                        // Grants only the capture resources whose matching app permission is
                        // already held. For example, a request for video and audio while only
                        // CAMERA is granted grants just RESOURCE_VIDEO_CAPTURE. Any other resource
                        // type never passes the filter.
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && PermissionX.isGranted(this@AbsWebActivity, CAMERA) ||
                            it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && PermissionX.isGranted(this@AbsWebActivity, RECORD_AUDIO)
                    }
                    if (resources.isEmpty()) request.deny() else request.grant(resources.toTypedArray())
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The indicator is hidden once the page passes 80 percent rather than waiting for
                // 100.
                if (newProgress > 80) {
                    hideProgress()
                }
            }
        }


        // The download starts only if WRITE_EXTERNAL_STORAGE is granted; on denial nothing happens
        // and no message is shown.
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            PermissionX.init(this).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        downloadBySystem(url, contentDisposition, mimeType)
                    }
                }
        }
        // Runs before loadUrl, so subclass handlers are already registered when the page starts
        // executing.
        registerHandlers(webView)
        // Payment pages on this host are loaded with an extra Referer header; all other addresses
        // load without extra headers.
        if (webUrl.contains("wx.tenpay.com")) {// 微信手机支付需要添加Referer字段
            val map: MutableMap<String, String> = HashMap<String, String>()
            map["Referer"] = "https://parking.example"
            webView.loadUrl(webUrl, map)
        } else {
            webView.loadUrl(webUrl)
        }
    }

    abstract fun registerHandlers(webView: BridgeWebView?)

    private fun downloadBySystem(
        url: String,
        contentDisposition: String,
        mimeType: String
    ) { // 指定下载地址
        // The request is queued to run over Wi-Fi only and is blocked on metered networks. A
        // notification is shown while it runs and after it completes.
        val request = DownloadManager.Request(Uri.parse(url))
        // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
        request.allowScanningByMediaScanner()
        // 设置通知的显示类型，下载进行时和完成后显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // 不允许在计费流量下下载
        request.setAllowedOverMetered(false)
        // 允许漫游时下载
        request.setAllowedOverRoaming(true)
        // 允许下载的网路类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        // 设置下载文件保存的路径和文件名
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // 添加一个下载任务
        downloadManager.enqueue(request)
    }

    /**
     * Back is always consumed here. It either steps the WebView back or finishes, so it never
     * reaches the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Handles one MIME pattern. Each known pattern asks for permissions first and answers the
     * callback later. Any unknown pattern, such as "application/pdf", falls through to the final
     * clear so the page receives null.
     */
    private fun selectMediaFile(acceptType: String, mode: Int, isEnableCapture: Boolean) {
        when (acceptType) {
            IMAGE_MEDIA_TYPE -> {
                // With capture enabled, images come straight from the camera; otherwise the
                // gallery picker is used.
                if (isEnableCapture) {
                    requestPermission("相机和存储", "需要调用您的相机拍摄照片，用于维护个人信息，车辆信息，投诉建议反馈等功能。", listOf(
                        WRITE_EXTERNAL_STORAGE,
                        CAMERA)
                    ) { allGranted ->
                        if (allGranted) {
                            openCamera()
                        } else {
                            clearFilePathCallback()
                        }
                    }
                    return
                }
                requestPermission("相机和存储", "需要访问您的设备上的照片或者调用相机拍摄照片，用于维护个人信息，车辆信息，投诉建议反馈等功能", listOf(
                    CAMERA,
                    WRITE_EXTERNAL_STORAGE)
                ) { allGranted ->
                    if (allGranted) {
                        openGallery()
                    } else {
                        clearFilePathCallback()
                    }
                }
                return
            }
            VIDEO_MEDIA_TYPE -> {
                requestPermission("相机、录音、存储", "该功能需要相机和存储权限，否则无法正常使用", listOf(
                    RECORD_AUDIO,
                    WRITE_EXTERNAL_STORAGE,
                    CAMERA)
                ) { allGranted ->
                    if (allGranted) {
                        // Both recorder screens report back through onActivityResult under
                        // FILE_REQUEST_CODE.
                        VideoCaptureActivity.start(this, FILE_REQUEST_CODE)
                    } else {
                        clearFilePathCallback()
                    }
                }
                return
            }
            AUDIO_MEDIA_TYPE -> {
                requestPermission("录音、存储", "该功能需要录音和存储权限，否则无法正常使用", listOf(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
                ) { allGranted ->
                    if (allGranted) {
                        AudioActivity.start(this, FILE_REQUEST_CODE)
                    } else {
                        clearFilePathCallback()
                    }
                }
                return
            }
            // The empty string is matched here so inputs without an accept filter still open the
            // system picker for any openable content.
            FILE_MEDIA_TYPE, "" -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                startActivityForResult(intent, ALL_FILE_REQUEST_CODE)
                return
            }
        }
        clearFilePathCallback()
    }

    /**
     * 请求权限
     */
    private fun requestPermission(
        name: String,
        reason: String,
        permissions: List<String>,
        callback: (Boolean) -> Unit
    ) {
        // Deferred until the activity is resumed so the explanation and permission dialogs are not
        // started while it is in the background.
        lifecycleScope.launchWhenResumed {
            PermissionX.init(this@AbsWebActivity).permissions(permissions).explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList, beforeRequest ->
                    if (beforeRequest) {// 申请权限之前。会在每次申请权限时回调
                        scope.showRequestReasonDialog(
                            PermissionDescDialogFragment.newInstance(
                                name, reason,
                                ArrayList(deniedList), false
                            )
                        )
                    }
                }.onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(
                        PermissionDescDialogFragment.newInstance(
                            name, reason,
                            ArrayList(deniedList), true
                        )
                    )
                }.request { allGranted, _, _ ->
                    callback(allGranted)
                }
        }
    }

    private fun selectMediaFile(acceptTypes: Array<String>, mode: Int, isEnableCapture: Boolean) {
        val acceptTypesTxt: Array<String?> = arrayOfNulls(acceptTypes.size)
        acceptTypes.forEachIndexed { index, s ->
            if (null != MEDIA_TYPES[s]) {
                // When capture is on, the image entry is labelled with the capture label; it still
                // maps back to IMAGE_MEDIA_TYPE.
                if (s == IMAGE_MEDIA_TYPE && isEnableCapture) {
                    acceptTypesTxt[index] = "拍照"
                } else {
                    acceptTypesTxt[index] = MEDIA_TYPES[s]
                }
            } else {
                acceptTypesTxt[index] = FILE_MEDIA_TYPE_TXT
            }
        }
        val dialogListener: DialogInterface.OnClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                dialog?.dismiss()
                // The !! holds because every label written above is a key of MEDIA_TYPES_TXT.
                val acceptType: String = MEDIA_TYPES_TXT[acceptTypesTxt[which]]!!
                selectMediaFile(acceptType, mode, isEnableCapture)
            }

        // The dialog cannot be cancelled by tapping outside it, so the page callback is only
        // released by a choice or by the negative button.
        val builder = AlertDialog.Builder(this)
            .setTitle("选择文件")
            .setCancelable(false)
            .setNegativeButton("取消") { dialog, _ ->
                dialog?.dismiss()
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
            .setItems(acceptTypesTxt, dialogListener)
        builder.show()
    }

    private fun openGallery() {
        FileSelector.openGallery(this).forResult(object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: java.util.ArrayList<LocalMedia>) {
                // Pre-filled with Uri.EMPTY. Picked items with an empty path keep that
                // placeholder, so the array length always matches the selection count.
                val results: Array<Uri> = Array(result.size) { Uri.EMPTY }
                // An empty selection is reported as null rather than as an empty array.
                if (result.size == 0) {
                    this@AbsWebActivity.clearFilePathCallback()
                    return
                }
                result.forEachIndexed { index, media ->
                    if (media.availablePath.isNotEmpty()) {
                        results[index] = getUriByFile(File(media.availablePath))
                    }
                }
                // The field is not reset here, unlike in clearFilePathCallback.
                filePathCallback?.onReceiveValue(results)
            }

            override fun onCancel() {
                this@AbsWebActivity.clearFilePathCallback()
            }
        })
    }

    private fun openCamera() {
        FileSelector.openCamera(this).forResult(object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: ArrayList<LocalMedia>) {
                val results: Array<Uri> = Array(result.size) { Uri.EMPTY }
                if (result.size == 0) {
                    this@AbsWebActivity.clearFilePathCallback()
                    return
                }
                result.forEachIndexed { index, media ->
                    results[index] = getUriByFile(File(media.availablePath))
                }
                filePathCallback?.onReceiveValue(results)
            }
            override fun onCancel() {
                this@AbsWebActivity.clearFilePathCallback()
            }
        })
    }

    /**
     * Looks the bar up on each call and tolerates its absence from the layout.
     */
    fun hideProgress() {
        val progressBar: View? = findViewById<View>(R.id.progress_bar)
        progressBar?.visibility = View.GONE
    }

    /**
     * Answering with null tells the WebView the chooser ended without a file. The field is then
     * dropped so the same callback is not answered twice.
     */
    internal fun clearFilePathCallback() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
    }

    open fun getUriByFile(file: File): Uri {
        val uri = Uri.fromFile(file)
        return uri
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results under FILE_REQUEST_CODE are expected to carry the recorded file's path as a
        // string extra named "file_path".
        if (requestCode == FILE_REQUEST_CODE) {
            // A cancelled or empty result still answers the page with null, so the file input does
            // not stay pending.
            if (resultCode != RESULT_OK || null == data) {
                clearFilePathCallback()
                return
            }
            if (null != filePathCallback) {
                val results: Array<Uri> = arrayOf(getUriByFile(File(data.getStringExtra("file_path")!!)))
                filePathCallback!!.onReceiveValue(results)
            }
        }
        // The generic picker returns a content URI in data, which is passed to the page as is.
        if (requestCode == ALL_FILE_REQUEST_CODE) {
            if (resultCode != RESULT_OK || null == data) {
                clearFilePathCallback()
                return
            }
            if (null != filePathCallback) {
                val results: Array<Uri> = arrayOf(data.data!!)
                filePathCallback!!.onReceiveValue(results)
            }
        }
    }

    protected override fun onDestroy() {
        // The WebView is removed from its container before destroy so it is no longer attached to
        // the view hierarchy when torn down.
        val container: ViewGroup = findViewById(R.id.fl_web_container)
        val web = webView
        container.removeAllViews()
        web.destroy()
        super.onDestroy()
    }
}
