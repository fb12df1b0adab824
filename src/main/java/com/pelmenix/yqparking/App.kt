/*
 * Application entry that configures libraries at start-up. Push pre-initialization runs in every
 * process. Full push setup waits for privacy consent, then runs on a background thread in the main
 * process and inline in other processes. The class also supplies the picture selector engine and a
 * Camera2-backed CameraX configuration.
 */
package com.pelmenix.yqparking

import android.app.Application
import android.content.Context

import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig

import com.alibaba.android.arouter.launcher.ARouter
import com.pelmenix.core.fileselector.PictureSelectorEngineImpl
import com.pelmenix.core.network.ApiServiceFactory
import com.pelmenix.core.utils.Logger
import com.pelmenix.core.utils.SysProcess
import com.pelmenix.speech.SpeechRecognition
import com.pelmenix.yqparking.data.network.ApiService
import com.pelmenix.yqparking.dialog.PrivacyDialogFragment
import com.pelmenix.yqparking.upgrade.Upgrade
import com.luck.picture.lib.app.IApp
import com.luck.picture.lib.app.PictureAppMaster
import com.luck.picture.lib.engine.PictureSelectorEngine

import kotlin.concurrent.thread

import okhttp3.Interceptor

import org.json.JSONObject

class App : Application(), IApp, CameraXConfig.Provider {
    override fun onCreate() {
        super.onCreate()
        // Set before the process check, so the picture library gets the app in every process.
        PictureAppMaster.getInstance().setApp(this)

        // Router, logging, activity tracking, upgrade, speech and networking are set up only in the
        // main process.
        if (SysProcess.isMain(this)) {
            ARouter.openDebug()
            ARouter.init(this)

            // 关闭日志
            Logger.setLogger(null)
            ActivityCollector.init(this)

            Upgrade.init(this)
            SpeechRecognition.init(this, "YOUR_IFLYTEK_APP_ID")

            // OkHttp配置：存在 accessToken 时加入请求头
            ApiServiceFactory.configureService(ApiService::class.java, "https://parking.example/") { chain: Interceptor.Chain ->
                val flutterPreference = this.getSharedPreferences(
                    CommonConfig.FLUTTER_SHARED_PREFERENCE_XML,
                    Context.MODE_PRIVATE
                )
                // The token is read from preferences on each request, so a changed stored token
                // applies without reconfiguring the client. A missing userInfo falls back to an
                // empty JSON object and no header is added, while a malformed value makes
                // JSONObject throw inside the interceptor.
                val userInfo = flutterPreference.getString(CommonConfig.FLUTTER_KEY_USERINFO, "{}")
                val accessToken = JSONObject(userInfo!!).optString("accessToken")
                if (accessToken.isNotEmpty()) {
                    val request = chain.request()
                        .newBuilder()
                        .addHeader("accessToken", accessToken)
                        .build()
                    chain.proceed(request)
                } else {
                    chain.proceed(chain.request())
                }
            }
        }

        PushSdkHelper.preInit(this)
        // Every step beyond pre-initialization waits until the privacy check reports agreement.
        if (PrivacyDialogFragment.userAgree(this)) {
            PrivacyDialogFragment.handConsentToMap(this)
            if (SysProcess.isMain(this)) {
                thread {
                    PushSdkHelper.init(this@App)
                }
            } else {
                PushSdkHelper.init(this)
            }
        }
    }

    /**
     * Gives the picture library the application itself as its context.
     */
    override fun getAppContext(): Context {
        return this
    }

    override fun getPictureSelectorEngine(): PictureSelectorEngine {
        // A new engine instance is returned on each call.
        return PictureSelectorEngineImpl()
    }

    override fun getCameraXConfig(): CameraXConfig {
        return Camera2Config.defaultConfig()
    }
}
