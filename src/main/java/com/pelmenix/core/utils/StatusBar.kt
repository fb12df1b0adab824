/*
 * Adjusts the status bar. fitSystemBar lets content draw under a transparent bar with dark icons,
 * and the lightStatusBar overloads switch between dark and light icons, either through the decor
 * view's flags or through the insets controller. The Activity-based methods return early below API
 * 23, where the light-status-bar flag does not exist.
 */
package com.pelmenix.core.utils

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat

object StatusBar {

    fun fitSystemBar(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val window = activity.window
        val decorView = window.decorView
        // Assigns the whole flag set, replacing any systemUiVisibility flags set earlier.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The translucent-status flag must be cleared for the statusBarColor below to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.TRANSPARENT
    }

    fun lightStatusBar(activity: Activity, light: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decorView = activity.window.decorView
        // Starts from the current flags so only the light bit changes and the others are kept.
        var systemUiVisibility = decorView.systemUiVisibility
        systemUiVisibility = if (light) {
            systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        decorView.systemUiVisibility = systemUiVisibility
    }

    fun lightStatusBar(view: View, light: Boolean) {
        // The controller may be null, in which case nothing changes.
        ViewCompat.getWindowInsetsController(view).let { controller ->
            controller?.isAppearanceLightStatusBars = light
        }
    }

}
