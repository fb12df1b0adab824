/*
 * Callback that receives each LocationData produced by a location delegate.
 */
package com.pelmenix.location

/**
 * 定位监听
 */
fun interface LocationListener {
    fun onLocationChange(location: LocationData)
}
