/*
 * Converts dp to pixels with the display density and dp to pixels with the font-scaled density, as
 * Context extensions that the View and Fragment forms forward to.
 */
package com.pelmenix.core.utils

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment

/**
 * toInt truncates: 3 dp at density 2.75 gives 8.25, which is returned as 8.
 */
fun Context.dp2px(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dp2px(value: Float):Int = (value * resources.displayMetrics.density).toInt()

fun Context.px2dp(value: Int): Float = value.toFloat() / resources.displayMetrics.density

fun Context.dp2sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()

fun Context.dp2sp(value: Float): Int = (value * resources.displayMetrics.scaledDensity).toInt()

fun View.dp2px(value: Int): Int = context.dp2px(value)

fun View.dp2px(value: Float): Int = context.dp2px(value)

fun View.dp2sp(value: Int): Int = context.dp2sp(value)

fun View.dp2sp(value: Float): Int = context.dp2sp(value)

/**
 * requireContext throws IllegalStateException when the Fragment is not attached.
 */
fun Fragment.dp2px(value: Int): Int = requireContext().dp2px(value)

fun Fragment.dp2px(value: Float): Int = requireContext().dp2px(value)
