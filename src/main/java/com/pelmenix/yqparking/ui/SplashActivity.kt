/*
 * Shows a splash screen that sends the user to the Flutter main screen, first offering a stored ad
 * with a skip countdown once the privacy terms have been agreed to. onCreate reads the "yqpark"
 * preferences, starts ADService and picks a path. showAd sets up the ad views, and
 * countdownRunnable ticks on the main-thread handler until it calls startMainActivity. The handler
 * and countdown are the state these share.
 */
package com.pelmenix.yqparking.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.pelmenix.yqparking.ADService
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.dialog.PrivacyDialogFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    companion object{
        const val ZERO = 0
    }

    private val tvTime: TextView by lazy { findViewById(R.id.tv_time) }
    private val ivImage: ImageView by lazy { findViewById(R.id.iv_image) }

    /**
     * Seconds left on the skip label. Ticks at 1 to 5 s show 5s down to 1s, and the sixth tick,
     * about 6 s after onCreate, opens the main screen.
     */
    private var countdown = 5

    private val handler = Handler(Looper.getMainLooper())
    private val countdownRunnable = object : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            if (countdown <= 0) {
                startMainActivity()
            } else {
                // Post-decrement shows the current value before lowering it, so the last label
                // shown is 1s.
                tvTime.text = "跳过 ${countdown--}s"
                handler.postDelayed(this, 1000)
            }
        }
    }

    private fun showAd(ad: String) {
        // getString and getInt throw on a missing or wrong-typed key, which sends onCreate to its
        // catch and straight to the main screen.
        val objectAD = JSONObject(ad)
        val picUrl = objectAD.getString("picUrl")
        val gotoUrl = objectAD.getString("gotoUrl")
        // The value is discarded; this call only makes a missing or non-numeric businessAd fail
        // the ad.
        objectAD.getInt("businessAd")
        // Load the ad picture into the image view
        Glide.with(this).asBitmap().load(picUrl).into(ivImage)
        tvTime.visibility = View.VISIBLE
        ivImage.visibility = View.VISIBLE
        tvTime.setOnClickListener {
            // Cancel the pending tick so it cannot start the main screen a second time.
            handler.removeCallbacks(countdownRunnable)
            startMainActivity()
        }
        ivImage.setOnClickListener {
            // An empty gotoUrl makes the picture tap do nothing, and the countdown keeps running
            // either way.
            if (gotoUrl.isNotEmpty()){
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(gotoUrl)))
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_YQStudentPark)
        setContentView(R.layout.activity_splash)

        window.decorView.systemUiVisibility=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Not the task root: the app is already running, so this screen only closes.
        if (!isTaskRoot) {
            finish();
            return
        }
        // Null when nothing has been stored.
        val storeAd = getSharedPreferences("yqpark", Context.MODE_PRIVATE).getString("key_ad",null)
        startService(Intent(this, ADService::class.java))
        // Without agreement, the bottom bar is hidden, the privacy dialog is shown, and no
        // countdown starts, so this screen stays open.
        if (!getSharedPreferences("yqpark", Context.MODE_PRIVATE).getBoolean("key_user_agree",false)){
            findViewById<View>(R.id.ll_bottom).visibility = View.GONE
            findViewById<View>(R.id.activity_splash).setBackgroundResource(R.drawable.splash_bg_release)
            val dialog = PrivacyDialogFragment()
            dialog.show(supportFragmentManager,"privacy_dialog")
        }else{
            if (storeAd != null && storeAd.isNotEmpty()){
                try {
                    showAd(storeAd)
                    // The first tick comes after one second; the return keeps the main screen from
                    // opening now.
                    handler.postDelayed(countdownRunnable, 1000)
                    return
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
            // Reached when no ad is stored or showAd threw.
            startMainActivity()
        }
    }

    private fun startMainActivity() {
        val packInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        val engineIntentBuilder =
            FlutterFragmentActivity.NewEngineIntentBuilder(FlutterInteractionActivity::class.java)
        // The initial route is "tabNav" plus a JSON extra with the base URL, the app label and the
        // version name; trim and trimIndent strip the literal's surrounding whitespace and common
        // indentation.
        val extra = """tabNav?extra={
                "baseUrl":"https://api.parking.example/",
                "appName": "${
            getString(
                packInfo.applicationInfo.labelRes
            )
        }",
                "appVersion":"${packInfo.versionName}"
            }"""
        val mainIntent = engineIntentBuilder.initialRoute(
            extra.trim().trimIndent()
        ).build(this)
        startActivity(mainIntent)
        // Finishing removes the splash from the back stack.
        finish()
    }

    override fun onDestroy() {
        // Removing the pending tick stops it from opening the main screen after this activity is
        // gone.
        handler.removeCallbacks(countdownRunnable)
        super.onDestroy()
    }

}
