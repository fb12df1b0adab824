/*
 * Tests the payment, WeChat and speech bridges. A WebActivity page calls named handlers through
 * callAsPage and gets back the list of answers. The pay SDK, WeChat's open SDK and the speech
 * recognizer are driven directly through their result paths. WeChat is faked by installing its
 * package, plus a signature for auth, and a content provider that records what it is asked.
 * Answers come back as started activities, activity results or callback screens, which the tests
 * build with Robolectric and check for finishing.
 */
package com.pelmenix.yqparking

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.iflytek.cloud.RecognizerResult
import com.pelmenix.speech.SpeechRecognition
import com.pelmenix.unifypay.UnifyPaySdk
import com.pelmenix.web.jsbridge.BridgeWebView
import com.pelmenix.yqparking.alipay.AliPayMiniProgramCallbackActivity
import com.pelmenix.yqparking.webcontainer.WebActivity
import com.pelmenix.yqparking.webcontainer.callAsPage
import com.pelmenix.yqparking.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class PayWeChatSpeechTest {
    private val app = RuntimeEnvironment.getApplication()

    // The page URL goes in as the WEB_URL extra; setup() brings the activity to resumed so the
    // bridge view exists.
    private fun openWeb() = Robolectric.buildActivity(WebActivity::class.java,
        Intent(app, WebActivity::class.java).putExtra("WEB_URL", "https://parking.example/h5")).setup().get()

    // Returns the list of answers the named handler gave for the data.
    private fun WebActivity.call(name: String, data: String? = null) = findViewById<BridgeWebView>(R.id.bridge_web).callAsPage(name, data)

    // signatures stays null when no signature is given.
    private fun install(name: String, signature: String? = null) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = name; signatures = signature?.let { arrayOf(Signature(it)) } })

    @Test
    fun paymentsReportTheAnswerAndUnionPayResultsMapToCodes() {
        val web = openWeb()
        // The weixin payment needs the WeChat package to be present; it yields a single unpaid
        // answer.
        install("com.tencent.mm")
        // WeChat pay (channel 01): the unified pay plugin's answer (unpaid) reaches the page
        assertEquals(listOf("{\"status\": \"0\"}"), web.call("openPayment", """{"type":"weixin","params":{"payInfo":"{}"}}"""))

        // UnionPay answers the request (code 10) with pay_result success / cancel / other / none
        val codes = mutableListOf<String>()
        // Five results are tried: success, cancel, an unknown value, an intent without the extra,
        // and a null intent. The last three all map to 9999.
        for (result in listOf(Intent().putExtra("pay_result", "success"), Intent().putExtra("pay_result", "cancel"),
                Intent().putExtra("pay_result", "fail"), Intent(), null)) {
            // Each pay call starts an activity for result. Its intent is answered with RESULT_OK
            // and the current result, so the callback fires once per loop pass.
            UnifyPaySdk.payCloudQuickPay(web, "T1") { code, _ -> codes += code }
            shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, RESULT_OK, result)
        }
        assertEquals(listOf("0000", "1000", "9999", "9999", "9999"), codes)

        // Alipay mini program returns through its callback screen, which relays errCode/errStr and closes
        val relayed = mutableListOf<Pair<String, String>>()
        // Idling lets the launch go through; the answer arrives later through the callback screen.
        UnifyPaySdk.payAliPayMiniPro(app, "{}") { code, msg -> relayed += code to msg }
        ShadowLooper.idleMainLooper()
        // The callback screen is only created; it relays its answer and finishes inside onCreate.
        fun back(uri: String) = Robolectric.buildActivity(AliPayMiniProgramCallbackActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get()
        assertTrue(back("yqparking://alipayminiprogram?errCode=0000&errStr=paid").isFinishing)
        // The opaque form has no query, so no errCode can be read from it.
        assertTrue(back("yqparking:alipayminiprogram").isFinishing) // unreadable answer
        // The one pay call receives three answers in this order: a cancel, then the errCode/errStr
        // pair from the first screen, then 9999 with the failure text for the unreadable URI.
        assertEquals(listOf("1000" to "用户取消支付", "0000" to "paid", "9999" to "支付失败"), relayed)
    }

    @Test
    fun weChatAuthAndMiniProgramReachWeChatAndOneAnswerComesBack() {
        // WeChat, signed with the certificate the SDK checks (it carries a copy)
        val sdk = javaClass.classLoader!!.getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!
        install("com.tencent.mm", Regex("308202eb[0-9a-f]+").find(sdk.readBytes().toString(Charsets.ISO_8859_1))!!.value)
        val asked = mutableListOf<List<String>>() // what WeChat's open-SDK provider is asked
        // The provider is registered under the open SDK's authority. Every query returns null and
        // records the last path segment followed by the selection args.
        ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
                null.also { asked += listOf(uri.lastPathSegment!!) + args.orEmpty() }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        val web = openWeb()
        // code collects the page's answers and stays empty until WeChat's response comes back.
        val code = web.call("getWXAuthCode")
        val auth = shadowOf(app).nextStartedActivity
        // The auth request goes to the WeChat package, with the app id in the content URI and the
        // snsapi_userinfo scope.
        assertEquals(listOf("com.tencent.mm", "weixin://sendreq?appid=YOUR_WECHAT_APP_ID", "snsapi_userinfo"), listOf(auth.component!!.packageName,
            auth.getStringExtra("_mmessage_content"), auth.getStringExtra("_wxapi_sendauth_req_scope")))

        // WeChat answers twice through WXEntryActivity: the observer takes only the first
        for (c in listOf("c1", "c2")) {
            // Each response bundle carries a SendAuth.Resp with its own code and the wx_token_key
            // entry the receiving side checks.
            val bundle = Bundle().apply { SendAuth.Resp().apply { this.code = c }.toBundle(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
            MMessageActV2.send(app, MMessageActV2.Args().apply { targetPkgName = app.packageName; content = "weixin://sendresp"; this.bundle = bundle })
            // WXEntryActivity handles the response and finishes during onCreate.
            assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).create().get().isFinishing)
        }
        // Only c1 reaches the page; the second answer is dropped.
        assertEquals(listOf("{\"code\": \"c1\",\"errCode\": 0}"), code)

        web.call("openWXMiniProgram", """{"userName":"gh_park","path":"pages/pay"}""")
        // take(5) ignores any further arguments the SDK passes after the mini-program type.
        assertEquals(listOf("launchWXMiniprogram", "YOUR_WECHAT_APP_ID", "gh_park", "pages/pay", "0"), asked.last().take(5))
    }

    @Test
    fun speechJoinsEachResultsWordsAndReportsErrors() {
        // A plain Activity is enough to host the recognizer's dialog.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (heard, errors) = mutableListOf<String>() to mutableListOf<String>()
        val speech = SpeechRecognition(activity)
        speech.start({ heard += it }, { errors += it })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The first candidate word of every ws entry is joined with no separator, so 你 and 好
        // become 你好.
        speech.onResult(RecognizerResult("""{"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]}"""), false)
        // Confirming with no input sends error 10118 to the error callback and shows the same text
        // as a toast.
        dialog.findViewById<Button>(android.R.id.button1).performClick() // confirmed without a word
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("你好"), heard)
        assertEquals(listOf("您好像没有说话哦.(错误码:10118)"), errors)
        assertEquals(errors[0], ShadowToast.getTextOfLatestToast())

        // Types a word into the latest dialog and confirms it.
        fun say(word: String) = ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(android.R.id.edit).setText(word); findViewById<Button>(android.R.id.button1).performClick() }
        // stop() is called after the dialog has closed itself, so the later say() reaches no
        // listening session and 旧 is never heard.
        speech.stop() // after the dialog closed itself: released
        say("旧")
        speech.start({ heard += it })
        speech.stop()
        // A start, a stop and a start again: only the last session receives 停车.
        speech.start({ heard += it }) // works again after stop
        say("停车")
        assertEquals(listOf("你好", "停车"), heard)
    }
}
