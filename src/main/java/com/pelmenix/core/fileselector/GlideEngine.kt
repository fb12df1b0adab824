/*
 * Singleton that loads images for PictureSelector through Glide, with one method per kind of
 * picture. Each load first checks the context with ActivityCompatHelper.assertValidRequest and
 * does nothing if the check fails. The variants differ only in target size, cropping and
 * placeholder. pauseRequests and resumeRequests forward to Glide's request manager for the
 * context.
 */
package com.pelmenix.core.fileselector

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.luck.picture.lib.R
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.utils.ActivityCompatHelper

/**
 * PictureSelector 的 Glide 图片加载引擎
 */
class GlideEngine private constructor() : ImageEngine {

    companion object {
        /**
         * The instance is created eagerly with the companion; the private constructor leaves
         * getInstance as the only way to get it.
         */
        private val INSTANCE = GlideEngine()

        fun getInstance(): GlideEngine = INSTANCE
    }

    /**
     * 加载图片
     */
    override fun loadImage(context: Context, url: String?, imageView: ImageView) {
        // A finishing or destroyed activity is skipped; Glide would throw for it.
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        Glide.with(context)
            .load(url)
            .into(imageView)
    }

    /**
     * 加载指定最大宽高的图片
     */
    override fun loadImage(context: Context, imageView: ImageView, url: String?, maxWidth: Int, maxHeight: Int) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        // override makes Glide size the request to maxWidth by maxHeight instead of measuring the
        // view.
        Glide.with(context)
            .load(url)
            .override(maxWidth, maxHeight)
            .into(imageView)
    }

    /**
     * 加载相册目录封面
     */
    override fun loadAlbumCover(context: Context, url: String?, imageView: ImageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        // Album covers load as bitmaps at half of 180 by 180, that is 90 by 90, then are
        // centre-cropped and given 8-pixel rounded corners.
        Glide.with(context)
            .asBitmap()
            .load(url)
            .override(180, 180)
            .sizeMultiplier(0.5f)
            .transform(CenterCrop(), RoundedCorners(8))
            .placeholder(R.drawable.ps_image_placeholder)
            .into(imageView)
    }

    /**
     * 加载图片列表缩略图
     */
    override fun loadGridImage(context: Context, url: String?, imageView: ImageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        // Grid thumbnails request 200 by 200 and are centre-cropped to fill the cell.
        Glide.with(context)
            .load(url)
            .override(200, 200)
            .centerCrop()
            .placeholder(R.drawable.ps_image_placeholder)
            .into(imageView)
    }

    /**
     * This pauses every request of the context's request manager, not just one view's; loads stay
     * paused until resumeRequests is called.
     */
    override fun pauseRequests(context: Context) {
        Glide.with(context).pauseRequests()
    }

    override fun resumeRequests(context: Context) {
        Glide.with(context).resumeRequests()
    }
}
