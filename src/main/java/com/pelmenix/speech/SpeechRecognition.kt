/*
 * Wraps a speech recognizer dialog: init registers the app id once, then start shows the dialog
 * and stop releases it. Each recognition result arrives as JSON, which parseIatResult turns into
 * plain text for the caller's callback. Errors go to the optional error callback and to a toast.
 */
package com.pelmenix.speech

import android.content.Context
import android.widget.Toast
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.ui.RecognizerDialog
import com.iflytek.cloud.ui.RecognizerDialogListener
import org.json.JSONObject
import org.json.JSONTokener

class SpeechRecognition(private val context: Context) : InitListener,
    RecognizerDialogListener {
    /**
     * The dialog is built when this object is constructed, with this as its init listener, so
     * onInit reports whether that setup worked. stop() releases it and start() builds it again.
     */
    private var iatDialog: RecognizerDialog? = newDialog()

    private fun newDialog(): RecognizerDialog {
        val dialog = RecognizerDialog(context, this)
        dialog.setListener(this)
        return dialog
    }

    companion object {
        /**
         * Builds the utility from a parameter string, e.g. app id "abc" becomes "appid=abc".
         */
        fun init(context: Context, appId: String) {
            SpeechUtility.createUtility(context, "appid=" + appId)
        }
    }

    /**
     * Zero means the dialog was set up. Any other code is only shown in a toast, and the dialog is
     * kept either way.
     */
    override fun onInit(code: Int) {
        if (code != 0) {
            Toast.makeText(
                context, "初始化失败，错误码：" + code
                        + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * isLast is ignored, so each delivered result calls the callback with only that result's text.
     */
    override fun onResult(result: RecognizerResult, isLast: Boolean) {
        val text = parseIatResult(result.resultString!!)
        callback?.invoke(text)
    }

    /**
     * The error callback runs only when a description exists, while the toast is shown in every
     * case.
     */
    override fun onError(error: SpeechError?) {
        error?.getPlainDescription(true)?.let {
            onErr?.invoke(it)
        }
        Toast.makeText(context.applicationContext, error?.getPlainDescription(true), Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Both are replaced on each start call, so only the latest caller gets results.
     */
    private var callback: ((text: String) -> Unit)? = null
    private var onErr: ((msg: String) -> Unit)? = null

    fun start(callback: (text: String) -> Unit, onErr: ((msg: String) -> Unit)? = null) {
        this.callback = callback
        this.onErr = onErr
        // A dialog that is already showing is left as it is, so a repeated start only swaps the
        // callbacks.
        val dialog = iatDialog ?: newDialog().also { iatDialog = it }
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Releases the dialog and its recognizer, also when the dialog has already dismissed itself.
     */
    fun stop() {
        iatDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
            it.destroy()
        }
        iatDialog = null
    }

    /**
     * 解析语音识别结果
     */
    private fun parseIatResult(json: String): String {
        val stringBuffer = StringBuffer()
        // Joins the first "w" of each "ws" entry's "cw" array:
        // {"ws":[{"cw":[{"w":"he"}]},{"cw":[{"w":"llo"}]}]} gives "hello".
        return try {
            val jsonTokener = JSONTokener(json)
            val jsonObject = JSONObject(jsonTokener)
            val words = jsonObject.getJSONArray("ws")
            for (i in 0 until words.length()) {
                stringBuffer.append(
                    words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString(
                        "w"
                    )
                )
            }
            stringBuffer.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            stringBuffer.toString()
        }
    }
}
