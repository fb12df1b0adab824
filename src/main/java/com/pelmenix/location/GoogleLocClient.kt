/*
 * Reads GPS fixes from Android's LocationManager behind ILocationDelegate. start() fetches the
 * system LocationManager lazily, replays the cached fix and registers for GPS updates once,
 * guarded by isLocation. Each update is converted from WGS84 into the chosen type and delivered.
 * destroy() removes updates and clears the listener and manager. A later start() fetches the
 * manager and registers again, but its results are dropped until a listener is set.
 */
package com.pelmenix.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle

class GoogleLocClient(private val context: Context) : ILocationDelegate,
    android.location.LocationListener {
    /**
     * Fetched lazily in start() and set back to null by destroy().
     */
    var locationManager: LocationManager? = null
    var curLocation: Location? = null
    /**
     * True while updates are registered; it stops start() from registering a second time.
     */
    var isLocation = false
    var listener: LocationListener? = null
    /**
     * Defaults to WGS84, the form GPS fixes arrive in, which handleCallback passes through
     * unconverted.
     */
    var type: String = LocationType.WGS84

    override fun setLocationChangeListener(locationListener: LocationListener) {
        this.listener = locationListener
    }

    override fun setLocationType(@LocationType type: String) {
        this.type = type
    }

    override fun start() {
        if (locationManager == null) {
            locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        curLocation?.let {
            //如果有已定位完成的回调值，立即回调
            handleCallback(it)
        }

        if (isLocation) {
            return
        }

        isLocation = true

        // Uses the GPS provider only, with a minimum time of 1000 ms and a minimum distance of 0f.
        locationManager?.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000,
            0f,
            this
        )
    }

    private fun handleCallback(location: Location) {
        // Example: BD0911 converts through gps84_To_bd09, GCJ02 through gps84_To_Gcj02, and WGS84
        // or any other string keeps the raw pair.
        val latLng = when (type) {
            LocationType.BD0911 -> CoordinateConvert.gps84_To_bd09(
                location.latitude,
                location.longitude
            )
            LocationType.GCJ02 -> CoordinateConvert.gps84_To_Gcj02(
                location.latitude,
                location.longitude
            )
            else -> doubleArrayOf(location.latitude, location.longitude)
        }
        // success is always true here, and cityName and adCode keep their null defaults.
        listener?.onLocationChange(
            LocationData(
                CoordinateConvert.retain6(latLng[0]),
                CoordinateConvert.retain6(latLng[1]),
                "",
                true
            )
        )
    }

    override fun destroy() {
        // Resetting the flag lets a later start() register for updates again.
        isLocation = false
        locationManager?.removeUpdates(this)
        listener = null
        locationManager = null
    }

    override fun onLocationChanged(location: Location) {
        // Every fix is pushed and cached, so start() can replay the latest one.
        handleCallback(location)
        curLocation = location
    }

    /**
     * Empty bodies satisfy the Android listener interface.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
