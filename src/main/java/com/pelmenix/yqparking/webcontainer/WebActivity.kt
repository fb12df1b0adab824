/*
 * Hosts a bridge-enabled web page and maps named JavaScript calls to native work: clipboard,
 * dialing, location, camera and gallery capture, speech input, map navigation, payment and a
 * WeChat login code. Each handler gets the page's data string and a CallBackFunction. Quick
 * handlers answer at once. Scan, location and virtual-photo requests park their callback in a
 * field, and onActivityResult or the location listener later answers and clears it. Location
 * requests go through checkLocation, which asks for permission before getLocation starts the
 * shared LocationMgr. onDestroy answers any callback still parked with an empty result and
 * releases the location, payment and WeChat hooks.
 */
package com.pelmenix.yqparking.webcontainer

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.alibaba.android.arouter.launcher.ARouter
import com.pelmenix.barcodescanner.CaptureNewActivity
import com.pelmenix.core.fileselector.FileSelector
import com.pelmenix.core.utils.DeviceInfo
import com.pelmenix.core.utils.ImageCompress
import com.pelmenix.core.utils.Logger
import com.pelmenix.core.utils.StatusBar
import com.pelmenix.core.utils.dialPhone
import com.pelmenix.core.utils.px2dp
import com.pelmenix.core.widget.SimpleToolbar
import com.pelmenix.location.GDLocClient
import com.pelmenix.location.LocationData
import com.pelmenix.location.LocationListener
import com.pelmenix.location.LocationMgr
import com.pelmenix.speech.SpeechRecognition
import com.pelmenix.unifypay.UnifyPaySdk
import com.pelmenix.video.PictureCaptureActivity
import com.pelmenix.web.jsbridge.BridgeHandler
import com.pelmenix.web.jsbridge.BridgeWebView
import com.pelmenix.web.jsbridge.CallBackFunction
import com.pelmenix.widget.dailog.LoadingDialogFragment
import com.pelmenix.wxsdk.WeChatObservable
import com.pelmenix.wxsdk.WeChatObserver
import com.pelmenix.wxsdk.WeChatSdk
import com.pelmenix.yqparking.AndroidBug5497Workaround
import com.pelmenix.yqparking.MapNavUtil
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.dialog.LocationPermissionDialogFragment
import com.pelmenix.yqparking.dialog.MapNavDialogFragment
import com.pelmenix.yqparking.dialog.MapNavModeDialogFragment
import com.pelmenix.yqparking.dialog.NavLocationPermissionDialogFragment
import com.pelmenix.yqparking.dialog.PermissionDescDialogFragment
import com.pelmenix.yqparking.ui.FlutterInteractionActivity
import com.pelmenix.yqparking.ui.PlateOcrUtil
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.permissionx.guolindev.PermissionX
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Overrides registerHandlers to attach its handlers to the BridgeWebView. The nullable fields
 * below hold callbacks whose results arrive after the handler call has returned.
 */
class WebActivity : AbsWebActivity() {
    /**
     * Callback of scanCode, kept until onActivityResult receives scanRequestCode and cleared after
     * it is answered. It is null while no scan is pending.
     */
    private var scanFunction: CallBackFunction? = null
    /**
     * Callback of the latest getLocation or getLocationWithType call. DefaultLocationListener, a
     * refused permission or onDestroy answers it and sets it back to null. checkLocation answers
     * an older one with "{}" before replacing it.
     */
    private var locateFunction: CallBackFunction? = null
    /**
     * Callback of takePhotoWithVirtual. It is answered with a base64 data URI, or with an empty
     * string, once virtualPhotoRequestCode comes back or the permission is refused.
     */
    private var virtualPhotoFunction: CallBackFunction? = null

    /**
     * onActivityResult uses these request codes to route a result to the matching parked callback.
     * They must differ from each other and from 10, which that method handles separately.
     */
    private val scanRequestCode = 1001
    private val virtualPhotoRequestCode = 1002
    /**
     * Created on the first enableImmersiveMode "true" call and afterwards only toggled through
     * setUseStatusHeight, so assistActivity runs once per activity.
     */
    private var androidBug5497Workaround: AndroidBug5497Workaround? = null
    /**
     * Both permissions are requested together before the virtual camera starts. If either is
     * refused, the page gets an empty string.
     */
    private val photoPermission = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Sets the default non-immersive look: white status and navigation bars. The "false" branch of
     * enableImmersiveMode restores this look.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBar.lightStatusBar(this, true)
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.WHITE
    }

    /**
     * Lets page content draw under a transparent status bar and hides the toolbar. A bottom margin
     * equal to DeviceInfo.getNavigationHeight() keeps the web container clear of the navigation
     * bar whenever one is present.
     */
    private fun useImmersiveMode() {
        // LAYOUT_FULLSCREEN lays the content out behind the status bar.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the transparent statusBarColor to take
        // effect.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT

        //底部导航栏
        val flWebContainer: ViewGroup = findViewById(R.id.fl_web_container)
        // The cast assumes fl_web_container's parent gives it MarginLayoutParams; any other params
        // type makes the cast throw ClassCastException.
        val webContainerLayoutParams: MarginLayoutParams =
            flWebContainer.layoutParams as MarginLayoutParams
        // Sets the first margin from the current device state. Each branch writes only when the
        // margin is wrong, so repeated calls trigger no extra layout pass.
        if (DeviceInfo.isNavigationBarExist(this@WebActivity)) {
            if (webContainerLayoutParams.bottomMargin == 0) {
                webContainerLayoutParams.bottomMargin = DeviceInfo.getNavigationHeight()
                flWebContainer.layoutParams = webContainerLayoutParams
                flWebContainer.requestLayout()
            }
        } else {
            if (webContainerLayoutParams.bottomMargin > 0) {
                webContainerLayoutParams.bottomMargin = 0
                flWebContainer.layoutParams = webContainerLayoutParams
                flWebContainer.requestLayout()
            }
        }
        // Checks again on every insets dispatch, because the navigation bar can appear or hide
        // after this runs. A bottom system-bar inset equal to the navigation height counts as a
        // visible bar. Example: inset 126 with navigation height 126 sets a 126 px margin, while
        // inset 0 clears it.
        ViewCompat.setOnApplyWindowInsetsListener(
            window.decorView
        ) { v, insets ->
            if (insets != null &&
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom ==
                DeviceInfo.getNavigationHeight()
            ) {
                // The params are read again here instead of reusing the outer value, so any change
                // made to the container since the listener was set is seen.
                val webContainerLayoutParams: MarginLayoutParams =
                    flWebContainer.layoutParams as MarginLayoutParams
                if (webContainerLayoutParams.bottomMargin == 0) {
                    webContainerLayoutParams.bottomMargin = DeviceInfo.getNavigationHeight()
                    flWebContainer.layoutParams = webContainerLayoutParams
                    flWebContainer.requestLayout()
                }
            } else {
                val webContainerLayoutParams: MarginLayoutParams =
                    flWebContainer.layoutParams as MarginLayoutParams
                if (webContainerLayoutParams.bottomMargin > 0) {
                    webContainerLayoutParams.bottomMargin = 0
                    flWebContainer.layoutParams = webContainerLayoutParams
                    flWebContainer.requestLayout()
                }
            }
            // Passes the insets on to the default handling so the decor view and its children
            // still receive them.
            ViewCompat.onApplyWindowInsets(v, insets)
        }
        StatusBar.lightStatusBar(this@WebActivity, true)
        // The toolbar stays hidden in immersive mode. The "false" branch of enableImmersiveMode
        // shows it again only when the intent asks for it.
        findViewById<SimpleToolbar>(R.id.toolbar).visibility = View.GONE
    }

    /**
     * Registers every named handler on the bridge; with a null view the page gets no native
     * handlers. Each handler receives the page's raw data string and a callback that carries the
     * answer back.
     */
    override fun registerHandlers(webView: BridgeWebView?) {
        if (webView == null) return
        //获取用户信息
        val getUser = BridgeHandler { data, function ->
            wrapJsonException(data) {
                // 校验AUTHCODE合法性
                if (it.optString("authCode") == "YOUR_AUTH_CODE") {
                    //存在与sharedPrefence中
                    val userInfo = getSharedPreferences(
                        "FlutterSharedPreferences",
                        MODE_PRIVATE
                    ).getString("flutter.userInfo", "{}")
                    // Reached only when the page's authCode equals the fixed string above. The
                    // stored JSON is passed through unparsed, and a missing key yields "{}".
                    function.onCallBack(
                        userInfo
                    )
                } else {
                    // Any other or missing authCode gets an error object instead of user data. A
                    // body that is not JSON never reaches here, because wrapJsonException shows a
                    // toast and sends no answer.
                    function.onCallBack("{\"errorInfo\": \"未授权\"}")
                }
            }
        }
        // getUserInfo answers as getUser does, under the same auth code.
        webView.registerHandler("getUserInfo") { data, function ->
            getUser.handler(data, function)
            Logger.e("WebActivity", "getUserInfo")
        }
        // The same handler instance is registered directly under getUser, so both names run the
        // same code.
        webView.registerHandler("getUser", getUser)

        webView.registerHandler("getToken") { data, function -> }

        //复制内容到粘贴板
        webView.registerHandler("setPrimaryClip") { data, function ->
            //拿到Manager
            val clipboard =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            //将文本内容放到系统剪贴板里。
            clipboard.setPrimaryClip(ClipData.newPlainText(null, data))
        }

        //打开沉浸式状态栏
        webView.registerHandler("enableImmersiveMode") { data, function ->
            //启用
            if (data == "true") {
                //修改页面被键盘顶上去的问题
                if (androidBug5497Workaround == null) {
                    // The first enable attaches the keyboard workaround. Later enables only switch
                    // it back to counting the status bar height.
                    androidBug5497Workaround =
                        AndroidBug5497Workaround.assistActivity(this@WebActivity)
                } else {
                    androidBug5497Workaround?.setUseStatusHeight(true)
                }
                useImmersiveMode()
            } else {
                //不启用
                //取消修改页面被键盘顶上去的问题
                androidBug5497Workaround?.setUseStatusHeight(false)
                // Brings back the onCreate look: visible system bars with white status and
                // navigation bars.
                window.apply {
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                    statusBarColor = Color.WHITE
                    navigationBarColor = Color.WHITE
                }
                // Removing the insets listener stops useImmersiveMode's margin logic from adding
                // the navigation-bar margin back after it is cleared below.
                ViewCompat.setOnApplyWindowInsetsListener(window.decorView, null)

                // The margin is cleared unconditionally, because content no longer extends under
                // the navigation bar.
                val flWebContainer = findViewById<ViewGroup>(R.id.fl_web_container)
                flWebContainer.run {
                    val layoutParams = this.layoutParams as MarginLayoutParams
                    layoutParams.bottomMargin = 0
                    this.layoutParams = layoutParams
                    this.requestLayout()
                }

                //打开工具栏
                val bundle = intent.extras

                // The toolbar comes back only if the launch extras asked for it, or an earlier
                // showToolbar call wrote "true" into the intent. A missing extra reads as false.
                if (bundle != null && bundle.getBoolean("WEB_OPEN_NAVIGATION_BAR")) {
                    findViewById<SimpleToolbar>(R.id.toolbar).visibility = View.VISIBLE
                }
            }
        }

        //关闭小程序
        webView.registerHandler("exit") { data, function ->
            finish()
        }


        //登出
        webView.registerHandler("logout") { data, function -> }

        //登录
        webView.registerHandler("login") { data, function -> }

        //拨打电话
        webView.registerHandler("makePhoneCall") { data, function ->
            dialPhone(data)
        }

        //获取经纬度_默认GCJ02
        webView.registerHandler("getLocation") { data, function ->
            locationType = "GCJ02"
            // locationType is set before checkLocation so the value reaches the location manager.
            // Plain getLocation always asks for GCJ02 coordinates.
            checkLocation(function)
        }

        // The page's data string is passed on unchanged as the coordinate type for this request.
        webView.registerHandler("getLocationWithType") { data, function ->
            locationType = data
            checkLocation(function)
        }


        //使用虛擬攝像頭進行拍照
        webView.registerHandler("takePhotoWithVirtual") { data, function ->
            virtualPhotoFunction = function
            //先檢查,調用攝像頭權限
            PermissionX.init(this).permissions(*photoPermission).request { allGranted, _, _ ->
                if (allGranted) {
                    // The callback is parked before the permission request because the photo
                    // arrives later through onActivityResult with virtualPhotoRequestCode. The
                    // page's data is forwarded as given to PictureCaptureActivity.
                    PictureCaptureActivity.start(
                        this,
                        data,
                        virtualPhotoRequestCode
                    )
                } else {
                    //權限拒絕返回空
                    function?.onCallBack("")
                    // Cleared after a refusal so onDestroy does not answer the same request a
                    // second time.
                    virtualPhotoFunction = null
                }
            }
        }

        //开启语音识别,返回文字化的结果
        webView.registerHandler("speechRecognition") { data, function ->
            if (speechRecognition == null) {
                // Microphone permission is asked on every call, but the recognizer object is built
                // only once.
                speechRecognition = SpeechRecognition(this@WebActivity)
            }
            PermissionX.init(this).permissions(mutableListOf(Manifest.permission.RECORD_AUDIO))
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        //启动语音识别
                        speechRecognition?.start({
                            // Each recognized result is passed to the page as text. A refused
                            // microphone permission answers an empty string instead.
                            function?.onCallBack(it)
                        })
                    } else {
                        function?.onCallBack("")
                    }
                }
        }

        //修改状态栏颜色
        webView.registerHandler("statusBarColor") { data, function ->
            data?.let {
                // Color.parseColor throws IllegalArgumentException for a string it cannot read;
                // the error is printed and the bar keeps its color. Example: "#FF0000" turns the
                // bar red. No answer is sent either way.
                try {
                    val color = Color.parseColor(it)
                    this@WebActivity.window.statusBarColor = color
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }


        // The choice is written into the activity's intent, so a later enableImmersiveMode "false"
        // restores the same toolbar state.
        webView.registerHandler("showToolbar") { data, function ->
            intent.putExtra("WEB_OPEN_NAVIGATION_BAR", data == "true")
            findViewById<SimpleToolbar>(R.id.toolbar).visibility =
                if (data == "true") View.VISIBLE else View.GONE
        }

        // Looks up the platform's status_bar_height dimension by name and answers it converted by
        // px2dp, as {"statusBarHeight": value}.
        webView.registerHandler("getDeviceInfo") { data, function ->
            val resourceId =
                resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = resources.getDimensionPixelSize(resourceId)
            val json = JSONObject()
            json.put("statusBarHeight", px2dp(statusBarHeight))
            function.onCallBack(json.toString())
        }

        //扫码码
        webView.registerHandler("scanCode") { data, function ->
            scanFunction = function
            // The scan result comes back in onActivityResult under scanRequestCode, which answers
            // scanFunction.
            val intent = Intent(this@WebActivity, CaptureNewActivity::class.java)
            startActivityForResult(intent, scanRequestCode)
        }

        webView.registerHandler("wxShare") { data, function -> }

        //在新页面中打开链接
        webView.registerHandler("openBrowser") { data, function ->
            try {
                // Only the value "1" turns the new page's toolbar on. Example:
                // "...?openNavigationBar=1" gives true, while any other value or a missing
                // parameter gives false.
                val openNavigationBar =
                    Uri.parse(data).getQueryParameter("openNavigationBar") == "1"
                // Opens another web container through the ARouter path with the full URL. Routing
                // or parse errors are printed, and the page gets no answer.
                ARouter.getInstance().build("/biz_web/WebActivity")
                    .withString("WEB_URL", data)
                    .withBoolean("WEB_OPEN_NAVIGATION_BAR", openNavigationBar)
                    .navigation()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs only when MapNavUtil reports a navigation app. The data must carry numeric oLat,
        // oLng, dLat and dLng, string oName and dName, and an integer mode; a missing key or bad
        // JSON shows a toast instead. No answer is sent to the page in any branch.
        webView.registerHandler("mapNav") { data, function ->
            if (MapNavUtil.hasInstalled(this)) {
                try {
                    val jData = JSONObject(data)
                    val oLatValue = jData.getDouble("oLat")
                    val oLgtValue = jData.getDouble("oLng")
                    val oNameValue = jData.getString("oName")
                    val dLatValue = jData.getDouble("dLat")
                    val dLgtValue = jData.getDouble("dLng")
                    val dNameValue = jData.getString("dName")
                    val naviMode = jData.getInt("mode")
                    MapNavDialogFragment.newInstance(
                        oLatValue,
                        oLgtValue,
                        oNameValue,
                        dLatValue,
                        dLgtValue,
                        dNameValue,
                        naviMode
                    )
                        .show(supportFragmentManager, "map_nav")
                } catch (e: java.lang.Exception) {
                    Toast.makeText(applicationContext, "数据传递异常: $data", Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(applicationContext, "没有安装导航软件，请先安装", Toast.LENGTH_SHORT)
                    .show()
            }
        }

        //需要在导航的位置调用授权
        webView.registerHandler("mapNavOrigin") { data, function ->
            val permissionList = arrayListOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
            )
            // Background location exists from Android 10 (API 29). On older versions it is not
            // requested, so allGranted can be true without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            // If any permission is refused, the page gets status 2. When background location is
            // among the refused ones, a dialog fragment is also added, with
            // commitAllowingStateLoss, so the commit does not throw if state was already saved.
            PermissionX.init(this@WebActivity).permissions(permissionList)
                .request { allGranted, _, deniedList ->

                    if (allGranted) {
                        //开始计算，并返回
                        innerMapNav(data, function)
                    } else {
                        if (deniedList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            supportFragmentManager.beginTransaction()
                                .add(NavLocationPermissionDialogFragment(), "nav_dialog")
                                .commitAllowingStateLoss()
                        }
                        function.onCallBack("{\"status\": 2}")
                    }
                }
        }


        //打开微信小程序
        webView.registerHandler("openWXMiniProgram") { data, function ->
            try {
                // userName is required and path is optional. A missing userName or bad JSON is
                // printed and shown in a toast.
                val jsonObject = JSONObject(data)
                val userName = jsonObject.getString("userName")
                val path = if (jsonObject.has("path")) jsonObject.getString("path") else null
                WeChatSdk.openMiniProgram(this, "YOUR_WECHAT_APP_ID", userName, path)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, "数据传递异常: $data", Toast.LENGTH_SHORT)
                    .show()
            }
        }


        // 调起支付
        webView.registerHandler("openPayment") { data, function ->
            toPay(data, function)
        }

        // Asks for camera and storage behind an explanation dialog, then lets the user pick a
        // gallery image. The image is encoded off the main thread and sent to PlateOcrUtil. Cancel
        // and refusal each answer with PlateOcrUtil's own result strings.
        webView.registerHandler("scanPlate") { _, function ->
            //校验权限：CAMERA STORAGE
            val permissionName =
                "相机和存储"
            val permissionDesc =
                "需要访问您的设备上的照片或者调用相机拍摄照片，用于维护个人信息，车辆信息，投诉建议反馈等功能"

            PermissionX.init(this)
                .permissions(
                    arrayListOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList, beforeRequest ->
                    if (beforeRequest) {
                        scope.showRequestReasonDialog(
                            PermissionDescDialogFragment.newInstance(
                                permissionName,
                                permissionDesc,
                                ArrayList(deniedList),
                                false
                            )
                        )
                    }
                }
                .onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(
                        PermissionDescDialogFragment.newInstance(
                            permissionName,
                            permissionDesc,
                            ArrayList(deniedList),
                            true
                        )
                    )
                }
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        FileSelector.openGallery(this)
                            .forResult(object : OnResultCallbackListener<LocalMedia> {

                                // Uses the compressed copy when present, otherwise the real path.
                                // first() throws NoSuchElementException if the list is empty.
                                override fun onResult(result: ArrayList<LocalMedia>) {
                                    //调用OCR
                                    val path =
                                        result.first().compressPath ?: result.first().realPath
                                    //开始编码
                                    lifecycleScope.launchWhenResumed {
                                        // launchWhenResumed holds the work while the activity is
                                        // not resumed, for example while the gallery screen is
                                        // still on top. Base64 encoding runs on the IO dispatcher.
                                        val base64Image = withContext(Dispatchers.IO) {
                                            PlateOcrUtil.imageToBase64(path)
                                        }

                                        //拿到base64
                                        val ocrData = PlateOcrUtil.ocrRequest(base64Image)
                                        // Whatever ocrRequest returns is forwarded to the page
                                        // unchanged.
                                        function.onCallBack(ocrData)
                                    }
                                }


                                override fun onCancel() {
                                    function.onCallBack(PlateOcrUtil.ocrCancelResult())
                                }

                            })
                    } else {
                        function.onCallBack(PlateOcrUtil.ocrFailResult())
                    }
                }
        }


        // Starts WeChat authorization and registers an observer for the response. The answer is
        // JSON of the form {"code": "abc", "errCode": 0}: the code is quoted and errCode is
        // numeric.
        webView.registerHandler("getWXAuthCode") { data, function ->
            //拉起微信，
            WeChatSdk.sendAuth(this, "YOUR_WECHAT_APP_ID")
            //监听授权结果，返回code和errCode
            WeChatObservable.instance.setObserver(object : WeChatObserver {
                override fun onResp(resp: BaseResp) {
                    (resp as SendAuth.Resp).run {
                        function.onCallBack("{\"code\": \"$code\",\"errCode\": $errCode}")
                    }
                }
            })
        }


        //原生跳flutter页面
        webView.registerHandler("toModule") { data, function ->
            wrapJsonException(data) {
                // The page's name field selects the Flutter module to open; a missing field gives
                // an empty string.
                FlutterInteractionActivity.toModule(this, it.optString("name"))
            }
        }


    }

    /**
     * Created on the first granted location request, kept for the activity's life and destroyed in
     * onDestroy.
     */
    private var locationMgr: LocationMgr? = null
    /**
     * Both location handlers set this before each request. checkLocation and getLocation push it
     * to locationMgr.
     */
    private var locationType: String = "WGS84"

    /**
     * Holds the activity weakly so the long-lived LocationMgr listener does not keep a finished
     * activity in memory. Results for a collected or finishing activity are dropped.
     */
    class DefaultLocationListener(activity: WebActivity) : LocationListener {
        private val activityWeakRef = WeakReference(activity)

        /**
         * Answers the parked locateFunction once and then clears it, so later updates are ignored
         * until the next request. Success yields latitude, longitude, address and adCode; failure
         * yields "{}".
         */
        override fun onLocationChange(location: LocationData) {
            val activity = activityWeakRef.get()
            if (activity == null || activity.isFinishing) {
                return
            }

            if (location.success) {
                val json = JSONObject()
                json.put("latitude", location.lat)
                json.put("longitude", location.lng)
                json.put("address", location.address)
                json.put("adCode", location.adCode)
                activity.locateFunction?.onCallBack(json.toString())
            } else {
                activity.locateFunction?.onCallBack("{}")
            }
            activity.locateFunction = null
        }
    }


    /**
     * Parses data and runs block with the resulting object. Any exception from parsing or from
     * inside block shows a toast, and the page gets no answer.
     */
    private fun wrapJsonException(data: String?, block: (data: JSONObject) -> Unit) {
        try {
            val jsonObject = JSONObject(data)
            block.invoke(jsonObject)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "传输传递异常: $data", Toast.LENGTH_SHORT
            )
                .show()
        }
    }


    /**
     * A null data becomes "{}" and fails on the first getDouble, which ends in the toast. The
     * dialog's callback answers status 1 on arrival, and status 2 on route failure or when
     * navigation is left.
     */
    private fun innerMapNav(data: String?, function: CallBackFunction) {
        try {
            val jData = JSONObject(data ?: "{}")
            val oLatValue = jData.getDouble("oLat")
            val oLgtValue = jData.getDouble("oLng")
            val oNameValue = jData.getString("oName")
            val dLatValue = jData.getDouble("dLat")
            val dLgtValue = jData.getDouble("dLng")
            val dNameValue = jData.getString("dName")
            val naviFragment = MapNavModeDialogFragment.newInstance(
                oLatValue,
                oLgtValue,
                oNameValue,
                dLatValue,
                dLgtValue,
                dNameValue
            )

            // Each override calls super first, so NaviInfoAdapter's own handling still runs before
            // the page is answered.
            naviFragment.setNaviInfoCallback(object : MapNavUtil.NaviInfoAdapter() {
                override fun onArriveDestination(p0: Boolean) {
                    super.onArriveDestination(p0)
                    function.onCallBack("{\"status\": 1}")
                }

                override fun onCalculateRouteFailure(p0: Int) {
                    super.onCalculateRouteFailure(p0)

                    function.onCallBack("{\"status\": 2}")
                }

                override fun onExitPage(p0: Int) {
                    super.onExitPage(p0)

                    function.onCallBack("{\"status\": 2}")

                    // dismiss() waits until the activity is resumed, so the fragment transaction
                    // is not committed while the activity is in the background.
                    lifecycleScope.launchWhenResumed {
                        naviFragment.dismiss()
                    }
                }
            })
            naviFragment.show(supportFragmentManager, "inner_mapnav_dialog")
        } catch (e: java.lang.Exception) {
            Toast.makeText(applicationContext, "数据传递异常: $data", Toast.LENGTH_SHORT)
                .show()
        }
    }


    /**
     * Reads type and the optional params.payInfo, then starts the matching payment flow if its app
     * is installed. Result code "0000" counts as success and any other code as failure. An unknown
     * type or a parse error answers failure, while a missing app only shows a toast and sends no
     * answer.
     */
    private fun toPay(data: String?, function: CallBackFunction) {
        try {
            val jData = JSONObject(data ?: "{}")
            //校验需要调起的支付平台
            val typeStr = jData.getString("type")
            // Stays null when params or payInfo is absent. In that case the alipay and weixin
            // branches pass an empty string.
            var payInfo: String? = null
            if (jData.has("params")) {
                jData.getJSONObject("params").run {
                    if (has("payInfo")) {
                        payInfo = getString("payInfo")
                    }
                }
            }

            // 分别调用支付宝、微信和云闪付
            when (typeStr) {
                "alipay" -> {
                    //支付宝
                    if (DeviceInfo.isInstalled(
                            this,
                            "com.eg.android.AlipayGphone"
                        )
                    ) {
                        UnifyPaySdk.payAliPayMiniPro(
                            this,
                            payInfo ?: ""
                        ) { code, _ ->
                            if (code == "0000") {
                                paySuccess(function)
                            } else {
                                payFail(function)
                            }
                        }
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "未安装支付宝，请选择其他支付方式",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                "weixin" -> {
                    //微信
                    if (DeviceInfo.isInstalled(this, "com.tencent.mm")) {
                        UnifyPaySdk.payWX(this, payInfo ?: "") { code, _ ->
                            if (code == "0000") {
                                paySuccess(function)
                            } else {
                                payFail(function)
                            }
                        }
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "未安装微信，请选择其他支付方式",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                "union" -> {
                    //银联
                    if (DeviceInfo.isInstalled(this, "com.unionpay")) {
                        //拿到tn
                        val json = payInfo?.let { JSONObject(it) } ?: JSONObject()
                        // For "union", payInfo is itself a JSON string, and only its tn field is
                        // sent. Example: payInfo {"tn":"123"} passes "123"; a missing payInfo or
                        // tn passes an empty string. A payInfo that is not JSON throws and ends in
                        // payFail.
                        UnifyPaySdk.payCloudQuickPay(this, json.optString("tn")) { code, _ ->
                            if (code == "0000") {
                                paySuccess(function)
                            } else {
                                payFail(function)
                            }
                        }
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "未安云闪付，请选择其他支付方式",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                else -> {
                    payFail(function)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            payFail(function)
        }

    }

    /**
     * These statuses are sent as strings ("0" and "1"), unlike the numeric statuses of the
     * navigation handlers.
     */
    private fun payFail(function: CallBackFunction) {
        function.onCallBack("{\"status\": \"0\"}")
    }

    private fun paySuccess(function: CallBackFunction) {
        function.onCallBack("{\"status\": \"1\"}")
    }


    /**
     * A callback still waiting from an earlier request is answered with "{}" before the new one is
     * parked, so the replaced request is not left unanswered.
     */
    private fun checkLocation(function: CallBackFunction?) {
        // Applies the type now to an existing manager; getLocation applies it again after creating
        // one.
        locationMgr?.setLocationType(locationType)
        val oldFunction = locateFunction
        oldFunction?.onCallBack("{}")
        locateFunction = function
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission request waits until the activity is resumed before it runs.
            lifecycleScope.launchWhenResumed {
                PermissionX.init(this@WebActivity)
                    .permissions(
                        arrayListOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    )
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason { scope, deniedList, beforeRequest ->
                        if (beforeRequest) {
                            scope.showRequestReasonDialog(
                                LocationPermissionDialogFragment.newInstance(
                                    ArrayList(deniedList),
                                    false
                                )
                            )
                        }
                    }
                    .onForwardToSettings { scope, deniedList ->
                        scope.showForwardToSettingsDialog(
                            LocationPermissionDialogFragment.newInstance(
                                ArrayList(deniedList), true
                            )
                        )
                    }
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            // Coarse and fine location must both be granted. Otherwise the page
                            // gets "{}" and the callback is cleared.
                            getLocation()
                        } else {
                            locateFunction?.onCallBack("{}")
                            locateFunction = null
                        }
                    }
            }
        } else {
            getLocation()
        }
    }

    /**
     * Builds the manager around a GDLocClient on the application context and attaches the weak
     * listener only once. Every call then sets the type and calls start.
     */
    private fun getLocation() {
        if (locationMgr == null) {
            locationMgr =
                LocationMgr(GDLocClient(applicationContext))
            locationMgr?.setLocationChangeListener(DefaultLocationListener(this))
        }
        locationMgr?.setLocationType(locationType)
        locationMgr?.start()
    }

    /**
     * Answers each of the three parked bridge callbacks with its empty value so the page is not
     * left waiting. It then releases location, the payment SDK memory and the WeChat observer
     * before the superclass teardown.
     */
    override fun onDestroy() {
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView, null)
        scanFunction?.onCallBack("")
        locateFunction?.onCallBack("{}")
        virtualPhotoFunction?.onCallBack("")
        locationMgr?.destroy()
        UnifyPaySdk.releaseCloudQuickPayMemory()
        WeChatObservable.instance.removeObserver()
        super.onDestroy()
    }

    /**
     * Routes results by request code. A scan answers the scanResult extra, or an empty string when
     * none came back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == scanRequestCode) {
            scanFunction?.onCallBack(data?.getStringExtra("scanResult") ?: "")
            scanFunction = null
        } else if (requestCode == virtualPhotoRequestCode) {
            // A failed or cancelled capture answers an empty string. On success, a loading dialog
            // covers compression on the IO dispatcher, and the page receives a JPEG data URI.
            if (resultCode == RESULT_OK && data != null) {
                lifecycleScope.launch {
                    showLoading()
                    val imageBase64 = withContext(Dispatchers.IO) {
                        // The output_path extra must be present; the !! throws
                        // NullPointerException when it is missing.
                        val outputPath = data.getStringExtra("output_path")
                        "data:image/jpeg;base64," + ImageCompress.compressToBase64(outputPath!!)
                    }
                    virtualPhotoFunction?.onCallBack(imageBase64)
                    virtualPhotoFunction = null
                    hideLoading()
                }
            } else {
                virtualPhotoFunction?.onCallBack("")
                virtualPhotoFunction = null
            }
        } else if (requestCode == 10) {
            // 云闪付支付结果
            var payResult: String? = null
            // Request code 10 reads a "pay_result" extra. "cancel" maps to code 1000 and "success"
            // to 0000; any other value, or a missing extra, maps to 9999. The code is passed to
            // the listener that UnifyPayPlugin holds.
            if (data != null) {
                val extras = data.extras
                if (extras != null) {
                    payResult = extras.getString("pay_result")
                }
            }
            if (payResult != null) {
                when (payResult) {
                    "cancel" -> UnifyPayPlugin.getInstance(this).listener
                        .onResult("1000", "用户取消了云闪付支付")
                    "success" -> UnifyPayPlugin.getInstance(this).listener
                        .onResult("0000", "云闪付支付成功")
                    else -> UnifyPayPlugin.getInstance(this).listener
                        .onResult("9999", "云闪付支付失败")
                }
            } else {
                UnifyPayPlugin.getInstance(this).listener
                    .onResult("9999", "云闪付支付失败")
            }
        } else {
            // Other request codes are left to AbsWebActivity's handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Created on first use and reused. showLoading and hideLoading check whether the dialog is
     * showing, so a repeated call does nothing.
     */
    private var mWaitingDialog: LoadingDialogFragment? = null

    private fun showLoading() {
        if (mWaitingDialog == null) {
            mWaitingDialog = LoadingDialogFragment()
        }
        mWaitingDialog?.let { dialog ->
            if (dialog.dialog?.isShowing == true) return
            // showNow commits at once, so the fragment is already added when the background work
            // starts and when hideLoading later checks it.
            dialog.showNow(supportFragmentManager, "loading")
        }
    }

    private fun hideLoading() {
        mWaitingDialog?.let { dialog ->
            if (dialog.dialog?.isShowing == true) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Created by the first speechRecognition call and reused for later ones.
     */
    private var speechRecognition: SpeechRecognition? = null

}
