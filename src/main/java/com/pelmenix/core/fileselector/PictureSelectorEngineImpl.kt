/*
 * Supplies the engines PictureSelector asks for: Glide for image loading, LubanCompressEngine for
 * compression, and a custom layout for the preview image item. The file-compression, sandbox,
 * Uri-to-file, loader-data, loader-factory and video-player methods return null, so this class
 * provides none of those kinds.
 */
package com.pelmenix.core.fileselector

import com.pelmenix.core.R
import com.luck.picture.lib.basic.IBridgeLoaderFactory
import com.luck.picture.lib.config.InjectResourceSource
import com.luck.picture.lib.engine.CompressEngine
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.engine.ExtendLoaderEngine
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.engine.PictureSelectorEngine
import com.luck.picture.lib.engine.SandboxFileEngine
import com.luck.picture.lib.engine.UriToFileTransformEngine
import com.luck.picture.lib.engine.VideoPlayerEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnInjectLayoutResourceListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener

/**
 * 框架自定义引擎类
 */
class PictureSelectorEngineImpl : PictureSelectorEngine {
    private val TAG: String = "PictureSelectorEngineImpl"

    /**
     * 图片加载引擎
     */
    override fun createImageLoaderEngine(): ImageEngine {
        // Reuses GlideEngine's shared instance instead of creating one per call.
        return GlideEngine.getInstance()
    }

    override fun createCompressEngine(): CompressEngine {
        // Creates a new compress engine on each call. LubanCompressEngine has no fields, so
        // instances carry no state between compressions.
        return LubanCompressEngine()
    }

    override fun createCompressFileEngine(): CompressFileEngine? {
        return null
    }

    override fun createSandboxFileEngine(): SandboxFileEngine? {
        return null
    }

    override fun createUriToFileTransformEngine(): UriToFileTransformEngine? {
        return null
    }

    override fun createLoaderDataEngine(): ExtendLoaderEngine? {
        return null
    }

    override fun onCreateLoader(): IBridgeLoaderFactory? {
        return null
    }

    override fun createVideoPlayerEngine(): VideoPlayerEngine<*>? {
        return null
    }

    override fun getResultCallbackListener(): OnResultCallbackListener<LocalMedia> {
        return object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: ArrayList<LocalMedia>) {
            }

            override fun onCancel() {
            }
        }
    }

    /**
     * Only PREVIEW_ITEM_IMAGE_LAYOUT_RESOURCE maps to ps_custom_preview_image, and every other
     * resource source gets 0.
     */
    override fun createLayoutResourceListener(): OnInjectLayoutResourceListener {
        // resource source 7: preview image layout
        return OnInjectLayoutResourceListener { _, resourceSource ->
            if (resourceSource == InjectResourceSource.PREVIEW_ITEM_IMAGE_LAYOUT_RESOURCE) R.layout.ps_custom_preview_image else 0
        }
    }
}
