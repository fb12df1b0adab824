/*
 * Callback that receives a WeChat SDK response from the observable.
 */
package com.pelmenix.wxsdk

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * 观察者
 */
interface WeChatObserver {
    fun onResp(resp: BaseResp)
}
