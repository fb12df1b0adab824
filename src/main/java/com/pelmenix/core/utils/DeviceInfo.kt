/*
 * Answers device and package queries through the Context from getContext, and takes an Activity
 * where window state or launching a screen is involved. The system bar heights are kept in fields
 * after the first nonzero lookup. A result of zero is never cached, so a device that lacks the
 * resource repeats the lookup on every call. The package queries read the PackageInfo of the
 * running app each time and keep nothing.
 */
package com.pelmenix.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup

object DeviceInfo {
  private var statusBarHeight: Int = 0

  private var navigationBarHeight: Int = 0
  fun getNavigationHeight(): Int {
      if (navigationBarHeight != 0) {
        return navigationBarHeight
    }
    val resources = getContext().resources
    // getIdentifier returns 0 when the framework has no dimen of this name, and the height then
    // stays at 0.
    val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    if (identifier > 0) {
        navigationBarHeight = resources.getDimensionPixelSize(identifier)
    }
      return navigationBarHeight
  }

  fun getStatusBarHeight(): Int {
      if (statusBarHeight > 0) {
        return statusBarHeight
    }
    val resources = getContext().resources
    val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (identifier > 0) {
        statusBarHeight = resources.getDimensionPixelSize(identifier)
    }
      return statusBarHeight
  }

  /**
   * 检查是否存在虚拟导航键
   *
   * @return true 存在, false 不存在
   */
  fun isNavigationBarExist(activity: Activity): Boolean {
    // Finds the bar by looking for the decor child whose resource entry name is
    // navigationBarBackground. If no such child exists, the result is false even when a bar is
    // drawn some other way.
    val decorView = activity.window.decorView as ViewGroup
    val count = decorView.childCount
    for (i in 0 until count) {
      val child = decorView.getChildAt(i)
      val id = child.id
      if (id != View.NO_ID) {
        if ("navigationBarBackground" == activity.resources.getResourceEntryName(id)) {
          return child.visibility == View.VISIBLE
        }
      }
    }
    return false
  }

  fun getAppName(): String {
    val packageInfo = getContext().packageManager.getPackageInfo(getContext().packageName, 0)
      // A nonzero labelRes is resolved as a string resource, so it follows the current locale.
      // Otherwise loadLabel uses the plain label or, failing that, the package name.
      return if (packageInfo.applicationInfo.labelRes != 0)
          getContext().getString(packageInfo.applicationInfo.labelRes)
      else packageInfo.applicationInfo.loadLabel(getContext().packageManager).toString()

  }

  fun getVersionName(): String {
    val packageInfo = getContext().packageManager.getPackageInfo(getContext().packageName, 0)
      return packageInfo.versionName
  }

  @Throws(PackageManager.NameNotFoundException::class)
  fun getVersionCode(): Int {
    val packageInfo = getContext().packageManager.getPackageInfo(getContext().packageName, 0)
      return packageInfo.versionCode
  }

  fun isInstalled(context: Context, packageName: String): Boolean {
    // A linear scan over every package the system reports, which returns on the first exact name
    // match.
    val pi: List<PackageInfo> = context.getPackageManager().getInstalledPackages(0)
    for (info in pi) {
      if (info.packageName == packageName) return true
    }
    return false
  }

  /**
   * 打开系统设置中当前应用信息页面
   */
  fun startAppSettings(context: Activity) {
    // Any failure, such as no activity handling the settings intent, is caught and only printed.
    try {
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      intent.setData(Uri.parse("package:" + context.packageName))
      context.startActivity(intent)
    } catch (e: Throwable) {
      e.printStackTrace()
    }
  }
}
