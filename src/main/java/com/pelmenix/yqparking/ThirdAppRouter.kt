/*
 * Opens a caller-supplied URI as an ACTION_VIEW intent from ActivityCollector's top activity, and
 * shows a toast if the launch throws.
 */
package com.pelmenix.yqparking

import android.content.Intent
import android.net.Uri
import android.widget.Toast

object ThirdAppRouter {
    /**
     * 通过 URI 跳转到支付宝小程序
     */
    fun toAlipayMiniProgram(path: String) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(path)
            ActivityCollector.topActivity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                com.pelmenix.core.utils.getContext().applicationContext,
                "未安装支付宝app",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
