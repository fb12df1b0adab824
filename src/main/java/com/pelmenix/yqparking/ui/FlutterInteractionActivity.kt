package com.pelmenix.yqparking.ui

import android.content.Context
import android.content.Intent

import com.pelmenix.yqparking.CCIEventChannel
import com.pelmenix.yqparking.CCIMethodChannel

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * Flutter 主页面
 */
class FlutterInteractionActivity : FlutterFragmentActivity() {

    companion object {
        /**
         * Opens the main screen on the tab route, whose extra carries the base URL, app name and
         * version, as SplashActivity builds it.
         */
        fun toNav(context: Context) {
            val packInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val extra = """tabNav?extra={
                "baseUrl":"https://api.parking.example/",
                "appName": "${context.getString(packInfo.applicationInfo.labelRes)}",
                "appVersion":"${packInfo.versionName}"
            }"""
            toModule(context, extra.trim().trimIndent())
        }

        /**
         * Opens a Flutter page by its route name.
         */
        fun toModule(context: Context, name: String) {
            context.startActivity(
                FlutterFragmentActivity.NewEngineIntentBuilder(FlutterInteractionActivity::class.java)
                    .initialRoute(name)
                    .build(context)
            )
        }
    }

    private var methodChannel: CCIMethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        methodChannel = CCIMethodChannel.registerWith(this, flutterEngine.dartExecutor)
        CCIEventChannel.registerWith(flutterEngine.dartExecutor)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner returns its text in "scanResult"; it answers the pending scanCode call ("" when backed out).
        if (requestCode == CCIMethodChannel.REQUEST_SCAN_CODE) {
            methodChannel?.setScanCodeResult(data?.getStringExtra("scanResult") ?: "")
        }
    }

    override fun onDestroy() {
        methodChannel?.release()
        super.onDestroy()
    }
}
