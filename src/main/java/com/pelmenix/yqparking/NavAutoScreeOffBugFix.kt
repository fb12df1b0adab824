/*
 * Keeps the screen on and bright from construction until release() by holding a wake lock without
 * reference counting. Failures are only logged, and if setup fails, release() does nothing.
 */
package com.pelmenix.yqparking

import android.content.Context
import android.os.PowerManager
import com.pelmenix.core.utils.Logger

/**
 * 解决导航过程中屏幕自动锁屏问题
 */
class NavAutoScreeOffBugFix(context: Context) {
    private var wl: PowerManager.WakeLock? = null

    init {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            //保持屏幕常亮
            wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                "ScreeOffBugFix" + ":wakeLockTag"
            )
            // Without reference counting, one release() frees the lock. ON_AFTER_RELEASE keeps the
            // screen on briefly after that release.
            wl!!.setReferenceCounted(false)
            // Held with no timeout, until release().
            wl!!.acquire()
        } catch (e: Exception) {
            Logger.e("NavAutoScreenOffBugFix", e.message ?: "")
        }
    }

    fun release() {
        try {
            if (wl?.isHeld == true) {
                wl!!.release()
                wl = null
            }
        } catch (e: Exception) {
            Logger.e("NavAutoScreenOffBugFix", e.message ?: "")
        }
    }
}
