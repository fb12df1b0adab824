/*
 * Walks the launch path on Robolectric. A first start refuses the privacy dialog, and a second
 * agrees and is routed to the Flutter main screen with its route string. A later start then skips
 * the dialog, and a splash opened over a running task only closes. Consent is stored in the app,
 * so each step depends on the ones before it.
 */
package com.pelmenix.yqparking

import android.content.Context
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.pelmenix.yqparking.dialog.PrivacyDialogFragment
import com.pelmenix.yqparking.ui.AdActivity
import com.pelmenix.yqparking.ui.FlutterInteractionActivity
import com.pelmenix.yqparking.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The dialog is in the fragment manager only after the main looper runs, so idling comes
     * before the lookup.
     */
    private fun privacyDialog(activity: AdActivity): PrivacyDialogFragment {
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.findFragmentByTag("privacy_dialog") as PrivacyDialogFragment
    }

    @Test
    fun firstStartAsksConsentThenOpensMainScreen() {
        val refused = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        privacyDialog(refused).requireView().findViewById<TextView>(R.id.dialog_left_btn).performClick()
        assertTrue(refused.isFinishing)
        // Refusing finishes the screen without storing consent.
        assertFalse(PrivacyDialogFragment.userAgree(app))

        val agreed = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        privacyDialog(agreed).requireView().findViewById<TextView>(R.id.dialog_right_btn).performClick()
        assertTrue(PrivacyDialogFragment.userAgree(app))
        val next = shadowOf(agreed).nextStartedActivity
        assertEquals(FlutterInteractionActivity::class.java.name, next.component!!.className)
        val route = next.getStringExtra("route")!!
        // The route carries a JSON extra with the app name and version, and the whole route is the
        // assertion message when the check fails.
        assertTrue(route, route.startsWith("tabNav?extra={") && route.contains("\"appName\": \"乐清行\"") && route.contains("\"appVersion\":\"1.0.0\""))

        // A later start with no stored ad goes straight to the main screen.
        val later = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        assertEquals(FlutterInteractionActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)

        // The splash started over the running app (not the task root) only closes.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).also { shadowOf(it.get()).setIsTaskRoot(false) }.setup().get()
        assertTrue(splash.isFinishing)
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }
}
