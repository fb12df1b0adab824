/*
 * Extension functions that hand a URL to a viewing app and a phone number to the dialer, each
 * through an implicit intent started from the receiving context.
 */
package com.pelmenix.core.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 打开浏览器
 *
 * @param url 外链url地址
 */
fun Context.openBrowser(url: String) {
  val intent = Intent()
  intent.apply { setAction(Intent.ACTION_VIEW)
                 setData( Uri.parse(url))  }

  startActivity(intent)
}

fun Context.dialPhone(phone: String) {
  val intent = Intent(Intent.ACTION_DIAL)
  intent.setData(Uri.parse("tel:$phone"))
  startActivity(intent)
}
