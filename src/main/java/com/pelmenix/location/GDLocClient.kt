/*
 * Wraps an AMap location client behind ILocationDelegate. The init block configures the client and
 * registers this object as its listener. start() replays the cached fix and starts the client if
 * it is not running. Each fix arriving in onLocationChanged is cached, converted from GCJ02 into
 * the chosen coordinate type and passed to the listener. destroy() unregisters, stops and releases
 * the client.
 */
package com.pelmenix.location

import android.content.Context
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

/**
 * 高德定位器
 */
class GDLocClient(context: Context, onceLocation: Boolean = false) : ILocationDelegate,
    AMapLocationListener {

    /**
     * Last fix received, successful or not; null until the first callback, and replayed by
     * start().
     */
    var curLocation: AMapLocation? = null
    var client: AMapLocationClient
    var option: AMapLocationClientOption
    /**
     * Results produced while this is null are dropped, because every delivery goes through
     * listener?.
     */
    var listener: LocationListener? = null
    /**
     * Defaults to GCJ02, which the else branch of handleCallback passes through unconverted.
     */
    var type: String = LocationType.GCJ02

    init {
        client = AMapLocationClient(context)
        option = AMapLocationClientOption()
        // With onceLocation true the client is set for a single fix via isOnceLocationLatest;
        // otherwise it repeats at a 1000 ms interval.
        if (onceLocation) {
            option.isOnceLocationLatest = true
        } else {
            option.interval = 1000
        }
        // Address lookup is enabled so address, city and adCode can be copied into LocationData.
        option.isNeedAddress = true
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        client.setLocationOption(option)
        client.setLocationListener(this)
    }

    override fun setLocationChangeListener(locationListener: LocationListener) {
        this.listener = locationListener
    }

    override fun setLocationType(@LocationType type: String) {
        this.type = type
    }

    override fun start() {
        curLocation?.let {
            //如果有已定位完成的回调值，立即回调
            handleCallback(it)
        }

        // Checking isStarted keeps repeated start() calls from restarting a running client.
        if (!client.isStarted) {
            client.startLocation()
        }
    }

    override fun destroy() {
        client.unRegisterLocationListener(this)
        client.stopLocation()
        client.onDestroy()
    }

    override fun onLocationChanged(aMapLocation: AMapLocation) {
        // The fix is cached before delivery, so a failed fix also becomes the one start() replays.
        curLocation = aMapLocation
        handleCallback(aMapLocation)
    }

    private fun handleCallback(aMapLocation: AMapLocation) {
        // Only a successful fix is converted; a failed one is reported as 0.0, 0.0 with success
        // false.
        if (aMapLocation.errorCode == AMapLocation.LOCATION_SUCCESS) {
            // Example: WGS84 converts through gcj02_To_Gps84, BD0911 through gcj02_To_Bd09, and
            // GCJ02 or any other string keeps the raw pair; the array is read as [latitude,
            // longitude].
            val latLng = when (type) {
                LocationType.WGS84 -> {
                    //转成国际偏移(WGS84)
                    CoordinateConvert.gcj02_To_Gps84(
                        aMapLocation.latitude,
                        aMapLocation.longitude
                    )
                }
                LocationType.BD0911 -> {
                    //转成百度(BD09)
                    CoordinateConvert.gcj02_To_Bd09(
                        aMapLocation.latitude,
                        aMapLocation.longitude
                    )
                }
                else -> {
                    doubleArrayOf(aMapLocation.latitude, aMapLocation.longitude)
                }
            }
            // Both coordinates pass through retain6, and city and adCode are sent only on this
            // success path.
            listener?.onLocationChange(
                LocationData(
                    CoordinateConvert.retain6(latLng[0]),
                    CoordinateConvert.retain6(latLng[1]),
                    aMapLocation.address,
                    aMapLocation.errorCode == AMapLocation.LOCATION_SUCCESS,
                    aMapLocation.city,
                    aMapLocation.adCode
                )
            )
        } else listener?.onLocationChange(
            LocationData(0.0, 0.0, aMapLocation.address, aMapLocation.errorCode == AMapLocation.LOCATION_SUCCESS)
        )
    }
}
