/*
 * Shrinks an image file into JPEG bytes at quality 60, and can Base64-encode them without line
 * breaks. compress first reads only the dimensions, then picks a sample size with computeSize and
 * decodes the smaller bitmap.
 */
package com.pelmenix.core.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImageCompress {
  fun compressToBase64(filePath: String): String {
    return Base64.encodeToString(compress(filePath).toByteArray(), Base64.NO_WRAP)
}

  fun compress(filePath: String): ByteArrayOutputStream {
    val opts: BitmapFactory.Options = BitmapFactory.Options()
    opts.inJustDecodeBounds = true
    BitmapFactory.decodeFile(filePath, opts)
    // The decoder rounds inSampleSize down to a power of two. A file it cannot decode makes
    // decodeFile return null, and the non-null assignment below then throws.
    opts.inSampleSize = computeSize(opts.outWidth, opts.outHeight)
    opts.inJustDecodeBounds = false
    val bmp: Bitmap = BitmapFactory.decodeFile(filePath, opts)

    // 表示把压缩后的图片输出到baops中
    val baops = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, 60, baops)
    return baops
  }

  private fun computeSize(srcWidth: Int, srcHeight: Int): Int {
    var srcWidth: Int = srcWidth
    var srcHeight: Int = srcHeight
    srcWidth = if (srcWidth % 2 == 1) srcWidth + 1 else srcWidth
    srcHeight = if (srcHeight % 2 == 1) srcHeight + 1 else srcHeight
    val longSide: Int = srcWidth.coerceAtLeast(srcHeight)
    val shortSide: Int = srcWidth.coerceAtMost(srcHeight)
    val scale = shortSide.toFloat() / longSide
    // For a 3000x4000 photo the scale is 0.75 and the long side is 4000, so the sample size is 2.
    if (scale <= 1 && scale > 0.5625) {
      return if (longSide < 1664) {
        1
      } else if (longSide < 4990) {
        2
      } else if (longSide in 4991..10239) {
        4
      } else {
        if (longSide / 1280 == 0) 1 else longSide / 1280
      }
    } else return if (scale <= 0.5625 && scale > 0.5) {
           if (longSide / 1280 == 0) 1 else longSide / 1280
         } else {
           // For strongly elongated images, 500x2000 gives a scale of 0.25, so ceil(2000 / 5120) =
           // 1.
           Math.ceil(longSide / (1280.0 / scale)).toInt()
         }
  }
}
