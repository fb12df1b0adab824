/*
 * Receives WeChat SDK callbacks. On create and on each new intent, the intent goes to the SDK,
 * which calls onReq or onResp. Responses are broadcast to WeChatObservable observers. The activity
 * finishes on every path, including when the SDK does not handle the intent.
 */
package com.pelmenix.yqparking.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pelmenix.wxsdk.WeChatObservable
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信回调页：把每个响应交给 WeChatObservable，然后关闭
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent returns the latest delivery rather than the launching intent.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        WeChatObservable.instance.notifyObservers(resp)
        finish()
    }
}
