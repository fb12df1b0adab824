/*
 * Keeps a single pending response observer in a lazily created process-wide singleton and hands it
 * the next WeChat response.
 */
package com.pelmenix.wxsdk

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * 订阅
 */
class WeChatObservable {
    private var obs: WeChatObserver? = null

    companion object {
        // 首次访问时创建实例，SYNCHRONIZED 模式保证多线程下只创建一次
        val instance: WeChatObservable by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WeChatObservable()
        }
    }

    fun setObserver(observer: WeChatObserver) {
        obs = observer
    }

    fun notifyObservers(resp: BaseResp) {
        obs?.onResp(resp)
        // Clearing after delivery makes each registration one-shot, so a later response with no
        // new observer set is dropped.
        obs = null
    }

    fun removeObserver() {
        obs = null
    }
}
