/*
 * Handles the calls Flutter sends on one method channel, choosing a branch by method name to open
 * native screens, call SDKs, ask for permissions or change window settings, and answering through
 * the call's Result. Most branches parse a JSON string argument, act and answer at once. scanCode
 * and getLocation keep their Result in fields until a later event answers it: setScanCodeResult,
 * called from outside this class, answers the scan, and the location listener answers the location
 * fix. Brightness changes keep the first saved window brightness in a field across calls, and
 * release stops a running location client.
 */
package com.pelmenix.yqparking

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.launcher.ARouter
import com.pelmenix.barcodescanner.CaptureNewActivity
import com.pelmenix.core.utils.dialPhone
import com.pelmenix.core.utils.getContext
import com.pelmenix.core.utils.Logger
import com.pelmenix.location.GDLocClient
import com.pelmenix.location.LocationData
import com.pelmenix.location.LocationListener
import com.pelmenix.location.LocationMgr
import com.pelmenix.push.Push
import com.pelmenix.wxsdk.WeChatSdk
import com.pelmenix.yqparking.dialog.MapNavDialogFragment
import com.pelmenix.yqparking.dialog.MapNavModeDialogFragment
import com.pelmenix.yqparking.dialog.NavLocationPermissionDialogFragment
import com.pelmenix.yqparking.dialog.PermissionDescDialogFragment
import com.pelmenix.yqparking.face.FaceDetectActivity
import com.pelmenix.yqparking.upgrade.Upgrade
import com.google.gson.Gson
import com.permissionx.guolindev.PermissionX
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.Locale

/**
 * Flutter 方法调用
 */
class CCIMethodChannel(private val activity: FragmentActivity) : MethodChannel.MethodCallHandler {

    /**
     * registerWith builds the channel named "com.pelmenix.yqparking", sets a new handler on it and
     * returns that handler, so the caller can later reach setScanCodeResult and release.
     */
    companion object {
        /**
         * Request code that the scanCode branch passes to startActivityForResult on the top
         * activity.
         */
        const val REQUEST_SCAN_CODE = 1020

        fun registerWith(context: FragmentActivity, messenger: BinaryMessenger): CCIMethodChannel {
            val channel = MethodChannel(messenger, "com.pelmenix.yqparking")
            return CCIMethodChannel(context).also {
                channel.setMethodCallHandler(it)
            }
        }
    }

    /**
     * Result of the scanCode call that is still waiting; null when no scan is pending.
     */
    private var scanCode: MethodChannel.Result? = null
    /**
     * Result of the getLocation call still waiting for a fix; a newer getLocation call answers it
     * with an error before replacing it.
     */
    private var locationResult: MethodChannel.Result? = null
    /**
     * Window brightness saved before the first override; null means no value is saved.
     */
    private var screeBrightness: Float? = null


    /**
     * The one live location manager, if any; it is destroyed on a new getLocation call, on a
     * successful fix or by release.
     */
    private var locationMgr: LocationMgr? = null

    /**
     * Answers the pending scan once and clears it, so a second call, or a call with no scan
     * pending, does nothing.
     */
    fun setScanCodeResult(result: String) {
        scanCode?.success(result)
        scanCode = null
    }

    /**
     * Calling this again does nothing, because the field is already null.
     */
    fun release() {
        locationMgr?.destroy()
        locationMgr = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.e("CCIMethodChannel", "MethodCall - >  " + call.method)
        when {
            call.method == "toWeb" -> {
                // A missing or non-string argument becomes "{}", and then getString and getInt
                // throw JSONException for the missing keys; this branch has no catch, so the
                // exception leaves onMethodCall.
                val data = JSONObject(call.arguments as? String ?: "{}")
                var url = data.getString("url")
                Logger.e("CCIMethodChannel", "toWeb - >  $url")
                val openNavigationBar = data.getInt("openNavigationBar")
                val title = data.optString("title") ?: ""
                if (url.isNotEmpty()) {
                    if (!url.startsWith("http://") &&
                        !url.startsWith("https://") &&
                        !url.startsWith("file:///android_asset") &&
                        !url.startsWith("offline://")) {
                        //此处判断防止相对路径跳转错误，若以http 开头则认为是完整url
                        url = "https://m.webhost.example/$url"
                    }
                    if (url.startsWith("offline://parking")) {
                        url = url.replace("offline://parking", "file:///android_asset/parking/index.html")
                    }
                    // openNavigationBar 1 sets the flag to true; any other number sets it to
                    // false.
                    ARouter.getInstance().build("/biz_web/WebActivity")
                            .withString("WEB_URL", url)
                            .withBoolean("WEB_OPEN_NAVIGATION_BAR", (openNavigationBar == 1))
                            .withString("title", title)
                            .navigation()
                    result.success(true)
                } else {
                    result.error("403", "参数格式异常", null);
                }
            }

            call.method == "loginSuc" -> {
                Logger.e("CCIMethodChannel", "onMethodCall:loginSuc ")
                ActivityCollector.clearOtherActivity()
                result.success(true);
            }

            call.method == "mapNav" -> {
                try {
                    // This check runs before any parsing, so with no navigation app installed the
                    // call is answered with success(null) after the toast, not with an error.
                    if (!MapNavUtil.hasInstalled(activity)) {
                        Toast.makeText(activity.applicationContext, "没有安装导航软件，请先安装", Toast.LENGTH_SHORT).show()
                        result.success(null)
                        return
                    }
                    val data = JSONObject(call.arguments as? String ?: "{}")
                    val oLat = data.getDouble("oLat")
                    val oLng = data.getDouble("oLng")
                    val oName = data.getString("oName")
                    val dLat = data.getDouble("dLat")
                    val dLng = data.getDouble("dLng")
                    val dName = data.getString("dName")
                    val nav: DialogFragment = MapNavDialogFragment.newInstance(oLat, oLng, oName, dLat, dLng, dName, 0)
                    nav.show(activity.supportFragmentManager, "map_nav");
                    result.success(null)
                } catch (e: Exception) {
                    result.error("403", e.toString(), null)
                }
            }

            call.method == "mapNavOrigin" -> {
                try {
                    val data = JSONObject(call.arguments as? String ?: "{}")
                    val oLat = data.getDouble("oLat")
                    val oLng = data.getDouble("oLng")
                    val oName = data.getString("oName")
                    val dLat = data.getDouble("dLat")
                    val dLng = data.getDouble("dLng")
                    val dName = data.getString("dName")
                    // Background location is a separate permission only from API 29 (Q), so it is
                    // added only there.
                    var permissions = arrayListOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }

                    (ActivityCollector.topActivity as? FragmentActivity)?.let { topActivity ->
                        PermissionX.init(topActivity)
                                .permissions(permissions)
                                .request { allGranted, grantedList, deniedList ->
                                    if (allGranted) {
                                        // launchWhenResumed holds the dialog until the top
                                        // activity is resumed again after the permission prompt,
                                        // because showing a fragment after its state is saved
                                        // throws.
                                        topActivity.lifecycleScope.launchWhenResumed {
                                            val nav: DialogFragment = MapNavModeDialogFragment.newInstance(oLat, oLng, oName, dLat, dLng, dName)
                                            nav.show(topActivity.supportFragmentManager, "inner_mapnav_dialog");
                                        }
                                    } else {
                                        // Only a denied background location shows a dialog; other
                                        // denials end without any message.
                                        if (deniedList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                            val dialogFrag = NavLocationPermissionDialogFragment()
                                            topActivity.supportFragmentManager.beginTransaction()
                                                    .add(dialogFrag, "nav_dialog")
                                                    .commitAllowingStateLoss()
                                        }
                                    }
                                }
                    }
                } catch (e: Exception) {
                    // Only parsing errors reach this error; the permission request runs on its
                    // own.
                    result.error("403", e.toString(), null)
                    return
                }
                // Answered as soon as the request starts, before the user responds, and also when
                // the top activity is not a FragmentActivity and nothing is requested.
                result.success(null)
            }

            call.method == "finish" -> {
                ActivityCollector.closeTopActivity()
                result.success(null)
            }

            call.method == "scanCode" -> {
                // The scanner starts from the top activity, not from the activity held here, so
                // that activity receives the result.
                val intent = Intent(ActivityCollector.topActivity, CaptureNewActivity::class.java)
                ActivityCollector.topActivity.startActivityForResult(intent, REQUEST_SCAN_CODE)
                // An earlier scan that is still waiting gets "" before this Result replaces it, so
                // that caller is not left waiting.
                scanCode?.success("")
                scanCode = result
            }

            call.method == "logout" -> {
                val data = JSONObject(call.arguments as? String ?: "{}")
                val phoneNumber = data.getString("phoneNumber")
                // The alias callback is ignored; the call is answered without waiting for the push
                // service.
                Push.removeAlias(ActivityCollector.topActivity, phoneNumber, "phoneNumber") { _, _ ->
                }
                result.success(null)
            }

            call.method == "refreshToken" -> {
                val data = JSONObject(call.arguments as? String ?: "{}")
                // optString gives "" for a missing key, so no alias is added in that case.
                val phoneNumber = data.optString("phoneNumber")
                if (phoneNumber.isNotEmpty()) {
                    Push.addAlias(ActivityCollector.topActivity, phoneNumber, "phoneNumber") { _, _ ->
                        //add 操作返回
                    }
                }
                result.success(null)
            }

            call.method == "toWXMiniProgram" -> {
                val data = JSONObject(call.arguments as? String ?: "{}")
                val userName = data.getString("userName")
                val path = data.getString("path")
                WeChatSdk.openMiniProgram(ActivityCollector.topActivity,
                        "WX_APP_ID_PLACEHOLDER", userName, path)
                result.success(null)
            }

            call.method == "toAlipayMiniProgram" -> {
                val data = JSONObject(call.arguments as? String ?: "{}")
                val url = data.optString("url")
                // A missing "url" is passed on as "".
                ThirdAppRouter.toAlipayMiniProgram(url)
                result.success(null)
            }

            call.method == "checkAppUpgrade" -> {
                // The call is answered at once; the outcome of the upgrade check is not reported
                // back.
                Upgrade.checkUpdate(activity)
                result.success(null)
            }

            call.method == "getLocation" -> {
                // Stops any previous client first, so only one location listener is active at a
                // time; a call still waiting for its fix is answered with an error first.
                locationResult?.error("403", "getLocation called again", null)
                locationResult = null
                locationMgr?.destroy()
                locationMgr = LocationMgr(GDLocClient(getContext(), true))
                // Here the argument is a plain string, not JSON, and the cast has no "?": a null
                // or non-string argument throws. It is upper-cased with the default locale.
                val locationType = (call.arguments as String).uppercase(Locale.getDefault())
                locationMgr!!.setLocationType(locationType)
                locationMgr!!.setLocationChangeListener(object : LocationListener {
                    override fun onLocationChange(location: LocationData) {
                        // A fix without success is ignored and the listener keeps waiting; the
                        // first successful fix answers this call's Result, then clears the pending
                        // Result and the client, so no second answer follows.
                        if (location.success) {
                            result.success(Gson().toJson(location))
                            locationResult = null
                            locationMgr?.destroy()
                            locationMgr = null
                        }
                    }
                })
                // Kept in the field so a later getLocation call can answer it with an error if no
                // fix has come yet.
                locationResult = result
                locationMgr!!.start()
            }

            call.method == "toModule" -> {
                val data = JSONObject(call.arguments as? String ?: "{}")
                val name = data.optString("name")
                // Only "faceSet" opens a screen; any other name is still answered with true.
                if (name == "faceSet") {
                    //人脸设置模块
                    FaceDetectActivity.startFaceAdd(activity)
                }
                result.success(true)
            }

            call.method == "faceLogin" -> {
                // The face screen sends no result back: a login opens the main screen anew and
                // clears this one, so the call is answered once the screen is started.
                FaceDetectActivity.startFaceLogin(activity)
                result.success(null)
            }

            call.method == "makePhoneCall" -> {
                val data = JSONObject(call.arguments as? String ?: "{}")
                val phoneNumber = data.optString("phoneNumber")
                if (phoneNumber.isNotEmpty()) {
                    activity.dialPhone(phoneNumber)
                }
                result.success(true)
            }

            call.method == "setBrightness" -> {
                val data = JSONObject(call.arguments as? String ?: "{}")
                val status = data.optDouble("status")
                // A value above 0 saves the current window brightness, unless one is already
                // saved, and then applies the new one, for example 0.8. Zero, a negative value or a
                // missing key restores the saved value and clears it: optDouble gives NaN when the
                // key is missing, and NaN > 0 is false.
                if (status > 0) {
                    // The brightness is saved only when nothing is saved yet, so after 0.8 and
                    // then 0.5 the restore still brings back the value from before 0.8.
                    if (screeBrightness == null) screeBrightness = obtainScreenBrightness(activity)
                    setScreenBrightness(activity, status.toFloat())
                } else {
                    setScreenBrightness(activity, screeBrightness ?: 0f)
                    screeBrightness = null
                }
                result.success(true)
            }

            call.method == "moveTaskToBack" -> {
                // With false, moveTaskToBack only acts when the top activity is the root of its
                // task.
                ActivityCollector.topActivity.moveTaskToBack(false)
                result.success(true)
            }

            call.method == "checkPermission" -> {
                // The argument is cast without a type check; if it is not an ArrayList the list is
                // empty.
                val permissions = (call.arguments as? ArrayList<String>) ?: arrayListOf<String>()
                (ActivityCollector.topActivity as? FragmentActivity)?.let {
                    PermissionX.init(it)
                            .permissions(permissions)
                            .request { allGranted, grantedList, deniedList ->
                                result.success(allGranted)
                            }
                } ?: run {
                    // With no FragmentActivity on top, false is returned without asking the user.
                    result.success(false)
                }
            }

            call.method == "requestPermission" -> {
                //检测是否弹窗
                val data = JSONObject(call.arguments as? String ?: "{}")
                val title = data.optString("name")
                val desc = data.optString("reason")
                // A missing "permissions" array gives an empty list; each element is read with
                // optString.
                val array = data.optJSONArray("permissions")
                val permissions = ArrayList<String>()
                if (array != null) {
                    for (i in 0 until array.length()) {
                        val p = array.optString(i)
                        permissions.add(p)
                    }
                }
                // This request uses the activity held here, not the top activity.
                // explainReasonBeforeRequest makes onExplainRequestReason run once before the
                // system prompt with beforeRequest true, and only that first round shows the
                // description dialog, with false as its last argument; permissions denied for good
                // go to onForwardToSettings, which shows the same dialog with true.
                PermissionX.init(activity)
                        .permissions(permissions)
                        .explainReasonBeforeRequest()
                        .onExplainRequestReason { scope, deniedList, beforeRequest ->
                            if (beforeRequest) {
                                val dialogFragment = PermissionDescDialogFragment.newInstance(title, desc, ArrayList(deniedList), false)
                                scope.showRequestReasonDialog(dialogFragment)
                            }
                        }
                        .onForwardToSettings { scope, deniedList ->
                            val dialogFragment = PermissionDescDialogFragment.newInstance(title, desc, ArrayList(deniedList), true)
                            scope.showForwardToSettingsDialog(dialogFragment)
                        }
                        .request { allGranted, grantedList, deniedList ->
                            result.success(allGranted)
                        }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 获取屏幕亮度
     */
    private fun obtainScreenBrightness(context: Activity): Float {
        // Returns the window's override value, which is -1 (BRIGHTNESS_OVERRIDE_NONE) while the
        // window follows the system brightness.
        val lp = context.window.attributes
        return lp.screenBrightness
    }


    private fun setScreenBrightness(context: Activity, brightness: Float) {
        val lp = context.window.attributes
        lp.screenBrightness = brightness
        // The attributes must be assigned back to the window; changing the returned object alone
        // does not update the window.
        context.window.attributes = lp
    }

}
