/*
 * Checks conversions between WGS-84, GCJ-02 and BD-09 coordinates, and checks how LocationMgr
 * delivers location fixes, under Robolectric. The first test compares the converters with fixed
 * expected values and measures round trips in metres. The other two wrap an AMap client or the
 * platform GPS client in a LocationMgr, collect every LocationData the listener receives in a
 * list, and read its last entry. To check that the last fix is replayed in a newly chosen system,
 * they call setLocationType and then start again. Each test ends with destroy and a check that the
 * client stopped.
 */
package com.pelmenix.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Flat-earth distance between two [lat, lng] pairs. The longitude gap is shrunk by the cosine
     * of the first latitude, combined with the latitude gap by hypot, and scaled by 111 320 metres
     * per degree. At 39.915° a longitude gap of 0.006° gives about 0.006 × 0.767 × 111 320 ≈ 512
     * m.
     */
    private fun metres(a: DoubleArray, b: DoubleArray) =
        hypot(a[0] - b[0], (a[1] - b[1]) * cos(Math.toRadians(a[0]))) * 111_320

    // AMap's client starts and stops on its own handler thread
    private fun awaitTrue(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each 10 ms round also drains the main looper, so callbacks the client posts there get to
        // run while the test waits. The loop gives up after 10 s.
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10).also { ShadowLooper.idleMainLooper() }
        // Checks once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(done())
    }

    @Test
    fun coordinatesConvertBetweenSystems() {
        val wgs = doubleArrayOf(39.915, 116.404)
        val gcj = CoordinateConvert.gps84_To_Gcj02(wgs[0], wgs[1])
        // published values of the common GCJ-02 / BD-09 formulas for this point
        assertArrayEquals(doubleArrayOf(39.91640428150164, 116.41024449916938), gcj, 1e-9)
        assertArrayEquals(doubleArrayOf(39.92133699351021, 116.41036949371029),
            CoordinateConvert.gcj02_To_Bd09(wgs[0], wgs[1]), 1e-9)
        // At this point the WGS-84 to GCJ-02 shift is hundreds of metres, so a distance of
        // 300–1000 m shows the offset was applied. The inverse only has to land within 1 m, not
        // exactly.
        assertTrue(metres(wgs, gcj) in 300.0..1000.0)
        assertTrue(metres(wgs, CoordinateConvert.gcj02_To_Gps84(gcj[0], gcj[1])) < 1)

        val bd = CoordinateConvert.gcj02_To_Bd09(gcj[0], gcj[1])
        assertTrue(metres(gcj, bd) in 300.0..1000.0)
        // BD-09 back to GCJ-02 by Baidu's inverse formula
        val xPi = Math.PI * 3000.0 / 180.0
        val x = bd[1] - 0.0065
        val y = bd[0] - 0.006
        // z and t are the BD-09 point in polar form around the shifted origin, each with a small
        // sine or cosine term subtracted. z·sin(t) gives latitude and z·cos(t) gives longitude, so
        // the rebuilt pair keeps the [lat, lng] order.
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * xPi)
        val t = atan2(y, x) - 0.000003 * cos(x * xPi)
        assertTrue(metres(gcj, doubleArrayOf(z * sin(t), z * cos(t))) < 1)
        // Zero tolerance: the one-step WGS-84 to BD-09 conversion must give exactly the same
        // doubles as the GCJ-02 step followed by the BD-09 step.
        assertArrayEquals(bd, CoordinateConvert.gps84_To_bd09(wgs[0], wgs[1]), 0.0)

        // For 48.85, 2.35 the conversion returns the input unchanged, with zero tolerance.
        assertArrayEquals(doubleArrayOf(48.85, 2.35), CoordinateConvert.gps84_To_Gcj02(48.85, 2.35), 0.0)
        // retain6 keeps six decimals: 116.4042449 becomes 116.404245 and 39.9164045 becomes
        // 39.916405, so a seventh digit of 9 or 5 rounds the sixth digit up.
        assertEquals(116.404245, CoordinateConvert.retain6(116.4042449), 0.0)
        assertEquals(39.916405, CoordinateConvert.retain6(39.9164045), 0.0)
    }

    @Test
    fun amapFixReachesListenerInChosenSystem() {
        // Privacy display and consent are recorded before GDLocClient builds its
        // AMapLocationClient on the next line.
        AMapLocationClient.updatePrivacyShow(app, true, true)
        AMapLocationClient.updatePrivacyAgree(app, true)
        val gd = GDLocClient(app, true)
        val mgr = LocationMgr(gd)
        val got = mutableListOf<LocationData>()
        mgr.setLocationChangeListener { got.add(it) }
        // The system is chosen before start, so the first fix arrives already in BD-09.
        mgr.setLocationType(LocationType.BD0911)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        mgr.start()
        // start only begins starting the client; isStarted turns true later, hence the poll.
        awaitTrue { gd.client.isStarted }

        val fix = AMapLocation("lbs").apply {
            latitude = 39.915; longitude = 116.404; errorCode = 0
            address = "东城区"; city = "北京市"; adCode = "110101"
        }
        // The fix is handed straight to the client's listener callback instead of coming from the
        // SDK.
        gd.onLocationChanged(fix)
        // The AMap fix is treated as GCJ-02. 39.915, 116.404 becomes 39.92133699…, 116.41036949…
        // in BD-09, which retain6 rounds to 39.921337, 116.410369. The flag is true for errorCode
        // 0.
        assertEquals(LocationData(39.921337, 116.410369, "东城区", true, "北京市", "110101"), got.last())
        mgr.setLocationType(LocationType.WGS84)
        mgr.start() // replays the last fix
        // When replayed in WGS-84, the stored GCJ-02 fix goes through the inverse conversion and
        // the same six-decimal rounding.
        val wgs = CoordinateConvert.gcj02_To_Gps84(39.915, 116.404)
        assertEquals(CoordinateConvert.retain6(wgs[0]), got.last().lat, 0.0)
        assertEquals(CoordinateConvert.retain6(wgs[1]), got.last().lng, 0.0)
        mgr.setLocationType(LocationType.GCJ02)
        mgr.start()
        // GCJ02 is the fix's own system, so the raw values come through unchanged.
        assertEquals(39.915 to 116.404, got.last().lat to got.last().lng)

        gd.onLocationChanged(AMapLocation("lbs").apply { latitude = 1.0; errorCode = 12 })
        // With errorCode 12 the listener gets zero coordinates, an empty address and a false flag;
        // the fix's latitude of 1.0 is not passed on.
        assertEquals(LocationData(0.0, 0.0, "", false), got.last())
        mgr.destroy()
        // destroy stops the client on its own thread, so the test waits for isStarted to turn
        // false.
        awaitTrue { !gd.client.isStarted }
    }

    @Test
    fun gpsFixReachesListenerInChosenSystem() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GoogleLocClient listens to the platform LocationManager, whose shadow lets the test
        // inject fixes.
        val mgr = LocationMgr(GoogleLocClient(app))
        val got = mutableListOf<LocationData>()
        mgr.setLocationChangeListener { got.add(it) }
        mgr.setLocationType(LocationType.GCJ02)
        mgr.start()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.915; longitude = 116.404 }
        // simulateLocation hands the fix to the registered listeners, and idling the main looper
        // lets that delivery run.
        shadowOf(lm).simulateLocation(fix)
        ShadowLooper.idleMainLooper()
        // Platform fixes are WGS-84. Asking for GCJ-02 yields 39.91640428…, 116.41024449…, rounded
        // to 39.916404, 116.410244, with no address. single() proves exactly one delivery so far.
        assertEquals(LocationData(39.916404, 116.410244, "", true), got.single())

        mgr.setLocationType(LocationType.BD0911)
        mgr.start() // replays
        val bd = CoordinateConvert.gps84_To_bd09(39.915, 116.404)
        assertEquals(CoordinateConvert.retain6(bd[0]) to CoordinateConvert.retain6(bd[1]), got.last().lat to got.last().lng)
        mgr.setLocationType(LocationType.WGS84)
        mgr.start()
        assertEquals(39.915 to 116.404, got.last().lat to got.last().lng)
        // Three entries: one live fix plus two replays.
        assertEquals(3, got.size)
        // Each moved fix is a copy with a new latitude and an elapsedRealtimeNanos of that many
        // seconds, so 41.0 carries a later timestamp than 40.0.
        fun move(lat: Double) = shadowOf(lm).simulateLocation(Location(fix).apply { latitude = lat; elapsedRealtimeNanos = lat.toLong() * 1_000_000_000 })
            .also { ShadowLooper.idleMainLooper() }
        move(40.0) // every fix reaches the listener, also after a restart
        mgr.destroy()
        mgr.setLocationChangeListener { got.add(it) }
        mgr.start()
        move(41.0)
        // Trace: move(40.0) delivers 40.0, the restart replays that last fix as 40.0 again, and
        // move(41.0) delivers 41.0.
        assertEquals(listOf(40.0, 40.0, 41.0), got.drop(3).map { it.lat })
        mgr.destroy()
        // After destroy, no GPS request is left registered with the LocationManager.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
