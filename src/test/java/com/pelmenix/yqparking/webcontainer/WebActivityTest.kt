/*
 * Drives WebActivity, the app's web container, through its JS bridge and its Android hooks on
 * Robolectric. callAsPage plays a page by invoking the native object the bridge registers, then
 * reads the answer the bridge sent back in its last evaluated script. Answers that come later,
 * after activity results, picker callbacks or location fixes, still show up because the returned
 * list rereads that script on each access. Screens are opened through the ARouter route and then
 * built from the intent the route started. Permissions, installed packages, activity results and
 * dialogs are all played through Robolectric's shadows.
 */
package com.pelmenix.yqparking.webcontainer

import android.Manifest.permission.*
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.*
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alibaba.android.arouter.launcher.ARouter
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DoubleUtils
import com.pelmenix.audio.AudioActivity
import com.pelmenix.barcodescanner.CaptureNewActivity
import com.pelmenix.location.GDLocClient
import com.pelmenix.stubserver.ParkingServer
import com.pelmenix.video.*
import com.pelmenix.web.jsbridge.BridgeWebView
import com.pelmenix.yqparking.MapNavUtil
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.ui.FlutterInteractionActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import com.pelmenix.core.R as CoreR

/**
 * Counts every page call in the test JVM, so each call gets a callback id no earlier call used.
 */
private var pageCalls = 0

/**
 * As a page calls a handler: through the native object that the bridge's script calls, with a fresh callback id.
 * The list holds the answer addressed to that id in the last script the bridge evaluated, read when the list is read.
 */
internal fun BridgeWebView.callAsPage(name: String, data: String?): List<String?> {
    // Calls go in as the page's script would call them, and idling the looper lets handlers posted
    // to the main thread run before the answer is read.
    val id = "cb${++pageCalls}"
    (shadowOf(this).getJavascriptInterface(BridgeWebView.NATIVE_NAME) as BridgeWebView.PageBridge).callHandler(name, data, id)
    ShadowLooper.idleMainLooper()
    val web = this
    return object : AbstractList<String?>() {
        /**
         * The last evaluated script must be exactly a window.__bridgeCallback(...) call. Its
         * arguments are parsed as a JSON array whose first item is the callback id, and a
         * different id means the answer belongs to another call, so it reads as absent.
         */
        private fun answer() = shadowOf(web).lastEvaluatedJavascript?.let { Regex("window\\.__bridgeCallback\\((.*)\\)").matchEntire(it) }
            ?.let { JSONArray("[" + it.groupValues[1] + "]") }?.takeIf { it.getString(0) == id }
        /**
         * The list holds one item only while the last script answers this id, so a later script
         * for another call empties it again.
         */
        override val size get() = if (answer() == null) 0 else 1
        /**
         * A JSON null in the second argument reads as a Kotlin null.
         */
        override fun get(index: Int): String? = answer()!!.run { if (isNull(1)) null else getString(1) }
    }
}

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://parking.example/h5"

    /** Opens the screen as the app does: through the ARouter route. */
    private fun open(url: String, bar: Boolean = false, title: String? = null): WebActivity {
        // navigation() starts the activity on the app, which Robolectric only records. The
        // recorded intent, with its extras, then builds the real screen.
        ARouter.getInstance().build("/biz_web/WebActivity").withString("WEB_URL", url).withBoolean("WEB_OPEN_NAVIGATION_BAR", bar)
            .withString("title", title).navigation()
        return Robolectric.buildActivity(WebActivity::class.java, started()).setup().get()
    }

    private val WebActivity.web: BridgeWebView get() = findViewById(R.id.bridge_web)
    private val WebActivity.toolbar: View get() = findViewById(R.id.toolbar)
    private fun idle() = ShadowLooper.idleMainLooper()
    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), for an answer produced off the main thread.
     * The looper is idled after each sleep so that posted results get delivered.
     */
    private fun await(answers: List<*>) = repeat(500) { if (answers.isEmpty()) { Thread.sleep(20); idle() } }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun started() = shadowOf(app).nextStartedActivity
    private val Intent.cls get() = component!!.className

    private fun WebActivity.call(name: String, data: String? = null) = web.callAsPage(name, data)

    private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)
    /**
     * Registers each package name as installed, so the app's checks for other apps find it.
     */
    private fun install(vararg pkgs: String) = pkgs.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }

    /** The user refuses the system's permission request. */
    private fun deny(a: WebActivity) = shadowOf(a).lastRequestedPermission.run {
        // -1 is PackageManager.PERMISSION_DENIED, given for every requested permission.
        a.onRequestPermissionsResult(requestCode, requestedPermissions, IntArray(requestedPermissions.size) { -1 })
        idle()
    }

    /** The picker drops a call within 600 ms of its last (a static outliving each test's clock). */
    private fun laterTap() = DoubleUtils::class.java.getDeclaredField("lastClickTime").run { isAccessible = true; setLong(null, Long.MIN_VALUE / 2) }
    /**
     * The picker's result listener, read after the screen has opened the picker.
     */
    private fun picker() = SelectorProviders.getInstance().selectorConfig.onResultCallListener

    @Test
    fun loadsPageWithTitleToolbarBackAndReferer() {
        val a = open(url, bar = true, title = "缴费")
        val web = shadowOf(a.web)
        assertEquals(url, web.lastLoadedUrl)
        // The page's own title is ignored because a non-empty title was passed in.
        web.webChromeClient.onReceivedTitle(a.web, "页面")
        assertEquals("缴费", a.findViewById<TextView>(CoreR.id.core_tv_title).text.toString())
        assertEquals(View.VISIBLE, a.toolbar.visibility)
        // While the web view can go back, Back moves the page back and keeps the screen open.
        // Otherwise the toolbar's back container finishes it.
        web.setCanGoBack(true)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertEquals(1, web.goBackInvocations)
        assertFalse(a.isFinishing)
        web.setCanGoBack(false)
        a.findViewById<View>(CoreR.id.core_cl_left_container).performClick()
        assertTrue(a.isFinishing)

        // An empty title takes the page's; without the bar flag the toolbar goes then.
        val b = open(url, title = "")
        shadowOf(b.web).webChromeClient.onReceivedTitle(b.web, "页面")
        assertEquals("页面", b.findViewById<TextView>(CoreR.id.core_tv_title).text.toString())
        assertEquals(View.GONE, b.toolbar.visibility)

        // A WeChat Pay page is loaded with a Referer header set to the parking.example origin.
        val pay = open("https://wx.tenpay.com/cgi-bin/pay?id=1")
        assertEquals("https://parking.example", shadowOf(pay.web).lastAdditionalHttpHeaders["Referer"])
    }

    @Test
    fun appSchemesGoToTheSystemAndFinish() {
        // An alipays: URL is handed to the system as ACTION_VIEW, and the screen closes.
        val ali = open("alipays://platformapi/startapp")
        assertEquals(Intent.ACTION_VIEW to "alipays://platformapi/startapp", started().run { action to dataString })
        assertTrue(ali.isFinishing)
        // With no activity able to resolve it, a weixin: URL ends in a not-installed toast, and
        // the screen still closes.
        shadowOf(app).checkActivities(true)
        val wx = open("weixin://dl/business/?t=abc")
        assertEquals("未安装微信app", toast())
        assertTrue(wx.isFinishing)
    }

    @Test
    fun downloadEnqueuesWithStoragePermission() {
        // The permission is granted beforehand, so the download is queued without a prompt.
        grant(WRITE_EXTERNAL_STORAGE)
        val a = open(url)
        // The arguments are the URL, user agent, content disposition, MIME type and content
        // length.
        shadowOf(a.web).downloadListener.onDownloadStart("https://parking.example/f/bill.pdf", "ua", "attachment; filename=bill.pdf", "application/pdf", 10)
        idle()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        assertEquals(Uri.parse("https://parking.example/f/bill.pdf"), shadowOf(dm.getRequest(0)).uri)
    }

    /**
     * Builds the chooser parameters the web view would pass for an input's accept types and
     * capture attribute.
     */
    private fun params(vararg types: String, capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileChooserPicksByTypeAndAnswersThePage() {
        // All three permissions are granted, so each picker starts at once.
        grant(CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)
        val a = open(url)
        val got = mutableListOf<List<Uri>?>()
        fun choose(vararg t: String, capture: Boolean = false): Intent? {
            // Resets the picker's double-tap guard, which would otherwise drop the rapid
            // successive choices below.
            laterTap()
            // Each answer the screen gives the page's file callback is appended to got, with null
            // for a cancel.
            shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, { got += it?.toList() }, params(*t, capture = capture))
            idle()
            return started()
        }
        val video = choose("video/*")!!
        assertEquals(VideoCaptureActivity::class.java.name, video.cls)
        // The video screen returns a file path extra, which is answered as a file URI.
        shadowOf(a).receiveResult(video, RESULT_OK, Intent().putExtra("file_path", "/data/v.mp4"))
        assertEquals(listOf(Uri.fromFile(File("/data/v.mp4"))), got.last())

        val audio = choose("audio/*")!!
        assertEquals(AudioActivity::class.java.name, audio.cls)
        shadowOf(a).receiveResult(audio, RESULT_CANCELED, null)
        assertNull(got.last())

        // The any type falls back to the system's content picker, which answers with the picked
        // URI.
        val any = choose("*/*")!!
        assertEquals(Intent.ACTION_GET_CONTENT, any.action)
        val doc = Uri.parse("content://docs/1")
        shadowOf(a).receiveResult(any, RESULT_OK, Intent().setData(doc))
        assertEquals(listOf(doc), got.last())

        // Images go through the picture selector, whose result listener is driven directly.
        assertEquals(PictureSelectorSupporterActivity::class.java.name, choose("image/*")!!.cls)
        picker().onResult(arrayListOf(LocalMedia.generateLocalMedia("/data/p.jpg", "image/jpeg")))
        assertEquals(listOf(Uri.fromFile(File("/data/p.jpg"))), got.last())
        // capture=true opens the selector's camera-only fragment instead of the gallery.
        choose("image/*", capture = true)
        assertNotNull(a.supportFragmentManager.findFragmentByTag("PictureOnlyCameraFragment"))
        picker().onCancel()
        assertNull(got.last())

        // Several types: a chooser dialog; an item opens its picker, cancel answers null.
        assertNull(choose("image/*,audio/*"))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        idle()
        // Item 1 of the image and audio chooser is audio, so AudioActivity starts.
        assertEquals(AudioActivity::class.java.name, started().cls)
        got.clear()
        // Types given as separate entries also produce a chooser, and cancelling it answers null
        // exactly once.
        choose("image/*", "video/*")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf<List<Uri>?>(null), got)

        // A plain input (one empty type) opens the file picker; a photo entry or an unknown type's entry opens its picker.
        assertEquals(Intent.ACTION_GET_CONTENT, choose("")!!.action)
        // The current camera fragment is kept so the next check can show that a photo entry adds a
        // new one.
        val camera = a.supportFragmentManager.findFragmentByTag("PictureOnlyCameraFragment")
        choose("image/*", "audio/*", capture = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        assertNotSame(camera, a.supportFragmentManager.findFragmentByTag("PictureOnlyCameraFragment"))
        // application/pdf has no picker of its own, so its entry opens the generic content picker.
        choose("audio/*", "application/pdf")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        idle()
        assertEquals(Intent.ACTION_GET_CONTENT, started().action)
    }

    @Test
    fun mediaRequestGetsOnlyWhatTheAppMayUse() {
        val a = open(url)
        val answers = mutableListOf<String>()
        // Records each grant or deny the screen sends for the page's camera and microphone
        // request.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(url)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += resources.joinToString() }
            override fun deny() { answers += "deny" }
        }
        // The first request comes before CAMERA is granted and is denied. After granting, only
        // video capture is granted, since the app holds no audio permission.
        shadowOf(a.web).webChromeClient.onPermissionRequest(request)
        grant(CAMERA)
        shadowOf(a.web).webChromeClient.onPermissionRequest(request)
        assertEquals(listOf("deny", PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers)
    }

    @Test
    fun userHandlersCheckAuthCodeAndJson() {
        val user = """{"phone":"138"}"""
        // The handlers read the user from Flutter's shared-preferences file, whose keys carry a
        // flutter. prefix. commit() writes before the screen opens.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.userInfo", user).commit()
        val a = open(url)
        // a loaded page gets the bridge's script: window.WebViewJavascriptBridge over the native object, then the ready event
        shadowOf(a.web).webViewClient.onPageFinished(a.web, url)
        val script = shadowOf(a.web).lastEvaluatedJavascript
        assertTrue(script.contains("window.WebViewJavascriptBridge={callHandler:") && script.contains(BridgeWebView.NATIVE_NAME + ".callHandler(")
            && script.contains("dispatchEvent") && script.contains("WebViewJavascriptBridgeReady"))
        // Only the expected auth code yields the stored user, and other codes get an unauthorized
        // error. Data that is not JSON, or no data at all, gets no answer and a toast with the
        // received text.
        assertEquals(listOf(user), a.call("getUserInfo", """{"authCode":"YOUR_AUTH_CODE"}"""))
        assertEquals(listOf("{\"errorInfo\": \"未授权\"}"), a.call("getUserInfo", """{"authCode":"guess"}"""))
        assertEquals(listOf(user), a.call("getUser", """{"authCode":"YOUR_AUTH_CODE"}"""))
        assertEquals(listOf("{\"errorInfo\": \"未授权\"}"), a.call("getUser", """{"authCode":"guess"}"""))
        assertEquals(listOf<String>(), a.call("getUser", "not json"))
        assertEquals("传输传递异常: not json", toast())
        // a call with no data is refused the same way, not a crash
        assertEquals(listOf<String>(), a.call("getUserInfo", null))
        assertEquals("传输传递异常: null", toast())
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun screenHandlersChangeTheWindow() {
        val a = open(url, bar = true)
        a.call("setPrimaryClip", "浙C12345")
        assertEquals("浙C12345", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        a.call("statusBarColor", "#FF0000")
        // An unparseable colour is ignored, so the red from the call before stays.
        a.call("statusBarColor", "red-ish")
        assertEquals(Color.RED, a.window.statusBarColor)
        a.call("showToolbar", "false")
        assertEquals(View.GONE, a.toolbar.visibility)
        // Immersive mode lays the content out under a transparent status bar. Turning it off
        // restores a white bar.
        a.call("enableImmersiveMode", "true")
        assertEquals(Color.TRANSPARENT, a.window.statusBarColor)
        assertTrue(a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
        a.call("showToolbar", "true")
        a.call("enableImmersiveMode", "false")
        assertEquals(Color.WHITE, a.window.statusBarColor)
        assertEquals(View.VISIBLE, a.toolbar.visibility)
        // getDeviceInfo answers a JSON object, whose statusBarHeight is compared within 0.01.
        assertEquals(24.0, JSONObject(a.call("getDeviceInfo").single()!!).getDouble("statusBarHeight"), 0.01)
        a.call("makePhoneCall", "10086")
        assertEquals(Intent.ACTION_DIAL to "tel:10086", started().run { action to dataString })
        a.call("exit")
        assertTrue(a.isFinishing)
    }

    /** AMap reports a fix to the screen's client. */
    private fun WebActivity.fix(loc: AMapLocation) {
        // Reaches the screen's location manager and then, through the field Kotlin generates for
        // interface delegation, the GDLocClient that receives location callbacks.
        val mgr = WebActivity::class.java.getDeclaredField("locationMgr").apply { isAccessible = true }.get(this)!!
        (mgr.javaClass.getDeclaredField("\$\$delegate_0").apply { isAccessible = true }.get(mgr) as GDLocClient).onLocationChanged(loc)
    }

    @Test
    fun locationAnswersJsonOrEmpty() {
        val a = open(url)
        // Without location permission the call first shows an explanation dialog. Its left button
        // declines, and the page gets {}.
        val denied = a.call("getLocation")
        (a.supportFragmentManager.fragments.last() as DialogFragment).requireView().findViewById<View>(R.id.dialog_left_btn).performClick()
        idle()
        assertEquals(listOf("{}"), denied)

        grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // Both privacy flags are set before the request, since the location SDK needs the user's
        // recorded consent before it locates.
        AMapLocationClient.updatePrivacyShow(app, true, true) // the user agreed at first start
        AMapLocationClient.updatePrivacyAgree(app, true)
        val wgs = a.call("getLocationWithType", "WGS84")
        // Asking for WGS84 converts the reported fix, so the latitude moves slightly from
        // 28.123456 but stays within 0.01 of 28.12.
        a.fix(AMapLocation("lbs").apply { latitude = 28.123456; longitude = 120.987654; address = "乐成街道"; adCode = "330382" })
        val json = JSONObject(wgs.single()!!)
        assertEquals(listOf("乐成街道", "330382"), listOf(json.getString("address"), json.getString("adCode")))
        assertEquals(28.12, json.getDouble("latitude"), 0.01)
        assertNotEquals(28.123456, json.getDouble("latitude"), 0.0) // from GCJ02

        val b = open(url)
        val failed = b.call("getLocation")
        // A failed fix also answers {}.
        b.fix(AMapLocation("lbs").apply { errorCode = AMapLocation.ERROR_CODE_FAILURE_LOCATION })
        assertEquals(listOf("{}"), failed)
    }

    @Test
    fun scanAndPhotoHandOffAnswerThePage() {
        grant(CAMERA, WRITE_EXTERNAL_STORAGE)
        val a = open(url)
        val scan = a.call("scanCode")
        val s = started()
        assertEquals(CaptureNewActivity::class.java.name, s.cls)
        // The scanner returns its text in scanResult, and a cancelled scan answers an empty
        // string.
        shadowOf(a).receiveResult(s, RESULT_OK, Intent().putExtra("scanResult", "P-001"))
        assertEquals(listOf("P-001"), scan)
        val backed = a.call("scanCode")
        shadowOf(a).receiveResult(started(), RESULT_CANCELED, null)
        assertEquals(listOf(""), backed)

        val photo = a.call("takePhotoWithVirtual", "https://parking.example/frame.png")
        val p = started()
        assertEquals(PictureCaptureActivity::class.java.name, p.cls)
        val jpg = File(app.cacheDir, "shot.jpg")
        // A real 40 by 30 JPEG is written so the answer is a base64 JPEG data URL, and JPEG data
        // always encodes to /9j/ at the start.
        jpg.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(p, RESULT_OK, Intent().putExtra("output_path", jpg.path))
        // The photo is encoded off the main thread, so the answer is awaited.
        await(photo)
        assertTrue(photo.single()!!.startsWith("data:image/jpeg;base64,/9j/"))
        val back = a.call("takePhotoWithVirtual", "")
        shadowOf(a).receiveResult(started(), RESULT_CANCELED, null)
        assertEquals(listOf(""), back)

        // an answered call is not answered again when the screen goes
        val b = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("WEB_URL", url)).setup()
        shadowOf(app).denyPermissions(CAMERA)
        val none = b.get().call("takePhotoWithVirtual", "")
        deny(b.get())
        // A denied camera request answers an empty string once.
        assertEquals(listOf(""), none)
        val again = b.get().call("scanCode")
        shadowOf(b.get()).receiveResult(started(), RESULT_OK, Intent().putExtra("scanResult", "P-002"))
        // Destroying the screen after the scan was answered must not send this call a second,
        // empty answer.
        b.destroy()
        assertEquals(listOf("P-002"), again)
    }

    @Test
    fun speechAnswersTheSpokenText() {
        grant(RECORD_AUDIO)
        val a = open(url)
        val said = a.call("speechRecognition")
        // Speech input is played by a dialog with a text field, and its positive button sends the
        // text to the page.
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(android.R.id.edit).setText("停车场")
        d.findViewById<Button>(android.R.id.button1).performClick()
        assertEquals(listOf("停车场"), said)

        // Once audio permission is denied, the call answers an empty string.
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        val none = a.call("speechRecognition")
        deny(a)
        assertEquals(listOf(""), none)
    }

    @Test
    fun browserModuleAndMiniProgramOpenOtherScreens() {
        val a = open(url)
        // openNavigationBar=1 in the URL sets the navigation bar extra of the new web screen.
        a.call("openBrowser", "https://parking.example/n?openNavigationBar=1")
        val web = started()
        assertEquals(WebActivity::class.java.name, web.cls)
        assertEquals("https://parking.example/n?openNavigationBar=1" to true, web.getStringExtra("WEB_URL") to web.getBooleanExtra("WEB_OPEN_NAVIGATION_BAR", false))
        // toModule opens the Flutter screen with the module name as its route.
        a.call("toModule", """{"name":"parkRecord"}""")
        val module = started()
        assertEquals(FlutterInteractionActivity::class.java.name, module.cls)
        assertEquals("parkRecord", module.getStringExtra("route"))
        // its good path and getWXAuthCode: PayWeChatSpeechTest
        a.call("openWXMiniProgram", "{}")
        // Data without the fields the mini program needs gives a toast with the received text.
        assertEquals("数据传递异常: {}", toast())
    }

    @Test
    fun mapNavShowsDialogsOrAnswersDenial() {
        val nav = """{"oLat":28.1,"oLng":120.9,"oName":"A","dLat":28.2,"dLng":121.0,"dName":"B","mode":1}"""
        val a = open(url)
        // With no navigation app installed the call only toasts; once one is installed, a dialog
        // tagged map_nav appears.
        a.call("mapNav", nav)
        assertEquals("没有安装导航软件，请先安装", toast())
        install(MapNavUtil.GAODE)
        a.call("mapNav", nav)
        assertNotNull(a.supportFragmentManager.findFragmentByTag("map_nav"))

        // A refused location request answers status 2 and still shows the dialog tagged
        // nav_dialog. With all permissions granted, the in-app navigation dialog opens instead.
        val denied = a.call("mapNavOrigin", nav)
        deny(a)
        assertEquals(listOf("{\"status\": 2}"), denied)
        assertNotNull(a.supportFragmentManager.findFragmentByTag("nav_dialog"))
        grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_PHONE_STATE, ACCESS_BACKGROUND_LOCATION)
        a.call("mapNavOrigin", nav)
        assertNotNull(a.supportFragmentManager.findFragmentByTag("inner_mapnav_dialog"))
    }

    @Test
    fun paymentAnswersStatus() {
        val fail = listOf("{\"status\": \"0\"}")
        val alipay = """{"type":"alipay","params":{"payInfo":"{}"}}"""
        val a = open(url)
        // With Alipay missing, the call toasts and gives the page no answer.
        assertEquals(listOf<String>(), a.call("openPayment", alipay))
        assertEquals("未安装支付宝，请选择其他支付方式", toast())
        install("com.eg.android.AlipayGphone", "com.unionpay")
        assertEquals(fail, a.call("openPayment", alipay)) // the billing stand-in answers unpaid
        // UnionPay is started for a result with request code 10 and the tn as paydata. A success
        // result then answers status 1.
        val union = a.call("openPayment", """{"type":"union","params":{"payInfo":"{\"tn\":\"T1\"}"}}""")
        val u = shadowOf(a).nextStartedActivityForResult
        assertEquals(10 to "T1", u.requestCode to u.intent.getStringExtra("paydata"))
        shadowOf(a).receiveResult(u.intent, RESULT_OK, Intent().putExtra("pay_result", "success"))
        assertEquals(listOf("{\"status\": \"1\"}"), union)
        // A card payment answers the same failure status as the unpaid Alipay call.
        assertEquals(fail, a.call("openPayment", """{"type":"card"}"""))
    }

    @Test
    fun scanPlateSendsGalleryImageToOcr() {
        // The local server is reset and set to recognise the given plate and event type.
        val server = ParkingServer.start().apply { reset(); setOcr("浙C12345", "car") }
        grant(CAMERA, WRITE_EXTERNAL_STORAGE)
        val a = open(url)
        // The three bytes 1, 2, 3 encode to base64 AQID, which lets the OCR request body be
        // checked for this exact image.
        val jpg = File(app.cacheDir, "plate.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        laterTap()
        val plate = a.call("scanPlate")
        picker().onResult(arrayListOf(LocalMedia.create().apply { path = jpg.path; realPath = jpg.path }))
        await(plate)
        assertEquals(listOf("{\"status\": 1,\"plate\": \"浙C12345\",\"event_type\": \"car\"}"), plate)
        assertTrue(server.body("distinguish/v1/imageanalyze/task").contains("data:image/jpeg;base64,AQID"))
        laterTap()
        val cancel = a.call("scanPlate")
        picker().onCancel()
        // Cancelling the picker answers status 2 with an empty plate and event type.
        assertEquals(listOf("{\"status\": 2,\"plate\": \"\",\"event_type\": \"\"}"), cancel)
    }
}
