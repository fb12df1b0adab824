/*
 * Acts as a singleton facade that forwards both displayImage overloads to one private
 * GlideImageLoader, so callers depend on ImageLoader rather than on Glide.
 */
package com.pelmenix.core.imageloader

import android.app.Activity
import android.content.Context
import android.widget.ImageView

object Image : ImageLoader {

    private val sImageLoader: GlideImageLoader = GlideImageLoader()

    override fun displayImage(activity: Activity, imageView: ImageView, uri: String) {
        sImageLoader.displayImage(activity, imageView, uri)
    }

    override fun displayImage(context: Context, imageView: ImageView, uri: String) {
        sImageLoader.displayImage(context, imageView, uri)
    }
}
