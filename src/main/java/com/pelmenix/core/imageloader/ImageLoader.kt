/*
 * Defines the contract for loading an image from a uri string into an ImageView, given either an
 * Activity or a Context.
 */
package com.pelmenix.core.imageloader

import android.app.Activity
import android.content.Context
import android.widget.ImageView

interface ImageLoader {
    /**
     * 已Activity初始化
     */
    fun displayImage(activity: Activity, imageView: ImageView, uri: String)

    /**
     * 已context初始化
     */
    fun displayImage(context: Context, imageView: ImageView, uri: String)
}
