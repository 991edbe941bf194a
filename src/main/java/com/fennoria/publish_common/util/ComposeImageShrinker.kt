/*
 * Decides whether an image file needs shrinking and, if it does, rewrites it in place with a
 * smaller version. GIF and MP4 paths are skipped by extension. The image's dimensions are then
 * read and compared with the pixel and byte limits. Only an oversized or force-shrunk image is
 * loaded as a resized bitmap and handed to ImageShrinker with the quality and byte limits.
 */
package com.fennoria.publish_common.util

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import jp.quasatro.util.ImageShrinker
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLogger
import java.io.File

class ComposeImageShrinker(private val logger: MyLogger) {

    fun overwriteShrunkImageIfJpegImage(
        context: Context,
        imagePath: String,
        maxSize: Int,
        quality: Int,
        maxFileSize: Int,
        forceShrink: Boolean = false
    ): Boolean {

        val fileSize = File(imagePath).length()
        val fileSizeText = Formatter.formatFileSize(context, fileSize)

        // 対応拡張子以外は無視
        if (imagePath.endsWith(".gif") || imagePath.endsWith(".mp4")) {
            // 拡張子でフィルタリングする
            logger.dd { "ignore file type[$imagePath], size=$fileSizeText" }
            // Returns true like the within-limits case, so a skipped file and an untouched image
            // look the same to the caller.
            return true
        }

        val uri = Uri.parse("file://$imagePath")

        // 画像サイズを取得し、制限値以内であればそのまま返す
        val imageInfo = ImageUtil.getImageInfo(uri, context)
        logger.dd { "original image info [$imagePath], size=(${imageInfo?.outWidth}x${imageInfo?.outHeight}), fileSize=${fileSizeText}, maxSize=${maxSize}" }
        // The log above runs first, so a failed read still records the path with null dimensions;
        // false then means the image could not be inspected.
        imageInfo ?: return false

        // With maxSize 1280 and maxFileSize 1000000, a 1000x800 file of 900000 bytes is left
        // untouched, while a 1500x800 file is shrunk; forceShrink skips this check.
        if (!forceShrink && fileSize <= maxFileSize && imageInfo.outWidth <= maxSize && imageInfo.outHeight <= maxSize) {
            // => 制限値以内なので何もしない
            logger.dd { " => 画像サイズが制限値以内なので縮小しない" }
            return true
        }

        // 画像を読み込む
        val bitmap = ImageUtil.loadAndResizeImage(uri, maxSize, maxSize, context, imagePath, logger) ?: run {
            logger.ee("画像ロードエラー[$imagePath] [$maxSize]")
            return false
        }
        logger.dd { "bitmap loaded (${bitmap.width}x${bitmap.height})" }

        // The bitmap is already scaled to fit within maxSize on both sides, and whatever shrinkTo
        // returns becomes this method's result.
        return ImageShrinker(logger, context).shrinkTo(quality, imagePath, bitmap, fileSizeText, maxFileSize)
    }
}
