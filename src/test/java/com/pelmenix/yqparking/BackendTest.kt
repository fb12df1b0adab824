/*
 * Runs the app's network features against an in-process stub ParkingServer. These are: ad download
 * and the ad splash screen, the access-token header, face enrolment and face login, the upgrade
 * prompt and download, and plate OCR. setUp starts and resets the server before each test. Tests
 * then script its answers or failures, drive activities, services and view models under
 * Robolectric, and check both what the user sees (started intents, toasts, tip dialogs) and what
 * the server recorded (request counts, headers, bodies, stored files). State passes between the
 * two sides through two SharedPreferences files: the Flutter one holds the user JSON, and the
 * native one holds the consent flag and the cached ad.
 */
package com.pelmenix.yqparking

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.pelmenix.core.network.ApiServiceFactory
import com.pelmenix.stubserver.ParkingServer
import com.pelmenix.yqparking.data.network.ApiService
import com.pelmenix.yqparking.face.FaceDetectActivity
import com.pelmenix.yqparking.ui.AdActivity
import com.pelmenix.yqparking.ui.FlutterInteractionActivity
import com.pelmenix.yqparking.ui.PlateOcrUtil
import com.pelmenix.yqparking.upgrade.Upgrade
import com.pelmenix.yqparking.webcontainer.WebActivity
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The screen every ad path ends on, compared by class name.
     */
    private val main = FlutterInteractionActivity::class.java.name
    /**
     * Keys in this file carry the flutter. prefix, as in flutter.userInfo.
     */
    private val flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val yq = app.getSharedPreferences("yqpark", Context.MODE_PRIVATE)
    private lateinit var server: ParkingServer

    @Before
    fun setUp() {
        server = ParkingServer.start().apply { reset() }
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        // Polls every 10 ms, draining the main looper so posted callbacks run, and fails with
        // "timed out" once 20 s have passed.
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Each call takes the next started activity off the application's queue, so a second call sees
     * the one after it, or null.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    private fun awaitNext(): Intent {
        var started: Intent? = null
        // The intent seen by the condition is captured here, since calling next again would take a
        // different one.
        await { next().also { started = it } != null }
        return started!!
    }

    private fun host() = Robolectric.buildActivity(FlutterInteractionActivity::class.java).setup().get()

    private fun photo() = File(app.cacheDir, "facedetect_${System.nanoTime()}.jpeg").also {
        // Writes a real 48×64 JPEG, black because a new image is all zero pixels. The nanoTime
        // name gives separate files for separate calls within one test.
        ImageIO.write(BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "jpeg", it)
    }

    private fun offline(block: () -> Unit) {
        // The block runs with the server stopped. finally restarts it even when the block fails,
        // and stores the returned server in server.
        ParkingServer.stop()
        try {
            block()
        } finally {
            server = ParkingServer.start()
        }
    }

    private fun tip(a: FragmentActivity): String? {
        ShadowLooper.idleMainLooper()
        // Returns null when no dialog tagged dialog_tip is showing; otherwise returns the text of
        // the TextView placed first in its container.
        val f = a.supportFragmentManager.findFragmentByTag("dialog_tip") as DialogFragment? ?: return null
        return (f.requireView().findViewById<FrameLayout>(R.id.dialog_container).getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun adIsFetchedKeptAndShownAtNextStart() {
        // Consent is stored, so AdActivity goes straight to the main screen and starts ADService
        // to fetch ads.
        yq.edit().putBoolean("key_user_agree", true).commit()
        val pic = server.adImageUrl()
        val ad = """{"picUrl":"$pic","gotoUrl":"https://parking.example/news","businessAd":1}"""
        // Two ads are offered; only the one with businessAd 1 ends up cached.
        server.setAds(ad, """{"picUrl":"$pic","gotoUrl":"https://parking.example/other","businessAd":0}""")
        Robolectric.buildActivity(AdActivity::class.java).setup()
        assertEquals(main, next()!!.component!!.className)
        val service = shadowOf(app).nextStartedService
        // Runs the service synchronously on the intent AdActivity started, so each fetch is one
        // request to the ad list.
        val fetch = { Robolectric.buildIntentService(ADService::class.java, service).create().handleIntent() }
        fetch()
        assertEquals(JSONObject(ad).toString(), yq.getString("key_ad", null))
        server.setAds()
        // An empty list and then a failing answer both leave the cached ad as it was, even though
        // all three requests reached the server.
        fetch()
        server.setFailure("park/ad/list", "busy")
        fetch()
        assertEquals(3, server.requests("park/ad/list"))
        assertEquals(JSONObject(ad).toString(), yq.getString("key_ad", null))

        // countdown 5…1, then the main screen
        val shown = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        val time = shown.findViewById<TextView>(R.id.tv_time)
        for (s in 5 downTo 1) {
            // Each virtual second lowers the label by one and starts nothing.
            ShadowLooper.idleMainLooper(1, SECONDS)
            assertEquals("跳过 ${s}s", time.text.toString())
            assertNull(next())
        }
        // The sixth second ends the countdown: the main screen opens and the splash finishes.
        // Meanwhile the ad image has been fetched from the server.
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertEquals(main, next()!!.component!!.className)
        assertTrue(shown.isFinishing)
        await { server.requests("files/ad.png") > 0 }

        val skipped = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        // Tapping the label skips at once, and ten more virtual seconds start nothing, so the
        // countdown does not open the main screen a second time.
        skipped.findViewById<TextView>(R.id.tv_time).performClick()
        assertEquals(main, next()!!.component!!.className)
        ShadowLooper.idleMainLooper(10, SECONDS)
        assertNull(next())

        Robolectric.buildActivity(AdActivity::class.java).setup().get().findViewById<View>(R.id.iv_ad).performClick()
        // Tapping the ad opens both the main screen and WebActivity with the ad's gotoUrl. Their
        // order is not asserted, so they are keyed by class name.
        val started = listOf(awaitNext(), awaitNext()).associateBy { it.component!!.className }
        assertEquals(setOf(main, WebActivity::class.java.name), started.keys)
        assertEquals("https://parking.example/news", started[WebActivity::class.java.name]!!.getStringExtra("WEB_URL"))

        // With a cached ad string that stops right after the gotoUrl key, the splash finishes
        // immediately and opens the main screen.
        yq.edit().putString("key_ad", """{"picUrl":"$pic","gotoUrl":""").commit()
        assertTrue(Robolectric.buildActivity(AdActivity::class.java).setup().get().isFinishing)
        assertEquals(main, next()!!.component!!.className)
    }

    @Test
    fun requestsCarryTheStoredAccessToken() {
        val api = ApiServiceFactory.getApiService(ApiService::class.java)
        // No user JSON is stored yet, so the request carries no accessToken header.
        api.checkVersionUpgrade().execute()
        assertNull(server.header("park/application/client/getLatestInsideNum", "accessToken"))
        flutter.edit().putString("flutter.userInfo", """{"accessToken":"t0k"}""").commit()
        // The same api instance sends the token once the user JSON holds it, so the token is read
        // per request, not when the service is built.
        api.checkVersionUpgrade().execute()
        assertEquals("t0k", server.header("park/application/client/getLatestInsideNum", "accessToken"))
    }

    @Test
    fun faceIdIsAddedOrTheFailureShown() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The token comes from the server for this phone number, so the upload is tied to that
        // user.
        flutter.edit().putString("flutter.userInfo", JSONObject().put("accessToken", server.tokenFor("13800000001")).toString()).commit()
        val start = host().also { FaceDetectActivity.startFaceAdd(it) }.let { shadowOf(it).nextStartedActivity }
        val act = Robolectric.buildActivity(FaceDetectActivity::class.java, start).setup().get()
        val photo = photo()
        // The view model is called directly with a generated photo instead of a camera frame.
        act.viewModel.addFace(photo.name, photo)
        await { act.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals("增加完成", ShadowToast.getTextOfLatestToast())
        val face = server.file(server.face("13800000001"))!!
        // The stored face begins with the JPEG start-of-image marker FF D8, so the photo's bytes
        // arrived intact as a JPEG.
        assertTrue(face[0] == 0xFF.toByte() && face[1] == 0xD8.toByte())
        // The local photo is deleted after a successful upload.
        assertFalse(photo.exists())

        val failing = Robolectric.buildActivity(FaceDetectActivity::class.java, start).setup().get()
        // A server failure's message is shown verbatim as a toast; offline, the network toast is
        // shown instead. In both cases the screen stays open.
        server.setFailure("park/file/normalUpload", "文件过大")
        failing.viewModel.addFace("a.jpeg", photo())
        await { ShadowToast.getTextOfLatestToast() == "文件过大" }
        offline {
            failing.viewModel.addFace("b.jpeg", photo())
            await { ShadowToast.getTextOfLatestToast() == "当前网络不畅，请稍后再试" }
        }
        assertFalse(failing.isFinishing)
    }

    @Test
    fun faceLoginNeedsStoredPhoneAndBoundFace() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val start = host().also { FaceDetectActivity.startFaceLogin(it) }.let { shadowOf(it).nextStartedActivity }
        val none = Robolectric.buildActivity(FaceDetectActivity::class.java, start).setup().get()
        // Without flutter.userInfoFace, the tip appears and the screen is cancelled without asking
        // the server, as the count of 1 further down confirms.
        assertEquals("您没有成功登录过乐清行，面容登录不可用", tip(none))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).resultCode)

        val phone = "13800000002"
        flutter.edit().putString("flutter.userInfoFace", JSONObject().put("phoneNo", phone).toString()).commit()
        val unbound = Robolectric.buildActivity(FaceDetectActivity::class.java, start).setup().get()
        await { tip(unbound) != null }
        assertEquals("您没有设置过面容登录，请使用其它方式登录", tip(unbound))
        // With a stored phone but no bound face, exactly one bind check was made.
        assertEquals(1, server.requests("park/user/isBindFaceImage"))

        // Binding a stored file to the phone makes the next bind check succeed.
        server.setFace(phone, server.putFile("face.jpeg", byteArrayOf(1)))
        val act = Robolectric.buildActivity(FaceDetectActivity::class.java, start).setup().get()
        // Waits for the second bind check and for loading to end, so the missing tip is checked
        // only after the answer has arrived.
        await { server.requests("park/user/isBindFaceImage") == 2 && act.viewModel.isLoading.value == false }
        assertNull(tip(act))
        // phoneNumber is the value the screen loaded from flutter.userInfoFace.
        act.viewModel.faceLogin("f.jpeg", photo(), act.phoneNumber!!)
        assertEquals(main, awaitNext().component!!.className)
        // Login writes a new user JSON containing the phone and the same token the server saw on
        // the user-info request.
        val user = JSONObject(flutter.getString("flutter.userInfo", null)!!)
        assertEquals(phone, user.getString("phoneNo"))
        assertEquals(server.header("park/user/getUserInfo", "accessToken"), user.getString("accessToken"))
    }

    @Test
    fun upgradePromptsOnlyForNewerVersionAndDownloads() {
        val act = host()
        // A latest version code of 1 draws no prompt.
        server.setLatestVersion(1, "1.0.0", "", null)
        Upgrade.checkUpdate(act)
        await { server.requests("park/application/client/getLatestInsideNum") == 1 }
        // Extra time and a looper drain give a prompt the chance to appear before asserting that
        // none did.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // 700 000 patterned bytes, so a truncated or reordered download would not compare equal.
        val apk = ByteArray(700_000) { (it * 7).toByte() }
        server.setLatestVersion(2, "1.1.0", "修复问题", apk)
        Upgrade.checkUpdate(act)
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(prompt).message.contains("1.1.0"))
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the download, an ACTION_VIEW intent is started to open the package.
        assertEquals(Intent.ACTION_VIEW, awaitNext().action)
        // The progress dialog reached 100.
        assertEquals(100, (ShadowDialog.getLatestDialog() as ProgressDialog).progress)
        // The package is saved under xupdate with the version code in its name, in the external
        // cache folder if there is one, otherwise in the internal cache.
        assertArrayEquals(apk, File(app.externalCacheDir ?: app.cacheDir, "xupdate/app-2.apk").readBytes())
    }

    @Test
    fun plateOcrAnswersPlateOrStatusZero() {
        val image = PlateOcrUtil.imageToBase64(photo().path)
        val path = "distinguish/v1/imageanalyze/task"
        // ocrRequest suspends; runBlocking waits for its reply string, which is parsed as JSON.
        val ocr = { JSONObject(runBlocking { PlateOcrUtil.ocrRequest(image) }) }
        server.setOcr("浙C12345", "car")
        val r = ocr()
        assertEquals(listOf(1, "浙C12345", "car"), listOf(r.getInt("status"), r.getString("plate"), r.getString("event_type")))
        // The data field of the request body carries the base64 image unchanged.
        assertEquals(image, JSONObject(server.body(path)).getString("data"))
        server.setFailure(path, "busy")
        // A failure answer, an answer without a plate, and no server at all each come back as
        // status 0 rather than an exception.
        assertEquals(0, ocr().getInt("status"))
        server.setFailure(path, null)
        server.setOcr(null, null)
        assertEquals(0, ocr().getInt("status"))
        offline { assertEquals(0, ocr().getInt("status")) }
    }
}
