/*
 * Starts payments through two SDKs. payWX and payAliPayMiniPro send the given request data through
 * UnifyPayPlugin with different channel codes, while payCloudQuickPay passes a transaction number
 * to UPPayAssistEx. When a listener is given, each method registers it on the UnifyPayPlugin
 * instance for the context.
 */
package com.pelmenix.unifypay

import android.content.Context
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.chinaums.pppay.unify.UnifyPayRequest
import com.unionpay.UPPayAssistEx

object UnifyPaySdk {
    fun payWX(context: Context, appPayRequest: String, listener: ((errCode: String, msg: String) -> Unit)?) {
        val request = UnifyPayRequest()
        request.payChannel = "01"
        request.payData = appPayRequest
        // The listener is set only after the request is sent, and with a null listener setListener
        // is never called.
        UnifyPayPlugin.getInstance(context).sendPayRequest(request)
        listener?.run {
            UnifyPayPlugin.getInstance(context).setListener { code, msg ->
                this.invoke(code, msg)
            }
        }
    }

    fun payAliPayMiniPro(context: Context, appPayRequest: String, listener: ((status: String, msg: String) -> Unit)?) {
        val request = UnifyPayRequest()
        request.payChannel = "04"
        request.payData = appPayRequest
        UnifyPayPlugin.getInstance(context).sendPayRequest(request)
        listener?.run {
            UnifyPayPlugin.getInstance(context).setListener { status, msg ->
                this.invoke(status, msg)
            }
        }
    }

    fun payCloudQuickPay(context: Context, tn: String, listener: ((resultCode: String, msg: String) -> Unit)?) {
        UPPayAssistEx.startPay(context, null, null, tn, "00")
        listener?.run {
            UnifyPayPlugin.getInstance(context).setListener { resultCode, msg ->
                this.invoke(resultCode, msg)
            }
        }
    }

    /**
     * Nothing in this object calls this after payCloudQuickPay, so the caller decides when to
     * release.
     */
    fun releaseCloudQuickPayMemory() {
        UPPayAssistEx.releaseMemory()
    }
}
