/*
 * Shows a cached splash ad, then hands off to the home screen. onCreate makes the status and
 * navigation bars transparent, reads ad JSON from the "yqpark" preferences under "key_ad", and
 * starts ADService. If the privacy agreement is missing, it shows the privacy dialog and stops
 * there; with no stored ad it goes home at once. Otherwise showAd fills the image and skip label,
 * and runnable, posted on a main-looper handler, counts down once per second until it calls
 * startHome. A tap on either view cancels the countdown first.
 */
package com.pelmenix.yqparking.ui

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.android.arouter.launcher.ARouter
import com.pelmenix.core.imageloader.Image
import com.pelmenix.yqparking.ADService
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.dialog.PrivacyDialogFragment

import org.json.JSONObject

/**
 * 开屏广告
 */
class AdActivity : AppCompatActivity() {

    private val tvTime by lazy { findViewById<TextView>(R.id.tv_time) }
    private val ivImage by lazy { findViewById<ImageView>(R.id.iv_ad) }
    private var time = 5

    private var adHandler = Handler(Looper.getMainLooper())

    private val runnable: Runnable = object : Runnable {
        override fun run() {
            if (time <= 0) {
                startHome()
                return
            }
            // The post-decrement shows the value before lowering it, so the ticks at 1 to 5
            // seconds show 5s down to 1s, and the sixth tick finds time at 0 and goes home.
            tvTime.text = "跳过 ${time--}s"
            adHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_Scaffoldx)
        setContentView(R.layout.activity_splash)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) // 文字变深
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        } else {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
        val adData = getSharedPreferences("yqpark", MODE_PRIVATE).getString("key_ad", null)
        startService(Intent(this, ADService::class.java))
        if (!PrivacyDialogFragment.userAgree(this)) {
            findViewById<View>(R.id.ll_bottom).visibility = View.GONE
            findViewById<View>(R.id.root).setBackgroundResource(R.drawable.ic_app_launcher)
            PrivacyDialogFragment().show(supportFragmentManager, "privacy_dialog")
            // Returns without posting the countdown or navigating, so the activity stays on the
            // launcher background under the dialog.
            return
        }
        if (adData.isNullOrEmpty()) {
            startHome()
        } else {
            // getString and getInt in showAd throw on bad JSON or a missing key. The catch sends
            // the user home, and the countdown is never posted because showAd failed before that
            // call.
            try {
                showAd(adData)
                adHandler.postDelayed(runnable, 1000)
            } catch (e: Exception) {
                e.printStackTrace()
                startHome()
            }
        }
    }

    private fun startHome() {
        FlutterInteractionActivity.toNav(this)
        finish()
    }

    private fun showAd(data: String) {
        val obj = JSONObject(data)
        val picUrl = obj.getString("picUrl")
        val gotoUrl = obj.getString("gotoUrl")
        // Required field; a missing value aborts showing the ad
        obj.getInt("businessAd")
        Image.displayImage(this, ivImage, picUrl)
        tvTime.visibility = View.VISIBLE
        ivImage.visibility = View.VISIBLE
        tvTime.setOnClickListener {
            // Removing the pending tick first keeps runnable from calling startHome a second time.
            adHandler.removeCallbacks(runnable)
            startHome()
        }
        ivImage.setOnClickListener {
            adHandler.removeCallbacks(runnable)
            startHome()
            // Home is started first, then the web route is opened with gotoUrl passed as WEB_URL.
            if (!gotoUrl.isNullOrEmpty()) {
                ARouter.getInstance()
                    .build("/biz_web/WebActivity")
                    .withString("WEB_URL", gotoUrl)
                    .navigation()
            }
        }
    }

    override fun onDestroy() {
        // Drops any queued tick, so runnable cannot call startHome after the activity is
        // destroyed.
        adHandler.removeCallbacks(runnable)
        super.onDestroy()
    }
}
