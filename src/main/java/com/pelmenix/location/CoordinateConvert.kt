/*
 * Converts coordinates between WGS84, GCJ02 and BD09; every function takes and returns latitude
 * first. WGS84 to GCJ02 adds an offset from two polynomial-plus-sine series, taken around a fixed
 * reference point and turned into degrees with the ellipsoid's radii of curvature. GCJ02 to WGS84
 * inverts this by fixed-point iteration. BD09 is a small rotation and scaling of GCJ02. Points
 * outside a latitude/longitude box pass through unchanged.
 */
package com.pelmenix.location

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 坐标系转换：WGS84(GPS) / GCJ02(火星坐标) / BD09(百度坐标)，结果均为 [纬度, 经度]
 */
object CoordinateConvert {
    private const val PI = 3.1415926535897932384626
    /**
     * This scales the sine and cosine terms of the BD09 step: PI times 3000 over 180, about 52.36.
     */
    private const val X_PI = PI * 3000.0 / 180.0

    // 克拉索夫斯基椭球：长半轴与偏心率平方
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    /**
     * WGS84 -> GCJ02; points outside China are returned as they are.
     */
    fun gps84_To_Gcj02(lat: Double, lon: Double): DoubleArray {
        // Outside the box no offset is applied, so GCJ02 equals WGS84 there, and the inverse also
        // returns its input.
        if (outOfChina(lat, lon)) {
            return doubleArrayOf(lat, lon)
        }
        val offset = offset(lat, lon)
        return doubleArrayOf(lat + offset[0], lon + offset[1])
    }

    /**
     * GCJ02 -> WGS84, by subtracting the offset taken at the estimate. One step is off by up to a
     * few metres; the second step brings it to centimetres.
     */
    fun gcj02_To_Gps84(lat: Double, lon: Double): DoubleArray {
        var gps = doubleArrayOf(lat, lon)
        // Each pass moves the estimate by the error of its forward image. Starting from the GCJ02
        // point g, w1 = g - (f(g) - g), then w2 = w1 - (f(w1) - g).
        repeat(2) {
            val gcj = gps84_To_Gcj02(gps[0], gps[1])
            gps = doubleArrayOf(gps[0] - (gcj[0] - lat), gps[1] - (gcj[1] - lon))
        }
        return gps
    }

    /**
     * GCJ02 -> BD09
     */
    fun gcj02_To_Bd09(lat: Double, lon: Double): DoubleArray {
        // z and theta are the polar radius and angle of (lon, lat), each nudged by a tiny sine or
        // cosine term. They are then turned back to Cartesian form and shifted by 0.006 in
        // latitude and 0.0065 in longitude.
        val z = sqrt(lon * lon + lat * lat) + 0.00002 * sin(lat * X_PI)
        val theta = atan2(lat, lon) + 0.000003 * cos(lon * X_PI)
        return doubleArrayOf(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
    }

    /**
     * WGS84 -> BD09, through GCJ02
     */
    fun gps84_To_bd09(lat: Double, lon: Double): DoubleArray {
        val gcj = gps84_To_Gcj02(lat, lon)
        return gcj02_To_Bd09(gcj[0], gcj[1])
    }

    /**
     * 保留6位小数（四舍五入）
     */
    fun retain6(num: Double): Double {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 1.0000005 rounds up to
        // 1.000001 rather than by its binary value.
        return BigDecimal.valueOf(num).setScale(6, RoundingMode.HALF_UP).toDouble()
    }

    private fun outOfChina(lat: Double, lon: Double): Boolean {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271
    }

    private fun offset(lat: Double, lon: Double): DoubleArray {
        // Both series take offsets from longitude 105 and latitude 35, in degrees.
        var dLat = transformLat(lon - 105.0, lat - 35.0)
        var dLon = transformLon(lon - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        // magic is 1 - e² sin²(lat). The latitude step divides by the meridian radius a(1 -
        // e²)/magic^1.5, and the longitude step divides by the parallel radius a
        // cos(lat)/sqrt(magic).
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
        dLon = dLon * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return doubleArrayOf(dLat, dLon)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
