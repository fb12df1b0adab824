package com.pelmenix.location

/**
 * 定位结果
 */
data class LocationData(
    val lat: Double,
    val lng: Double,
    val address: String,
    val success: Boolean,
    val cityName: String? = null,
    val adCode: String? = null
)
