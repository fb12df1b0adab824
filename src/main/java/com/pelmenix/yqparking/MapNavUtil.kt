/*
 * Starts route planning between a start point and an end point, either in an installed Baidu,
 * Tencent or Amap app through each app's own VIEW URI scheme, or in the Amap navigation SDK page
 * inside this app. Each external launcher first checks the installed-package list with isInstalled
 * and shows a short toast instead when its app is missing. NaviInfoAdapter receives the SDK
 * callbacks. It remembers the announcement text that contains "导航结束". On arrival it takes a screen
 * wake lock through NavAutoScreeOffBugFix, then a delayed main-thread task closes the route page
 * and releases that lock.
 */
package com.pelmenix.yqparking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Poi
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapPageType
import com.amap.api.navi.INaviInfoCallback
import com.amap.api.navi.model.AMapNaviLocation
import com.pelmenix.core.utils.Logger

object MapNavUtil {
    const val TENCENT = "com.tencent.map"//腾讯
    const val GAODE = "com.autonavi.minimap"//高德
    const val BAIDU = "com.baidu.BaiduMap"//百度

    /**
     * Returns true as soon as any one of the three map packages is found, checking them in the
     * array's order, and false only when none is present.
     */
    fun hasInstalled(context: Activity): Boolean {
        val apps = arrayOf(TENCENT, GAODE, BAIDU)
        for (app in apps) {
            if (isInstalled(context, app)) {
                return true
            }
        }
        return false
    }

    //判断有没有安装App
    fun isInstalled(context: Context, packageName: String): Boolean {
        // Each call walks the whole installed-package list, so every launcher pays one full scan.
        // Flag 0 asks for no extra package details.
        val packageInfos = context.packageManager.getInstalledPackages(0)
        for (packageInfo in packageInfos) {
            if (packageInfo.packageName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * 调用百度地图官方的启动方法，调起百度地图客户端
     *
     * @param context
     * @param oName   起点名称
     * @param oLat    起点纬度
     * @param oLng    起点经度
     * @param dName   终点名称
     * @param dLat    终点纬度
     * @param dLng    终点经度
     * @param mode    0:驾车  1:公交  其他:步行
     */
    fun openBaiduNav(
        context: Context,
        oName: String,
        oLat: Double,
        oLng: Double,
        dName: String,
        dLat: Double,
        dLng: Double,
        mode: Int = 0
    ) {
        if (isInstalled(context, BAIDU)) {
            val stringBuilder = StringBuilder("baidumap://map/direction?")
            // 起点和终点均以「名称|纬度，经度」的形式指定
            val md = when (mode) {
                0 -> "driving"
                1 -> "transit"
                else -> "walking"
            }
            // Each point is a name plus latitude,longitude, e.g. name:Home|latlng:30.1,120.2. The
            // coord_type=gcj02 added below tells the app which coordinate system these numbers are
            // in.
            val originPoint = "name:$oName|latlng:$oLat,$oLng"
            val desPoint = "name:$dName|latlng:$dLat,$dLng"
            stringBuilder.append("origin=")
                .append(originPoint)
                .append("&destination=")
                .append(desPoint)
                .append("&coord_type=gcj02")
                .append("&mode=")
                .append(md)
                .append("&src=")
                .append("andr.baidu.openAPIdemo")
            // With mode 1 the finished query reads
            // origin=…&destination=…&coord_type=gcj02&mode=transit&src=andr.baidu.openAPIdemo.
            val intent = Intent("android.intent.action.VIEW").apply {
                data = Uri.parse(stringBuilder.toString())
            }
            context.startActivity(intent)
        } else {
            Toast.makeText(
                context.applicationContext, "百度地图未安装，请安装后使用",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * 调用腾讯地图官方的启动方法，调起腾讯客户端
     *
     * @param context
     * @param oName   起点名称
     * @param oLat    起点纬度
     * @param oLng    起点经度
     * @param dName   终点名称
     * @param dLat    终点纬度
     * @param dLng    终点经度
     * @param mode    0:驾车  1:公交  其他:步行
     */
    fun openTencentNav(
        context: Context,
        oName: String,
        oLat: Double,
        oLng: Double,
        dName: String,
        dLat: Double,
        dLng: Double,
        mode: Int = 0
    ) {
        if (isInstalled(context, TENCENT)) {
            // The Tencent scheme uses its own words (drive/bus/walk), so the same mode number maps
            // to different strings than in openBaiduNav.
            val md = when (mode) {
                0 -> "drive"
                1 -> "bus"
                else -> "walk"
            }
            val intent = Intent("android.intent.action.VIEW").apply {
                data = Uri.parse(
                    "qqmap://map/routeplan?type=$md&from=$oName&fromcoord=$oLat,$oLng&to=$dName&tocoord=$dLat,$dLng&referer=myapp"
                )
            }
            context.startActivity(intent)
        } else {
            Toast.makeText(
                context.applicationContext, "腾讯地图未安装，请安装后使用",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * 调用高德地图官方的启动方法，调起高德地图客户端
     *
     * @param context
     * @param oName   起点名称
     * @param oLat    起点纬度
     * @param oLng    起点经度
     * @param dName   终点名称
     * @param dLat    终点纬度
     * @param dLng    终点经度
     * @param mode    作为参数 t 直接传给高德地图
     */
    fun openGaoDeNav(
        context: Context,
        oName: String,
        oLat: Double,
        oLng: Double,
        dName: String,
        dLat: Double,
        dLng: Double,
        mode: Int = 0
    ) {
        if (isInstalled(context, GAODE)) {
            val sid = ""
            val did = ""
            val dev = 0;
            val t = mode
            val intent = Intent("android.intent.action.VIEW")
            // Pinning the package means the amapuri intent can only resolve to the Amap app, even
            // if another app also declares that scheme.
            intent.setPackage(GAODE)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // The route runs from slat/slon to dlat/dlon, with dev=0 and t taken unchanged from
            // mode.
            intent.data = Uri.parse(
                "amapuri://route/plan/?sid=$sid&slat=$oLat&slon=$oLng&sname=${oName}&did=$did&dlat=$dLat" +
                        "&dlon=$dLng&dname=${dName}&dev=$dev&t=$t"
            )
            context.startActivity(intent)
        } else {
            Toast.makeText(
                context.applicationContext, "高德地图未安装，请安装后使用",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * 调用高德地图内部导航
     */
    fun openInnerGaoDeNav(
        context: Context,
        oName: String,
        oLat: Double,
        oLng: Double,
        dName: String,
        dLat: Double,
        dLng: Double,
        mode: Int? = 0,
        callback: INaviInfoCallback?,
    ) {
        val startPoint = Poi(oName, LatLng(oLat, oLng), null)
        val finalPoint = Poi(dName, LatLng(dLat, dLng), null)
        // Only mode 2 (walk) and mode 3 (ride) change the type. The values 0, 1, 4, 5 and null,
        // and any other number, all end as DRIVER: mode 3 gives RIDE, while mode 7 stays DRIVER.
        var type = AmapNaviType.DRIVER
        if (mode in arrayOf(0, 1)) {
            type = AmapNaviType.DRIVER
        } else if (mode == 2) {
            //步行
            type = AmapNaviType.WALK
        } else if (mode == 3) {
            type = AmapNaviType.RIDE
        } else if (mode in arrayOf(4, 5)) {
            type = AmapNaviType.DRIVER
        }
        if (mode == 0) {
            type = AmapNaviType.DRIVER
        }
        // No waypoints are passed (the second argument is null), and AmapPageType.ROUTE opens the
        // route-planning page. The callback, for example a NaviInfoAdapter, receives the SDK's
        // navigation events.
        val params = AmapNaviParams(startPoint, null, finalPoint, type, AmapPageType.ROUTE)
        AmapNaviPage.getInstance().showRouteActivity(context, params, callback)
    }

    /**
     * The class is open so callers can override single callbacks. In this class only
     * onGetNavigationText and onArriveDestination do any work; the other callbacks are empty, and
     * the three view getters return null.
     */
    open class NaviInfoAdapter : INaviInfoCallback {
        /**
         * Holds the latest announcement containing "导航结束", which onArriveDestination uses to size
         * its delay. It stays null until such text arrives, a later match overwrites it, and
         * nothing here clears it.
         */
        var navigationText: String? = null

        override fun onInitNaviFailure() {

        }

        override fun onGetNavigationText(text: String?) {
            //只记录包含"导航结束"的播报文本
            if (text?.contains("导航结束") == true) {
                navigationText = text
            }
        }

        override fun onLocationChange(p0: AMapNaviLocation?) {

        }

        override fun onArriveDestination(p0: Boolean) {
            Logger.e("MapNavUtil", "onArriveDestination: ")
            // Building this object acquires the wake lock at once. The lock stays held until the
            // delayed task below releases it.
            val autoScreenOffBugFix = NavAutoScreeOffBugFix(com.pelmenix.core.utils.getContext())
            // The delay is 250 ms per character of navigationText. A 12-character announcement
            // waits 3000 ms and a null text waits 0 ms; then, on the main thread, the route page
            // is closed and the lock released.
            Handler(Looper.getMainLooper()).postDelayed({
                AmapNaviPage.getInstance().exitRouteActivity()
                autoScreenOffBugFix.release()
            }, ((navigationText)?.length ?: 0) * 250L)
        }

        override fun onStartNavi(p0: Int) {

        }

        override fun onCalculateRouteSuccess(p0: IntArray?) {

        }

        override fun onCalculateRouteFailure(p0: Int) {

        }

        override fun onReCalculateRoute(p0: Int) {

        }

        override fun onExitPage(p0: Int) {

        }

        override fun getCustomNaviView(): View? {
            return null
        }

        override fun getCustomNaviBottomView(): View? {
            return null
        }

        override fun getCustomMiddleView(): View? {
            return null
        }

        override fun onArrivedWayPoint(p0: Int) {

        }

        override fun onMapTypeChanged(p0: Int) {

        }

        override fun onNaviDirectionChanged(p0: Int) {

        }

        override fun onDayAndNightModeChanged(p0: Int) {

        }

        override fun onBroadcastModeChanged(p0: Int) {

        }

        override fun onScaleAutoChanged(p0: Boolean) {

        }

        override fun onStopSpeaking() {

        }

        override fun onStrategyChanged(p0: Int) {

        }

    }
}
