/*
 * Builds preconfigured PictureSelector requests for picking one image, either from the gallery or
 * from a new camera shot, and both compress through LubanCompressEngine. Each method only
 * configures and returns the builder, so the caller still has to start it and handle the result.
 */
package com.pelmenix.core.fileselector

import android.app.Activity
import com.luck.picture.lib.basic.PictureSelectionCameraModel
import com.luck.picture.lib.basic.PictureSelectionModel
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.style.PictureSelectorStyle

object FileSelector {

    /**
     * 打开相册选择图片
     */
    fun openGallery(activity: Activity): PictureSelectionModel {
        // Images load through Glide, a camera tile is shown, and preview is off. Single mode with
        // a maximum of one and direct return gives back exactly one chosen image.
        return PictureSelector.create(activity)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.getInstance())
            .setSelectorUIStyle(PictureSelectorStyle())
            .isDisplayCamera(true)
            .isPreviewImage(false)
            .setMaxSelectNum(1)
            // single selection mode
            .setSelectionMode(SelectModeConfig.SINGLE)
            .isDirectReturnSingle(true)
            .setCompressEngine(LubanCompressEngine())
    }

    /**
     * 打开拍照选择图片
     */
    fun openCamera(activity: Activity): PictureSelectionCameraModel {
        // The camera request sets only the image mime type and Luban compression.
        return PictureSelector.create(activity)
            .openCamera(SelectMimeType.ofImage())
            .setCompressEngine(LubanCompressEngine())
    }
}
