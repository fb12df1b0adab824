/*
 * Exercises the method channel named com.pelmenix.yqparking that the main Flutter screen
 * registers. Methods are invoked through the engine's DartExecutor as Dart code would invoke them,
 * and the returned object is read for value, errorCode, notImplemented and answered. Before each
 * test, the main screen is reached the way a first start reaches it: AdActivity's privacy dialog
 * is accepted, and the intent it then starts opens FlutterInteractionActivity. The tests answer
 * PermissionX's system prompts by handing back a request-permissions result, check the intents and
 * dialogs each method opens, and read private fields by reflection to reach the location client
 * and the push aliases.
 */
package com.pelmenix.yqparking

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.amap.api.location.AMapLocation
import com.google.gson.Gson
import com.pelmenix.barcodescanner.CaptureNewActivity
import com.pelmenix.location.CoordinateConvert
import com.pelmenix.location.GDLocClient
import com.pelmenix.location.LocationData
import com.pelmenix.stubserver.ParkingServer
import com.pelmenix.yqparking.dialog.MapNavModeDialogFragment
import com.pelmenix.yqparking.dialog.NavLocationPermissionDialogFragment
import com.pelmenix.yqparking.face.FaceDetectActivity
import com.pelmenix.yqparking.ui.AdActivity
import com.pelmenix.yqparking.ui.FlutterInteractionActivity
import com.pelmenix.yqparking.webcontainer.WebActivity
import com.umeng.message.PushAgent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FlutterChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var act: FlutterInteractionActivity
    /**
     * The extra key under which the system's permission request intent lists the asked permission
     * names; the answer sends them back under the same key.
     */
    private val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    /**
     * One origin and one destination, used as the argument for both map navigation calls.
     */
    private val route = """{"oLat":28.1,"oLng":120.9,"oName":"A","dLat":28.2,"dLng":121.0,"dName":"B"}"""

    /** The main screen as a first start opens it: consent on AdActivity, then the intent that starts. */
    @Before
    fun mainScreen() {
        val ad = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        // The privacy dialog is shown through a posted transaction, so the looper is drained
        // before looking it up.
        idle()
        (ad.supportFragmentManager.findFragmentByTag("privacy_dialog") as DialogFragment).requireView()
            .findViewById<View>(R.id.dialog_right_btn).performClick()
        // The main screen is built from the intent AdActivity started after consent.
        act = Robolectric.buildActivity(FlutterInteractionActivity::class.java, shadowOf(ad).nextStartedActivity).setup().get()
    }

    private fun call(method: String, args: Any? = null) =
        act.flutterEngine.dartExecutor.invokeMethod("com.pelmenix.yqparking", method, args)

    /**
     * Reads a field declared on the receiver's own runtime class, private or not; the !! makes a
     * null receiver fail at once.
     */
    private fun Any?.field(name: String): Any? = this!!.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    private fun idle() = ShadowLooper.idleMainLooper()

    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    private fun dialogView(tag: String) = (act.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    /** Answers the system's permission prompt that PermissionX opened, as the user would. */
    private fun answerPermissions(granted: Boolean) {
        val prompt = shadowOf(act).nextStartedActivityForResult.intent
        val names = prompt.getStringArrayExtra(PERMISSION_NAMES)!!
        // Granting first makes later checkSelfPermission calls agree with the result sent back.
        if (granted) shadowOf(app).grantPermissions(*names)
        // The result codes 0 and -1 are PackageManager's granted and denied values.
        shadowOf(act).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (granted) 0 else -1 }))
        idle()
    }

    @Test
    fun toWebOpensWebActivityThroughItsRoute() {
        for ((url, opened) in listOf("park/list" to "https://m.webhost.example/park/list",
                "http://x.example/a" to "http://x.example/a",
                "offline://parking#/pay" to "file:///android_asset/parking/index.html#/pay")) {
            // Only the bare path asks for the navigation bar.
            val bar = if (url.startsWith("park")) 1 else 0
            assertEquals(true, call("toWeb", """{"url":"$url","openNavigationBar":$bar,"title":"T"}""").value)
            val web = next()!!
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            assertEquals(opened, web.getStringExtra("WEB_URL"))
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(bar == 1, web.getBooleanExtra("WEB_OPEN_NAVIGATION_BAR", bar == 0))
            assertEquals("T", web.getStringExtra("title"))
        }
        // The harmless mistakes: no url, an empty one, or no openNavigationBar answer an error and open nothing.
        assertEquals("error", call("toWeb", """{"openNavigationBar":0}""").errorCode)
        assertEquals("403", call("toWeb", """{"url":"","openNavigationBar":0}""").errorCode)
        assertEquals("error", call("toWeb", """{"url":"a"}""").errorCode)
        // None of the three error cases started an activity.
        assertNull(next())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method gets the channel's not-implemented reply.
        assertTrue(call("toNowhere").notImplemented)
    }

    @Test
    fun loginSucFinishAndMoveTaskToBackActOnTheScreens() {
        // toModule starts another main-screen activity whose initial route is login.
        FlutterInteractionActivity.toModule(act, "login")
        val login = Robolectric.buildActivity(FlutterInteractionActivity::class.java, next()).setup().get()
        assertEquals("login", login.initialRoute)
        // loginSuc finishes the earlier main screen and leaves the login screen open.
        assertEquals(true, call("loginSuc").value)
        assertTrue(act.isFinishing)
        assertFalse(login.isFinishing)
        // Although sent through the first screen's engine, moveTaskToBack and finish act on the
        // login screen.
        assertEquals(true, call("moveTaskToBack").value)
        assertTrue(shadowOf(login).isTaskMovedToBack)
        call("finish")
        assertTrue(login.isFinishing)
    }

    @Test
    fun mapNavOffersOnlyTheInstalledMapApps() {
        assertTrue(call("mapNav", route).answered)
        // With no map app installed, the call still answers and only a toast is shown.
        assertEquals("没有安装导航软件，请先安装", ShadowToast.getTextOfLatestToast())
        // Installing the package named by MapNavUtil.GAODE makes only its entry visible in the
        // map_nav dialog.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = MapNavUtil.GAODE
            applicationInfo = ApplicationInfo().apply { packageName = MapNavUtil.GAODE }
        })
        assertTrue(call("mapNav", route).answered)
        idle()
        val view = dialogView("map_nav")
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_mapnav_gaode).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_mapnav_baidu).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_mapnav_tencent).visibility)
    }

    @Test
    fun mapNavOriginNeedsBackgroundLocation() {
        // Foreground location and phone state are granted; background location is not.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_PHONE_STATE)
        assertTrue(call("mapNavOrigin", route).answered)
        // Refusing background location shows the nav_dialog permission fragment.
        answerPermissions(false)
        assertTrue(act.supportFragmentManager.findFragmentByTag("nav_dialog") is NavLocationPermissionDialogFragment)
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        call("mapNavOrigin", route)
        idle()
        // With background location granted, the call goes on to the map choice dialog.
        assertTrue(act.supportFragmentManager.findFragmentByTag("inner_mapnav_dialog") is MapNavModeDialogFragment)
    }

    @Test
    fun scanCodeAnswersWithTheScannedText() {
        val first = call("scanCode")
        val second = call("scanCode")
        // The second scanCode answers the pending first one with an empty string and then waits
        // for the scanner itself.
        assertEquals("", first.value)
        assertFalse(second.answered)
        val scan = shadowOf(act).nextStartedActivityForResult
        assertEquals(CaptureNewActivity::class.java.name, scan.intent.component!!.className)
        // The scanner is started for result with the channel's scan request code.
        assertEquals(CCIMethodChannel.REQUEST_SCAN_CODE, scan.requestCode)
        shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("scanResult", "P-123"))
        // The scanResult extra becomes the reply.
        assertEquals("P-123", second.value)
        val backedOut = call("scanCode")
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled scan with no data is answered with an empty string.
        assertEquals("", backedOut.value)
    }

    @Test
    fun refreshTokenAndLogoutAddAndRemoveThePushAlias() {
        // Reads PushAgent's alias map, keyed by alias type, by reflection.
        @Suppress("UNCHECKED_CAST")
        val aliases = PushAgent::class.java.getDeclaredField("aliases").apply { isAccessible = true }
            .get(PushAgent.getInstance(app)) as Map<String, Set<String>>
        call("refreshToken", """{"phoneNumber":"13800000000"}""")
        // refreshToken adds the phone number as an alias of type phoneNumber; logout removes it,
        // leaving an empty set.
        assertEquals(setOf("13800000000"), aliases["phoneNumber"])
        call("logout", """{"phoneNumber":"13800000000"}""")
        assertEquals(emptySet<String>(), aliases["phoneNumber"])
    }

    @Test
    fun miniProgramsOpenTheirApps() {
        // No WeChat here: the SDK drops the request and the call still answers; without userName it is an error.
        assertTrue(call("toWXMiniProgram", """{"userName":"gh_1","path":"pages/index"}""").answered)
        // Without userName, the call answers with an error.
        assertEquals("error", call("toWXMiniProgram", """{"path":"pages/index"}""").errorCode)
        val url = "alipays://platformapi/startapp?appId=2021"
        // With checkActivities on, starting an intent that no installed app resolves fails, and
        // the screen answers with a toast about the missing app.
        shadowOf(app).checkActivities(true)
        call("toAlipayMiniProgram", """{"url":"$url"}""")
        assertEquals("未安装支付宝app", ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)
        call("toAlipayMiniProgram", """{"url":"$url"}""")
        // With checks off, the intent is started with the URL as its data.
        assertEquals(url, next()!!.dataString)
    }

    @Test
    fun checkAppUpgradePromptsForANewVersion() {
        // This class has no server setup of its own, so the test starts and resets the stub server
        // itself and offers version 2.
        ParkingServer.start().apply { reset(); setLatestVersion(2, "1.1.0", "修复问题", null) }
        assertTrue(call("checkAppUpgrade").answered)
        // Polls for up to 20 s, 50 ms per round, draining the looper each time.
        val end = System.currentTimeMillis() + 20_000
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("1.1.0"))
    }

    @Test
    fun getLocationAnswersTheFirstFix() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val first = call("getLocation", "bd09")
        val reply = call("getLocation", "wgs84")
        // The first request is answered with 403 as soon as a second one arrives.
        assertEquals("403", first.errorCode) // the earlier call is answered, not left waiting
        // The AMap client gets no fix here: hand fixes to the AMapLocationListener it was given.
        val gd = act.field("methodChannel").field("locationMgr").field("\$\$delegate_0") as GDLocClient
        idle()
        // A fix with errorCode 12 leaves the reply pending.
        gd.onLocationChanged(AMapLocation("lbs").apply { errorCode = 12 })
        assertFalse(reply.answered)
        gd.onLocationChanged(AMapLocation("lbs").apply {
            latitude = 28.12; longitude = 120.98; errorCode = 0; address = "乐清"; city = "温州市"; adCode = "330382"
        })
        // The reply is the fix converted from GCJ-02 to WGS-84, rounded to six decimals and
        // serialised by Gson. Both sides are reparsed and printed by JSONObject so formatting
        // differences drop out.
        val wgs = CoordinateConvert.gcj02_To_Gps84(28.12, 120.98)
        assertEquals(JSONObject(Gson().toJson(LocationData(CoordinateConvert.retain6(wgs[0]), CoordinateConvert.retain6(wgs[1]),
            "乐清", true, "温州市", "330382"))).toString(), JSONObject(reply.value as String).toString())
        // After answering, the manager is stopped and the field is null.
        assertNull(act.field("methodChannel").field("locationMgr")) // stopped and dropped
    }

    @Test
    fun toModuleFaceLoginAndMakePhoneCallStartTheirScreens() {
        assertEquals(true, call("toModule", """{"name":"faceSet"}""").value)
        // faceSet opens face detection with EXTRA_FACE_FUNC 1 and faceLogin opens it with 2;
        // parkList answers true but starts nothing.
        assertEquals(1, next()!!.getIntExtra("EXTRA_FACE_FUNC", 0))
        assertEquals(true, call("toModule", """{"name":"parkList"}""").value)
        assertNull(next())
        assertTrue(call("faceLogin").answered)
        val face = next()!!
        assertEquals(FaceDetectActivity::class.java.name, face.component!!.className)
        assertEquals(2, face.getIntExtra("EXTRA_FACE_FUNC", 0))
        assertEquals(true, call("makePhoneCall", """{"phoneNumber":"057712345"}""").value)
        val dial = next()!!
        // The number is only placed in the dialer, through ACTION_DIAL and a tel: URI.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:057712345", dial.dataString)
        // An empty number still answers true but starts nothing.
        assertEquals(true, call("makePhoneCall", """{"phoneNumber":""}""").value)
        assertNull(next())
    }

    @Test
    fun setBrightnessSetsThenRestores() {
        val saved = act.window.attributes.screenBrightness
        call("setBrightness", """{"status":0.8}""")
        assertEquals(0.8f, act.window.attributes.screenBrightness, 0.001f)
        call("setBrightness", """{"status":0}""")
        // Status 0 restores the brightness saved before the first call rather than setting
        // brightness to zero.
        assertEquals(saved, act.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun checkAndRequestPermissionAnswerWhetherGranted() {
        shadowOf(app).grantPermissions(CAMERA)
        // When every permission is already granted, the answer is true with no prompt.
        assertEquals(true, call("checkPermission", arrayListOf(CAMERA)).value)
        val check = call("checkPermission", arrayListOf(CAMERA, RECORD_AUDIO))
        // One missing permission opens the prompt; denying it answers false.
        answerPermissions(false)
        assertEquals(false, check.value)

        val request = call("requestPermission", """{"name":"麦克风","reason":"用于语音输入","permissions":["$RECORD_AUDIO"]}""")
        val view = dialogView("PermissionXRationaleDialogFragment")
        // The rationale dialog's title is the given name followed by a fixed suffix, and the
        // reason sits in the last child of its container.
        assertEquals("麦克风权限使用说明", view.findViewById<TextView>(R.id.dialog_title).text.toString())
        val box = view.findViewById<FrameLayout>(R.id.dialog_container)
        assertEquals("用于语音输入", (box.getChildAt(box.childCount - 1) as TextView).text.toString())
        // The right button goes on to the system prompt; granting there answers true.
        view.findViewById<View>(R.id.dialog_right_btn).performClick()
        answerPermissions(true)
        assertEquals(true, request.value)
    }
}
