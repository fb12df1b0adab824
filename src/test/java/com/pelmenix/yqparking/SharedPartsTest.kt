/*
 * Checks the app's shared building blocks on Robolectric: activity tracking with routing to other
 * apps, the Retrofit service factory and certificate pinning, the process and logging checks,
 * status-bar flags, the toolbar, the MVVM base screen with its loading dialog and error texts,
 * keyboard hiding, the window-resize workaround, the wake lock, the permission and tip dialogs and
 * the privacy links. The probe types declared above the test class supply what the tests need.
 * They give a minimal MVVM screen, a layout whose visible frame the test sets, and a one-call
 * service for the factory.
 */
package com.pelmenix.yqparking

import android.Manifest.permission.*
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.*
import android.view.View.*
import android.view.inputmethod.InputMethodManager
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.pelmenix.core.network.ApiServiceFactory
import com.pelmenix.core.network.HttpFactory
import com.pelmenix.core.utils.*
import com.pelmenix.core.widget.SimpleToolbar
import com.pelmenix.mvvm.*
import com.pelmenix.stubserver.ParkingServer
import com.pelmenix.yqparking.data.network.ApiService
import com.pelmenix.yqparking.dialog.*
import com.pelmenix.yqparking.ui.AdActivity
import com.pelmenix.yqparking.webcontainer.WebActivity
import com.permissionx.guolindev.dialog.RationaleDialogFragment
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.*
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Protocol
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import retrofit2.Call
import retrofit2.http.GET
import com.pelmenix.core.R as CoreR

/**
 * Adds nothing to BaseViewModel, so the tests see only the base's loading and error handling.
 */
class ProbeViewModel : BaseViewModel()

/** A screen on the app's MVVM base with one text field. */
class ProbeActivity : MvvmActivity<ProbeViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The 300 by 100 px field sits at the layout's top-left, which is what the keyboard test
        // taps inside (50 px down) and below (300 px down).
        setContentView(FrameLayout(this).apply { addView(EditText(context), 300, 100) })
    }
}

/** Plays the window manager: the visible frame lies below a 60 px status bar and above the keyboard. */
class KeyboardFrame(context: Context) : FrameLayout(context) {
    /**
     * Height in pixels the keyboard covers; 0 means it is hidden.
     */
    var keyboard = 0
    /**
     * With a 2000 px root and keyboard at 1000, the reported visible frame spans rows 60 to 1000.
     */
    override fun getWindowVisibleDisplayFrame(outRect: Rect) = outRect.set(0, 60, rootView.width, rootView.height - keyboard)
}

interface ProbeService {
    /**
     * A relative path, resolved against the base URL the service is configured with.
     */
    @GET("probe") fun probe(): Call<ResponseBody>
}

@RunWith(RobolectricTestRunner::class)
class SharedPartsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A plain AppCompatActivity taken through setup, for tests that only need a window and a
     * fragment manager.
     */
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private fun idle() = ShadowLooper.idleMainLooper()

    @Test
    fun activityCollectorKeepsTheTopScreenForRouterAndClosing() {
        // a stays a controller so it can be paused and resumed later, while b is only needed as an
        // instance.
        val a = Robolectric.buildActivity(Activity::class.java).setup()
        val b = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(b, ActivityCollector.topActivity)
        // The screen resumed last counts as top, so resuming a makes it top even though b was
        // started after it.
        a.pause().resume()
        assertSame(a.get(), ActivityCollector.topActivity)

        val alipay = "alipays://platformapi/startapp?appId=2021"
        ThirdAppRouter.toAlipayMiniProgram(alipay)
        assertEquals(Uri.parse(alipay), shadowOf(a.get()).nextStartedActivity.data)
        // From here, starting an intent that no activity resolves fails, and the router turns that
        // failure into a toast.
        shadowOf(app).checkActivities(true) // no Alipay here
        ThirdAppRouter.toAlipayMiniProgram(alipay)
        assertEquals("未安装支付宝app", ShadowToast.getTextOfLatestToast())

        // Closing the top finishes a and hands the top back to b.
        ActivityCollector.closeTopActivity()
        assertTrue(a.get().isFinishing)
        assertSame(b, ActivityCollector.topActivity)
        val c = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Finishes every tracked screen except the top one, so b finishes and c stays.
        ActivityCollector.clearOtherActivity()
        assertEquals(listOf(true, false), listOf(b.isFinishing, c.isFinishing))
        assertSame(c, ActivityCollector.topActivity)
        ActivityCollector.clearActivities()
        assertTrue(c.isFinishing)
    }

    @Test
    fun apiServiceFactoryBuildsAndCachesConfiguredServices() {
        val factory = ApiServiceFactory
        // Asking twice for the same interface gives one cached instance. Runnable and an empty
        // base URL are both refused with IllegalArgumentException.
        assertSame(factory.getApiService(ApiService::class.java), factory.getApiService(ApiService::class.java))
        assertThrows(IllegalArgumentException::class.java) { factory.getApiService(Runnable::class.java) }
        assertThrows(IllegalArgumentException::class.java) { factory.configureService(ProbeService::class.java, "") }
        val asked = mutableListOf<String>()
        // The interceptor answers the call itself, so no network is touched and each requested URL
        // is recorded.
        factory.configureService(ProbeService::class.java, "https://api.parking.example/v1/") { chain ->
            asked += chain.request().url.toString()
            okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("pong".toResponseBody()).build()
        }
        assertEquals("pong", factory.getApiService(ProbeService::class.java).probe().execute().body()!!.string())
        // probe resolved against the base URL gives the v1/probe address, and exactly one request
        // went out.
        assertEquals(listOf("https://api.parking.example/v1/probe"), asked)
    }

    @Test
    fun httpsCertTrustsOnlyTheGivenCertificates() {
        // The test server must be running before the handshakes with parking.example below can
        // complete.
        ParkingServer.start()
        fun handshake(context: SSLContext) = (context.socketFactory.createSocket("parking.example", 443) as SSLSocket)
            .use { it.startHandshake(); it.session.peerCertificates[0] }
        // This first handshake uses HttpFactory's trust manager only to fetch the server's leaf
        // certificate. That certificate then becomes the single one HttpsCert is given to trust.
        val server = handshake(SSLContext.getInstance("TLS").apply { init(null, arrayOf(HttpFactory.X509TrustManagerImpl()), null) })
        assertEquals(server, handshake(HttpsCert.trustManager(server.encoded.inputStream())))
        // A certificate other than the server's fails the handshake. An empty stream is refused
        // while the trust manager is built, before any connection.
        assertThrows(SSLException::class.java) { handshake(HttpsCert.trustManager(OTHER_CERT.byteInputStream())) }
        assertThrows(IllegalArgumentException::class.java) { HttpsCert.trustManager(ByteArray(0).inputStream()) }
    }

    @Test
    fun appRunsInTheMainProcessWithLoggingOff() {
        assertTrue(SysProcess.isMain(app))
        // With debugging off, Logger drops even error-level lines, so nothing reaches the log
        // under the tag.
        assertFalse(Logger.debuggable())
        Logger.e("T13", "off %d", 1)
        assertEquals(0, ShadowLog.getLogsForTag("T13").size)
        // single() fails unless the client carries exactly one logging interceptor.
        val http = HttpFactory.buildClient().interceptors.filterIsInstance<HttpLoggingInterceptor>().single()
        assertEquals(HttpLoggingInterceptor.Level.NONE, http.level) // no bodies with tokens in the log
    }

    @Test
    fun statusBarSetsOnlyItsBits() {
        val act = activity()
        val decor = act.window.decorView
        // A flag the status-bar helpers do not own is set first, so each later assertion also
        // shows that it survives.
        decor.systemUiVisibility = SYSTEM_UI_FLAG_LAYOUT_STABLE
        StatusBar.lightStatusBar(act, true)
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.systemUiVisibility)
        // Passing false clears only the light-status bit.
        StatusBar.lightStatusBar(act, false)
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.systemUiVisibility)
        // fitSystemBar adds layout-fullscreen, turns the light status bit back on and makes the
        // bar transparent.
        StatusBar.fitSystemBar(act)
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.systemUiVisibility)
        assertEquals(Color.TRANSPARENT, act.window.statusBarColor)
    }

    @Test
    fun simpleToolbarShowsTitleAndTakesBackTaps() {
        val bar = SimpleToolbar(activity())
        bar.setTitle("停车记录")
        assertEquals("停车记录", bar.findViewById<TextView>(CoreR.id.core_tv_title).text.toString())
        var taps = 0
        // The lambda becomes the left container's click handler, and one performClick must call it
        // exactly once.
        bar.setLeftContainer { taps++ }
        bar.findViewById<View>(CoreR.id.core_cl_left_container).performClick()
        assertEquals(1, taps)
    }

    @Test
    fun mvvmScreenGetsItsViewModelWhichShowsLoadingAndMapsErrors() {
        val act = Robolectric.buildActivity(ProbeActivity::class.java).setup().get()
        // The MVVM base creates the view model during onCreate, so it exists once setup returns.
        val vm = act.viewModel
        val done = CompletableDeferred<Unit>()
        // While the coroutine waits on done, the base shows its fragment tagged loading.
        // Completing done and idling the main looper ends the loading state.
        vm.launch { done.await() }
        assertNotNull(act.supportFragmentManager.findFragmentByTag("loading"))
        done.complete(Unit)
        idle()
        assertEquals(false, vm.isLoading.value)
        // Each error maps to its own toast. A timeout and any other IOException get fixed texts,
        // and ApiException shows its own message.
        for ((error, shown) in listOf(SocketTimeoutException() to "请求超时，请重试", ApiException("车位已满") to "车位已满",
                IOException("x") to "当前网络不畅，请稍后再试")) {
            vm.launch { throw error }
            idle()
            assertEquals(shown, ShadowToast.getTextOfLatestToast())
        }
        var handled: Throwable? = null
        // A caller-supplied error handler gets the throwable. The message value still holds the
        // IOException text from the loop, so the custom handler does not overwrite it.
        vm.launch(error = { t, _ -> handled = t }) { throw ApiException("own") }
        assertEquals("own", handled!!.message)
        assertEquals("当前网络不畅，请稍后再试", vm.message.value)
    }

    @Test
    fun baseActivityHidesTheKeyboardOnATapOutsideTheField() {
        val act = Robolectric.buildActivity(ProbeActivity::class.java).setup().get()
        // The path is content, then the screen's FrameLayout, then the EditText as that layout's
        // first child.
        val edit = act.findViewById<ViewGroup>(android.R.id.content).let { (it.getChildAt(0) as ViewGroup).getChildAt(0) }
        val imm = act.getSystemService(InputMethodManager::class.java)
        shadowOf(act).setCurrentFocus(edit) // the user is typing in the field
        // The keyboard is shown first, so each tap is judged by whether it hides it.
        imm.showSoftInput(edit, 0)
        val at = IntArray(2).also { edit.getLocationInWindow(it) }
        // Each tap lands 150 px right of the field's left edge. A dy of 50 falls inside its 100 px
        // height, and 300 falls below it.
        fun tap(dy: Int) = act.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 150f, at[1] + dy.toFloat(), 0))
        tap(50)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        tap(300)
        assertFalse(shadowOf(imm).isSoftInputVisible)
        // With autoHideSoftInput off, a tap outside the field leaves the keyboard up.
        act.autoHideSoftInput = false
        imm.showSoftInput(edit, 0)
        tap(300)
        assertTrue(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun androidBug5497WorkaroundKeepsContentAboveTheKeyboard() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        // KeyboardFrame becomes the content view, so the workaround reads its scripted visible
        // frame.
        val content = KeyboardFrame(act).also { act.setContentView(it) }
        val fix = AndroidBug5497Workaround.assistActivity(act)
        val screen = content.rootView.height
        // For a 2000 px screen the content height becomes 1000 at first. Once the status height is
        // no longer used it becomes 940, which is the frame bottom minus its 60 px top. It returns
        // to MATCH_PARENT when the keyboard goes.
        content.keyboard = screen / 2
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(screen - screen / 2, content.layoutParams.height)
        fix.setUseStatusHeight(false)
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(screen - screen / 2 - 60, content.layoutParams.height)
        content.keyboard = 0
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.layoutParams.height)
    }

    @Test
    fun navAutoScreenOffBugFixHoldsTheScreenUntilReleased() {
        // Building the fix acquires a wake lock, and five simulated minutes later it must still be
        // held.
        val fix = NavAutoScreeOffBugFix(app)
        val lock = ShadowPowerManager.getLatestWakeLock()
        ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(5))
        assertTrue(lock.isHeld)
        // The lock is not reference-counted, so one release frees it, and the second release must
        // not throw.
        assertFalse(shadowOf(lock).isReferenceCounted)
        fix.release()
        assertFalse(lock.isHeld)
        fix.release()
    }

    @Test
    fun dialogsShowTheirTextsAndActOnTheirButtons() {
        val act = activity()
        // Reads the title, body, right and left button texts, with any view that is not VISIBLE
        // read as an empty string.
        fun show(dialog: DialogFragment): List<String> {
            dialog.showNow(act.supportFragmentManager, null)
            val v = dialog.requireView()
            // The body is the last child of the dialog's container.
            val body = v.findViewById<FrameLayout>(R.id.dialog_container).let { it.getChildAt(it.childCount - 1) }
            // The PermissionX rationale dialog exposes its buttons directly; the app's other
            // dialogs are read through the right and left button ids.
            val (right, left) = (dialog as? RationaleDialogFragment)?.let { it.positiveButton to it.negativeButton!! }
                ?: (v.findViewById<View>(R.id.dialog_right_btn) to v.findViewById(R.id.dialog_left_btn))
            return listOf(v.findViewById(R.id.dialog_title), body, right, left)
                .map { if (it.visibility == VISIBLE) (it as TextView).text.toString() else "" }
        }
        // For both permission dialogs the last argument picks the wording: false gives the usage
        // explanation, true gives the denied wording with a settings button.
        val camera = arrayListOf(CAMERA)
        assertEquals(listOf("相机权限使用说明", "用于拍摄车牌", "开启", "拒绝"),
            show(PermissionDescDialogFragment.newInstance("相机", "用于拍摄车牌", camera, false)))
        // Same dialog with true: the title and body switch to the denied wording and the right
        // button reads as the settings action.
        assertEquals(listOf("权限拒绝", "应用需要开启相机权限，被拒绝后将无法正常使用，是否开启？", "去设置", "拒绝"),
            show(PermissionDescDialogFragment.newInstance("相机", "用于拍摄车牌", camera, true)))
        assertEquals(listOf("位置权限使用说明", "根据您的定位信息，为您推荐周边停车场，道路泊位和实时公交等周边服务。", "开启", "拒绝"),
            show(LocationPermissionDialogFragment.newInstance(arrayListOf(ACCESS_FINE_LOCATION), false)))
        assertEquals(listOf("权限拒绝", "应用需要开启定位权限，被拒绝后将无法正常使用，是否开启？", "去设置", "拒绝"),
            show(LocationPermissionDialogFragment.newInstance(arrayListOf(ACCESS_FINE_LOCATION), true)))

        val tip = TipDialog.newInstance("您没有设置过面容登录，请使用其它方式登录")
        // The tip dialog has no left button, so that slot reads empty. Its right button dismisses
        // the dialog once the main looper runs.
        assertEquals(listOf("提示", "您没有设置过面容登录，请使用其它方式登录", "确定", ""), show(tip))
        tip.requireView().findViewById<View>(R.id.dialog_right_btn).performClick()
        idle()
        assertFalse(tip.isAdded)

        // 7 is the request code the right button passes on to the permission request.
        val again = CommPermissionDialog.newInstance(arrayOf(CAMERA), 7)
        assertEquals(listOf("权限拒绝", "必须的权限没有得到授权，功能将无法使用 请重新授权!", "同意", "退出"), show(again))
        again.requireView().findViewById<View>(R.id.dialog_right_btn).performClick()
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(7 to camera, asked.requestCode to asked.requestedPermissions.toList())
        // A second dialog checks the left button, which finishes the host activity.
        val quit = CommPermissionDialog.newInstance(arrayOf(CAMERA), 7).also { show(it) }
        quit.requireView().findViewById<View>(R.id.dialog_left_btn).performClick()
        assertTrue(act.isFinishing)
    }

    @Test
    fun privacyLinksOpenTheWebScreen() {
        // The privacy dialog can be found only after the main looper has run.
        val ad = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        idle()
        val dialog = ad.supportFragmentManager.findFragmentByTag("privacy_dialog") as DialogFragment
        // The body holds a LinearLayout whose first child is the TextView carrying the link spans.
        val text = dialog.requireView().findViewById<FrameLayout>(R.id.dialog_container)
            .let { (it.getChildAt(it.childCount - 1) as LinearLayout).getChildAt(0) as TextView }
        // Each clickable span is clicked in order and must start WebActivity. The URLs come back
        // in span order: privacy policy, then user agreement.
        val opened = (text.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.map { link ->
            link.onClick(text)
            shadowOf(app).nextStartedActivity.also { assertEquals(WebActivity::class.java.name, it.component!!.className) }
        }
        assertEquals(listOf("privacy/privacy", "useragreement/useragreement").map { "https://h5.app.example/app-h5-web/#/pages/$it" },
            opened.map { it.getStringExtra("WEB_URL") })
    }

    companion object {
        /** A certificate the backend does not use. */
        const val OTHER_CERT = "-----BEGIN CERTIFICATE-----\nMIIBSDCB76ADAgECAgg/SYfFdpzNXDAKBggqhkjOPQQDAjAYMRYwFAYDVQQDEw1v\ndGhlci5leGFtcGxlMCAXDTI2MTIxNzE3MjMyNFoYDzIxMjYxMTIzMTcyMzI0WjAY\nMRYwFAYDVQQDEw1vdGhlci5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD\nQgAEy3S1GpW35ze1U0x8GEtNJG5RiaSZRfa3d10lU0ZxG9rHYK2QimJiJzs7ZBOW\nincX9oEta7OrMFAcjTsJDVMzPaMhMB8wHQYDVR0OBBYEFMVgLYPlBMzLaRjQPapZ\nXyrhFyWrMAoGCCqGSM49BAMCA0gAMEUCIGTScqfv4CD3Mx6ekqtJ1dxr8HyIFF8A\n/dda/36RF4dbAiEAzmS3FyDubbgkX7cSSH5PHdztWot+6APRQJg2XSX8k5w=\n-----END CERTIFICATE-----"
    }
}
