package com.pelmenix.yqparking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelmenix.yqparking.dialog.PrivacyDialogFragment
import com.pelmenix.yqparking.ui.AdActivity
import com.pelmenix.yqparking.ui.FlutterInteractionActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start example (README: "Start the app"): Robolectric plays the phone. It boots App and the launcher from the
 * manifest, walks a first start through the privacy dialog to the main Flutter screen, prints what each screen
 * shows and saves screenshots under target/. Run by name only: it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun firstStart() {
        val launcher = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val privacy = launcher.supportFragmentManager.findFragmentByTag("privacy_dialog") as PrivacyDialogFragment
        show("launcher AdActivity with its privacy dialog", privacy.requireDialog().window!!.decorView, "start-1-privacy.png")

        privacy.requireView().findViewById<TextView>(R.id.dialog_right_btn).performClick()
        val next = shadowOf(launcher).nextStartedActivity
        val main = Robolectric.buildActivity(FlutterInteractionActivity::class.java, next).setup().get()
        show("after 同意: ${main.javaClass.simpleName}", main.window.decorView, "start-2-main.png")
    }

    private fun show(title: String, root: View, png: String) {
        println("== $title")
        texts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target", png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: target/$png")
    }

    private fun texts(view: View) {
        if (view is TextView && view.text.isNotEmpty() && view.visibility == View.VISIBLE) println("   ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
