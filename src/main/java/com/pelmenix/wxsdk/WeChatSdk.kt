/*
 * Sends requests to the WeChat app through its open SDK. Each public call builds a request and
 * hands it to a new API object, which createApi registers under the given app id first.
 * openMiniProgram targets the release build of a mini program, and sendAuth asks for user-info
 * consent.
 */
package com.pelmenix.wxsdk

import android.content.Context
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信SDK：打开小程序、授权登录
 */
object WeChatSdk {

    private fun createApi(context: Context, appId: String): IWXAPI {
        val api = WXAPIFactory.createWXAPI(context, appId)
        api.registerApp(appId)
        return api
    }

    /**
     * 打开微信小程序（正式版）；path 为空时打开首页
     */
    fun openMiniProgram(context: Context, appId: String, userName: String, path: String?) {
        val req = WXLaunchMiniProgram.Req()
        req.userName = userName
        req.path = path
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        createApi(context, appId).sendReq(req)
    }

    /**
     * 拉起微信授权；结果经 WXEntryActivity 交给 WeChatObservable
     */
    fun sendAuth(context: Context, appId: String) {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        createApi(context, appId).sendReq(req)
    }
}
