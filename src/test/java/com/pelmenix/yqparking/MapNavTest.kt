/*
 * Tests the map-navigation helpers under Robolectric: MapNavUtil's launchers for three external
 * map apps, the chooser dialog, and the mode dialog that passes a route request to AMap's
 * navigation page. An app counts as installed once a bare PackageInfo is registered with the
 * shadow package manager. A launch is read back as the data URI of the next started activity. Both
 * dialogs are shown on a FlutterInteractionActivity under the tag "nav", so a test can look the
 * fragment up again to see whether a click dismissed it.
 */
package com.pelmenix.yqparking

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapRouteActivity
import com.pelmenix.yqparking.dialog.MapNavDialogFragment
import com.pelmenix.yqparking.dialog.MapNavModeDialogFragment
import com.pelmenix.yqparking.ui.FlutterInteractionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapNavTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only the package name is set, and that is all the installed checks in these tests rely on.
     */
    private fun install(pkg: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    /**
     * setup() drives the activity to resumed, so its fragment manager can take dialogs.
     */
    private fun mainScreen() = Robolectric.buildActivity(FlutterInteractionActivity::class.java).setup().get()

    /**
     * The looper is drained so the show transaction commits; without it requireView would have no
     * view to return.
     */
    private fun FlutterInteractionActivity.show(dialog: DialogFragment): View {
        dialog.show(supportFragmentManager, "nav")
        ShadowLooper.idleMainLooper()
        return dialog.requireView()
    }

    /**
     * This is null once the dialog has dismissed itself and the looper has processed the removal.
     */
    private fun FlutterInteractionActivity.shown() = supportFragmentManager.findFragmentByTag("nav")

    @Test
    fun externalMapAppsStartTheirUris() {
        val act = mainScreen()
        // No map package is installed yet, so the Tencent launcher shows a toast and starts no
        // activity.
        assertFalse(MapNavUtil.hasInstalled(act))
        MapNavUtil.openTencentNav(act, "A", 1.0, 2.0, "B", 3.0, 4.0)
        assertEquals("腾讯地图未安装，请安装后使用", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(act).nextStartedActivity)

        // With all three apps installed, each launcher builds its own URI. The trailing number
        // picks the travel mode: 1 gives transit for Baidu, 2 gives walk for Tencent and 3 gives
        // t=3 for AMap.
        listOf(MapNavUtil.BAIDU, MapNavUtil.TENCENT, MapNavUtil.GAODE).forEach(::install)
        assertTrue(MapNavUtil.hasInstalled(act))
        // Each call pops the next started activity, so it must be called exactly once after each
        // launch.
        val uri = { shadowOf(act).nextStartedActivity.data.toString() }
        MapNavUtil.openBaiduNav(act, "A", 1.0, 2.0, "B", 3.0, 4.0, 1)
        assertEquals("baidumap://map/direction?origin=name:A|latlng:1.0,2.0&destination=name:B|latlng:3.0,4.0" +
            "&coord_type=gcj02&mode=transit&src=andr.baidu.openAPIdemo", uri())
        MapNavUtil.openTencentNav(act, "A", 1.0, 2.0, "B", 3.0, 4.0, 2)
        assertEquals("qqmap://map/routeplan?type=walk&from=A&fromcoord=1.0,2.0&to=B&tocoord=3.0,4.0&referer=myapp", uri())
        MapNavUtil.openGaoDeNav(act, "A", 1.0, 2.0, "B", 3.0, 4.0, 3)
        assertEquals("amapuri://route/plan/?sid=&slat=1.0&slon=2.0&sname=A&did=&dlat=3.0&dlon=4.0&dname=B&dev=0&t=3", uri())
    }

    @Test
    fun chooserShowsInstalledAppsAndStartsTheChosenOne() {
        // Only Baidu is installed, so the chooser must hide the AMap and Tencent rows.
        install(MapNavUtil.BAIDU)
        val act = mainScreen()
        // The arguments are start latitude, longitude and name, then the destination's, then the
        // mode. The asserted URI shows mode 1 mapping to transit here too.
        val view = act.show(MapNavDialogFragment.newInstance(39.9, 116.4, "A", 39.95, 116.45, "B", 1))
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_mapnav_gaode).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_mapnav_tencent).visibility)
        view.findViewById<View>(R.id.tv_mapnav_baidu).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertEquals("baidumap://map/direction?origin=name:A|latlng:39.9,116.4&destination=name:B|latlng:39.95,116.45" +
            "&coord_type=gcj02&mode=transit&src=andr.baidu.openAPIdemo", shadowOf(act).nextStartedActivity.data.toString())
        // The dismiss that follows the click takes effect only after the looper runs.
        ShadowLooper.idleMainLooper()
        assertNull(act.shown())
    }

    @Test
    fun innerNavigationOpensRoutePageByMode() {
        val act = mainScreen()
        act.show(MapNavModeDialogFragment.newInstance(39.9, 116.4, "A", 39.95, 116.45, "B"))
            .findViewById<View>(R.id.tv_mapnav_walk).performClick()
        // The route page needs AMap's native navigation library, which only a device has: the page records
        // the request (params, callback) and then fails inside the library before starting its activity.
        val params = AmapNaviPage::class.java.getDeclaredField("mParams").apply { isAccessible = true }
            .get(AmapNaviPage.getInstance()) as AmapNaviParams
        // The start name comes from the first name argument and the end latitude from the second
        // latitude, which checks the argument order of newInstance.
        assertEquals("A" to 39.95, params.start.name to params.end.coordinate.latitude)
        assertEquals(AmapNaviType.WALK, AmapNaviPage.getInstance().naviType)
        // No callback was set, so the dialog supplies a fresh NaviInfoAdapter.
        assertEquals(MapNavUtil.NaviInfoAdapter::class.java, AmapNaviPage.getInstance().callback.javaClass)
        ShadowLooper.idleMainLooper()
        // With its default callback, the dialog dismisses itself after the walk click.
        assertNull(act.shown())

        val own = MapNavUtil.NaviInfoAdapter()
        val withCallback = MapNavModeDialogFragment.newInstance(39.9, 116.4, "A", 39.95, 116.45, "B")
        // A callback set before showing replaces the default adapter.
        withCallback.setNaviInfoCallback(own)
        val view = act.show(withCallback)
        // Every mode click starts the page again and overwrites naviType on the shared
        // AmapNaviPage singleton.
        view.findViewById<View>(R.id.tv_mapnav_ride).performClick()
        assertEquals(AmapNaviType.RIDE, AmapNaviPage.getInstance().naviType)
        view.findViewById<View>(R.id.tv_mapnav_driver).performClick()
        assertEquals(AmapNaviType.DRIVER, AmapNaviPage.getInstance().naviType)
        assertSame(own, AmapNaviPage.getInstance().callback)
        ShadowLooper.idleMainLooper()
        // With its own callback, the dialog stays shown after the clicks.
        assertSame(withCallback, act.shown())

        // on arrival the route page closes once the kept "导航结束" announcement has been spoken
        val route = Robolectric.buildActivity(AmapRouteActivity::class.java).get()
        // Registering the route activity with the page lets the adapter finish that activity
        // later.
        AmapNaviPage.getInstance().onRouteActivityCreated(route)
        own.onGetNavigationText("导航结束")
        own.onGetNavigationText("前方右转")
        // A later, different announcement does not overwrite the kept text.
        assertEquals("导航结束", own.navigationText)
        own.onArriveDestination(true)
        // Closing is delayed by exactly one second: at 999 ms the route page is still open, and
        // one more millisecond finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertFalse(route.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(route.isFinishing)
    }
}
