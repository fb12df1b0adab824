/*
 * Source-only annotation whose constants name the supported output coordinate systems.
 */
package com.pelmenix.location

/**
 * 定位类型
 */
@Retention(AnnotationRetention.SOURCE)
annotation class LocationType {
    companion object {
        const val GCJ02 = "GCJ02"//火星坐标系

        const val WGS84 = "WGS84"//国际偏移

        const val BD0911 = "BD0911"//百度坐标系
    }
}
