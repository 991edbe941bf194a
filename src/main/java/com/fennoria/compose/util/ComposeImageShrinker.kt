/*
 * Decides whether a local image needs shrinking and, when it does, loads a downscaled bitmap and
 * hands it to ImageShrinker. GIF and MP4 paths are passed through untouched. Size checks use both
 * pixel dimensions and byte length. The Boolean result tells the caller whether the file can be
 * used as is or after shrinking.
 */
package com.fennoria.compose.util

import android.content.Context
import android.net.Uri
import android.text.format.Formatter

import java.io.File

import jp.quasatro.util.ImageShrinker
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLogger

class ComposeImageShrinker(
    private val logger: MyLogger
) {
    fun overwriteShrunkImageIfJpegImage(
        context: Context,
        imagePath: String,
        shrinkTo: Int,
        shrinkToQuality: Int,
        shrinkToFileSize: Int,
        forceOverwrite: Boolean = false,
    ): Boolean {
        // Byte length as a Long, used for the limit check and, once formatted, for the logs and
        // ImageShrinker.
        val fileSizeInt = File(imagePath).length()
        val fileSize = Formatter.formatFileSize(context, fileSizeInt)
        // These types count as success without any decoding.
        if (imagePath.endsWith(".gif") || imagePath.endsWith(".mp4")) {
            logger.dd("ignore file type[$imagePath], size=$fileSize")
            return true
        }
        val uri = Uri.parse("file://$imagePath")

        val imageUtil = ImageUtil
        val imageInfo = imageUtil.getImageInfo(uri, context)
        val sizeW = imageInfo?.outWidth
        val sizeH = imageInfo?.outHeight
        logger.dd("original image info [$imagePath], size=($sizeW" + "x${sizeH}), fileSize=${fileSize}" + ", maxSize=$shrinkTo")

        if (imageInfo == null) return false
        // bitmapの大きさが制限値以内かつ、ファイルサイズ制限値も満たしている場合は何もしない
        val shrinkSize = shrinkTo
        // Example: with shrinkTo 2048, a 1500x1000 image under the byte limit returns true
        // unchanged, while a 3000x2000 one, or any call with forceOverwrite, goes on to resize.
        if (!forceOverwrite && fileSizeInt <= shrinkToFileSize && imageInfo.outWidth <= shrinkSize && imageInfo.outHeight <= shrinkSize) {
            logger.dd(" => 画像サイズが制限値以内なので縮小しない")
            return true
        }

        // The bitmap is bounded by shrinkTo on both axes, and ImageShrinker's result becomes the
        // return value.
        val resizedBitmap = imageUtil.loadAndResizeImage(uri, shrinkTo, shrinkTo, context, imagePath, logger)
        if (resizedBitmap != null) {
            logger.dd("bitmap loaded (${resizedBitmap.width}x${resizedBitmap.height})")
            @Suppress("RedundantIf")
            if (ImageShrinker(logger, context).shrinkTo(
                    shrinkToQuality, imagePath, resizedBitmap, fileSize, shrinkToFileSize)
            ) {
                return true
            }
        } else {
            logger.ee("画像ロードエラー[$imagePath] [$shrinkTo]")
            return false
        }
        return false
    }
}
