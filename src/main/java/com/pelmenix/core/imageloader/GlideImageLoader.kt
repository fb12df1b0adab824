/*
 * Implements ImageLoader with Glide, loading the uri as a bitmap and setting it into the given
 * ImageView.
 */
package com.pelmenix.core.imageloader

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

class GlideImageLoader: ImageLoader {
    override fun displayImage(activity: Activity, imageView: ImageView, uri: String) {
        // Passing the Activity ties the Glide request to that Activity's lifecycle.
        Glide.with(activity)
            .asBitmap()
            .load(uri)
            .into(imageView)
    }

    override fun displayImage(context: Context, imageView: ImageView, uri: String) {
        Glide.with(context)
            .asBitmap()
            .load(uri)
            .into(imageView)
    }
}
