package com.pelmenix.core.utils

import android.content.Intent
import android.provider.Settings

object NotificationUtil {

    /**
     * 打开本应用的通知设置页
     */
    fun goSetting() {
        val context = getContext()
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        // Started from the application context, so it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
