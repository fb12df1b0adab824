/*
 * Tests the push-notice path: consent-gated push start-up, the handler that stores pushed
 * messages, the Room DAO that keeps them, and the dialogs that show a notice or ask for
 * notification permission. It also covers the alias calls from Flutter. Stored rows are read
 * through the DAO's LiveData, filtered by a msgId prefix per test so rows from other tests don't
 * interfere. Push start-up and stored rows are awaited by polling while the main looper is
 * drained. Every dialog is shown on its own fresh FragmentActivity.
 */
package com.pelmenix.yqparking

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.pelmenix.push.MessageHandler
import com.pelmenix.yqparking.data.bean.Notice
import com.pelmenix.yqparking.data.dao.AppDatabase
import com.pelmenix.yqparking.dialog.NoticeDialogFragment
import com.pelmenix.yqparking.dialog.NotificationDialogFragment
import com.pelmenix.yqparking.dialog.RedPacketDialogFragment
import com.pelmenix.yqparking.ui.FlutterInteractionActivity
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.entity.UMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushNoticeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds in all. The main looper is idled
     * before each check so LiveData and posted work get delivered. The first non-null value is
     * returned.
     */
    private fun <T> await(what: String, get: () -> T?): T {
        repeat(1000) {
            ShadowLooper.idleMainLooper()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The stored notices whose msgId starts with [prefix], as the DAO's LiveData last emitted them. */
    private fun observe(prefix: String): () -> List<Notice>? {
        // Every LiveData emission replaces last, so the returned lambda sees only the latest list.
        var last: List<Notice>? = null
        AppDatabase.getNoticeDao().queryNotice().observeForever { last = it }
        return { last?.filter { it.msgId.startsWith(prefix) } }
    }

    /**
     * Every dialog gets its own resumed activity and is shown under the tag "d".
     */
    private fun <T : DialogFragment> show(dialog: T): T {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        dialog.show(activity.supportFragmentManager, "d")
        ShadowLooper.idleMainLooper()
        return dialog
    }

    private fun DialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun consentedStartRegistersHandlerThatStoresPushedNotices() {
        // The consent flag is committed before onCreate runs, so start-up takes the consented
        // path.
        app.getSharedPreferences("yqpark", Context.MODE_PRIVATE).edit().putBoolean("key_user_agree", true).commit()
        val agent = PushAgent.getInstance(app)
        // A plain UmengMessageHandler is set first, so the wait can tell when start-up has
        // replaced it with the app's MessageHandler.
        agent.messageHandler = UmengMessageHandler()
        app.onCreate()
        val handler = await("push init on its thread") { agent.messageHandler as? MessageHandler }
        val stored = observe("p-")
        // Builds a UMessage from an id, a display type and an extra object; the title is T-
        // followed by the id.
        fun push(id: String, type: String, extra: String) = handler.handleMessage(app, UMessage(JSONObject(
            """{"msg_id":"$id","display_type":"$type","body":{"title":"T-$id","text":"x"},"extra":$extra}""")))
        // The asserts below trace these six pushes. Type 2/1 stores six template fields. Type
        // 1/100 is stored with a null template in both display types. Type 1/101 is stored with
        // its status as the template only when it is custom. Custom 2/1 is not stored.
        push("p-n21", "notification", """{"messageType":"2","showType":"1","title":"停车提醒","content":"请缴费",
            "gotoName":"去缴费","clientId":"c1","appUrl":"/pay","appPageUrl":"bill","status":"9"}""")
        push("p-n1100", "notification", """{"messageType":"1","showType":"100","status":"9"}""")
        push("p-c1100", "custom", """{"messageType":"1","showType":"100","status":"9"}""")
        push("p-c1101", "custom", """{"messageType":"1","showType":"101","status":"3"}""")
        push("p-n1101", "notification", """{"messageType":"1","showType":"101","status":"3"}""")
        push("p-c21", "custom", """{"messageType":"2","showType":"1","title":"t"}""")

        // Waits until exactly four rows match, then keys them by msgId.
        val rows = await("stored notices") { stored()?.takeIf { it.size == 4 } }.associateBy { it.msgId }
        assertEquals(setOf("p-n21", "p-n1100", "p-c1100", "p-c1101"), rows.keys)
        val template = JSONObject(rows.getValue("p-n21").templateJson!!)
        // Only the six listed fields are copied; messageType, showType and status are left out.
        assertEquals(6, template.length())
        assertEquals(listOf("停车提醒", "请缴费", "去缴费", "c1", "/pay", "bill"),
            listOf("title", "content", "gotoName", "clientId", "appUrl", "appPageUrl").map(template::getString))
        assertEquals("2" to "1", rows.getValue("p-n21").let { it.messageType to it.showType })
        assertNull(rows.getValue("p-n1100").templateJson)
        assertNull(rows.getValue("p-c1100").templateJson)
        assertEquals("3", rows.getValue("p-c1101").templateJson)
        // Storing never suppresses the notification itself.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The count equals the three notification-type pushes, including p-n1101, which was not
        // stored.
        assertEquals(3, shown.size)
    }

    @Test
    fun noticeDaoReplacesByMsgIdListsNewestFirstAndDeletes() {
        val dao = AppDatabase.getNoticeDao()
        val stored = observe("d-")
        // The Notice arguments are msgId, time, messageType, showType and template.
        dao.insertNotice(Notice("d-a", 1000, "1", "100", null), Notice("d-b", 2000, "1", "101", "1"))
        // The list is newest first, so time 2000 comes before 1000.
        assertEquals(listOf("d-b", "d-a"), await("two") { stored()?.takeIf { it.size == 2 } }.map { it.msgId })

        val newer = Notice("d-a", 3000, "1", "101", "2")
        // The same msgId replaces the old row instead of adding one, and time 3000 moves it to the
        // top.
        dao.insertNotice(newer)
        assertEquals(listOf(newer, Notice("d-b", 2000, "1", "101", "1")),
            await("replaced") { stored()?.takeIf { it.firstOrNull() == newer } })

        // Deletion matches on msgId alone; the other fields are zeros and nulls.
        dao.delete(Notice("d-b", 0, null, null, null))
        assertEquals(listOf(newer), await("deleted") { stored()?.takeIf { it.size == 1 } })
    }

    @Test
    fun noticeDialogShowsTemplateAndOpensPortalPage() {
        // The access token is read from the flutter.userInfo entry in Flutter's shared
        // preferences.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.userInfo", """{"accessToken":"tok9"}""").commit()
        val template = """{"title":"停车提醒","content":"请缴费","gotoName":"去缴费","clientId":"c1","appUrl":"/pay","appPageUrl":"bill"}"""
        val dialog = show(NoticeDialogFragment.newInstance(Notice("m1", 1, "2", "1", template)))
        val container = dialog.requireView().findViewById<FrameLayout>(R.id.dialog_container)
        assertEquals("停车提醒", dialog.text(R.id.dialog_title))
        // The content text is the last child in the container.
        assertEquals("请缴费", (container.getChildAt(container.childCount - 1) as TextView).text.toString())
        assertEquals("取消" to "去缴费", dialog.text(R.id.dialog_left_btn) to dialog.text(R.id.dialog_right_btn))

        // The right button builds the portal URL from accessToken, clientId, appUrl (URL-encoded
        // as goto) and appPageUrl (as state). It opens WebActivity without a navigation bar and
        // dismisses the dialog.
        dialog.requireView().findViewById<TextView>(R.id.dialog_right_btn).performClick()
        val web = await("WebActivity") { shadowOf(app).nextStartedActivity }
        assertEquals("com.pelmenix.yqparking.webcontainer.WebActivity", web.component!!.className)
        assertEquals("https://parking-portal.example/park/oauth2/authorize?accessToken=tok9&clientId=c1&goto=%2Fpay&state=bill",
            web.getStringExtra("WEB_URL"))
        assertFalse(web.getBooleanExtra("WEB_OPEN_NAVIGATION_BAR", true))
        assertFalse(dialog.isAdded)

        // With no template, the title is empty and the right button shows the default confirm
        // text.
        val blank = show(NoticeDialogFragment.newInstance(Notice("m2", 1, "1", "100", null)))
        assertEquals("" to "确定", blank.text(R.id.dialog_title) to blank.text(R.id.dialog_right_btn))
    }

    @Test
    fun redPacketDialogShowsCouponAndOnlyItsButtonCloses() {
        val template = """{"title":"领取成功","coupon":"5","unit":"张","feature":"限时秒领","site":"东门停车场"}"""
        // The five template fields map one to one onto five text views.
        val dialog = show(RedPacketDialogFragment.newInstance(Notice("r1", 1, "1", "101", template)))
        assertEquals(listOf("领取成功", "5", "张", "限时秒领", "东门停车场"),
            listOf(R.id.tv_title, R.id.tv_coupon, R.id.tv_unit, R.id.tv_feature, R.id.tv_site).map { dialog.text(it) })
        val window = dialog.requireDialog()
        // A full back press, down then up, leaves the dialog showing.
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        ShadowLooper.idleMainLooper()
        assertTrue(window.isShowing)
        // The confirm button is what dismisses it.
        dialog.requireView().findViewById<TextView>(R.id.tv_confirm).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(window.isShowing)
    }

    @Test
    fun notificationDialogRecordsLaterOrOpensSettings() {
        val prefs = app.getSharedPreferences("yqpark", Context.MODE_PRIVATE)
        val later = show(NotificationDialogFragment())
        assertEquals("以后再说" to "立即开启", later.text(R.id.dialog_left_btn) to later.text(R.id.dialog_right_btn))
        // The left button writes key_notification_sure as true to the yqpark preferences and
        // dismisses the dialog.
        later.requireView().findViewById<TextView>(R.id.dialog_left_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(prefs.getBoolean("key_notification_sure", false))
        assertFalse(later.isAdded)

        // Clearing the preferences lets the second case start without the flag.
        prefs.edit().clear().commit()
        val now = show(NotificationDialogFragment())
        // The right button opens this app's notification settings and writes no flag.
        now.requireView().findViewById<TextView>(R.id.dialog_right_btn).performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertFalse(prefs.contains("key_notification_sure"))
    }

    @Test
    fun refreshTokenAddsPhoneAliasAndLogoutRemovesIt() {
        val activity = Robolectric.buildActivity(FlutterInteractionActivity::class.java).setup().get()
        // The agent's private alias map is read directly; its keys are alias types and its values
        // are the alias sets.
        val field = PushAgent::class.java.getDeclaredField("aliases").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val aliases = field.get(PushAgent.getInstance(app)) as Map<String, Set<String>>
        // The calls arrive on the com.pelmenix.yqparking channel, as Dart would send them.
        val dart = activity.flutterEngine!!.dartExecutor
        // refreshToken adds the phone number under the phoneNumber alias type, and logout removes
        // it again.
        dart.invokeMethod("com.pelmenix.yqparking", "refreshToken", """{"phoneNumber":"13800000011"}""")
        assertTrue("13800000011" in aliases.getValue("phoneNumber"))
        dart.invokeMethod("com.pelmenix.yqparking", "logout", """{"phoneNumber":"13800000011"}""")
        assertFalse("13800000011" in aliases.getValue("phoneNumber"))
    }
}
