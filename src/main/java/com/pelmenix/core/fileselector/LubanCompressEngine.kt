/*
 * Compresses PictureSelector media with Luban and writes the results back onto the same LocalMedia
 * objects. Paths become Uris in list order, so the index Luban reports is the item's position in
 * the input list. Success sets the compressed and sandbox paths, and failure clears them. The
 * caller receives the whole list once the last position has been reported.
 */
package com.pelmenix.core.fileselector

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.CompressEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnCallbackListener
import com.luck.picture.lib.utils.DateUtils
import com.luck.picture.lib.utils.SdkVersionUtils
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import java.io.File

class LubanCompressEngine : CompressEngine {
    override fun onStartCompress(context: Context?, list: ArrayList<LocalMedia>, call: OnCallbackListener<ArrayList<LocalMedia>>?) {
        val uris = ArrayList<Uri>()
        for (i in list.indices) {
            val path = list[i].availablePath
            val uri =
                if (!PictureMimeType.isContent(path) && !PictureMimeType.isHasHttp(path)) Uri.fromFile(File(path)) else Uri.parse(path)
            uris.add(uri)
        }
        // One Uri is added per item, so an empty Uri list means the input was empty and is
        // returned at once.
        if (uris.size == 0) {
            call?.onCall(list)
            return
        }
        // The filter lets only non-http image paths through to compression.
        Luban.with(context)
            .load(uris)
            .ignoreBy(100)
            .filter { path: String? -> PictureMimeType.isUrlHasImage(path) && !PictureMimeType.isHasHttp(path) }
            .setRenameListener { filePath: String ->
                val dotIndex = filePath.lastIndexOf(".")
                // The output keeps the text from the last dot of the source path, or .jpg if there
                // is none. For example, photo.png gives .png and photo gives .jpg.
                val postfix = if (dotIndex != -1) filePath.substring(dotIndex) else ".jpg"
                DateUtils.getCreateFileName("CMP_") + postfix
            }
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {}
                override fun onSuccess(index: Int, compressFile: File) {
                    val media = list[index]
                    if (compressFile.exists() && !TextUtils.isEmpty(compressFile.absolutePath)) {
                        media.isCompressed = true
                        media.compressPath= compressFile.absolutePath
                        // On Android Q and later the sandbox path also points at the compressed
                        // file, and otherwise it is null.
                        media.sandboxPath = if (SdkVersionUtils.isQ()) media.compressPath else null
                    }
                    // The caller is notified once, when the final list position is reported.
                    if (index == list.size - 1) {
                        call?.onCall(list)
                    }
                }

                override fun onError(index: Int, e: Throwable) {
                    if (index != -1) {
                        val media = list[index]
                        // A failed item is marked uncompressed, and both derived paths are
                        // cleared.
                        media.isCompressed = false
                        media.compressPath =null
                        media.sandboxPath =null
                        if (index == list.size - 1) {
                            call?.onCall(list)
                        }
                    } else {
                        // Luban stopped before any item, so the list is passed on as it is.
                        call?.onCall(list)
                    }
                }
            }).launch()
    }
}
