package com.fennoria.publish_common.model

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size

import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 投稿メディア添付情報
 */
data class AttachedMedia(
    // 内部ファイル名
    val filename: String,

    // 種別
    val type: String,

    // 説明
    var description: String? = null,
) {
    companion object {
        /**
         * ファイル拡張子からMediaType(MIMEType)を推定する
         */
        private fun guessType(filename: String): String {
            // Matching is on the suffix alone, without a dot, so "clip.mp4" gives video/mp4, and
            // an unknown ending such as "webp" falls back to image/jpeg.
            return when {
                filename.endsWith("mp4") -> "video/mp4"
                filename.endsWith("gif") -> "image/gif"
                filename.endsWith("png") -> "image/png"
                filename.endsWith("jpg") || filename.endsWith("jpeg") -> "image/jpeg"
                else -> "image/jpeg"
            }
        }
    }

    // MediaTypeを推定しつつ初期化
    constructor(filename: String) : this(filename, guessType(filename)) {
        // secondary constructor
    }

    private val videoThumbnailFullPath: String
        get() = fullPath() + ".thumbnail.jpg"

    fun createVideoThumbnail(
        targetWidth: Int,
        targetHeight: Int,
    ): Bitmap? {
        val videoPath = fullPath()
        try {
            val videoThumb: Bitmap?
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                videoThumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND)
            } else {
                val signal = CancellationSignal()
                videoThumb = ThumbnailUtils.createVideoThumbnail(File(videoPath), Size(512,512) ,signal)
            }
            // A width or height below 1 skips scaling and returns the raw frame.
            // OPTIONS_RECYCLE_INPUT lets the raw frame be recycled once the scaled copy exists.
            if (videoThumb != null && targetWidth >= 1 && targetHeight >= 1) {
                return ThumbnailUtils.extractThumbnail(videoThumb, targetWidth, targetHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
            } else {
                return videoThumb
            }
        } catch (e: IOException) {
            // Only IOException is caught here, and it yields null just like a failed decode, so
            // other exceptions reach the caller.
            MyLog.e(e)
            return null
        }
    }

    fun fullPath(): String {
        return StorageUtil.makeInternalDataFileFullPath(filename)
    }

    fun fullPathUri(): String {
        return "file:///" + fullPath()
    }

    val extension: String
        get() = File(filename).extension

    val videoThumbnailFullPathUri: String
        get() = "file:///" + videoThumbnailFullPath

    fun isVideo(): Boolean {
        return type.startsWith("video/")
    }

    fun saveThumbnail(bitmap: Bitmap) {
        val thumbnailFullPath = videoThumbnailFullPath

        // 画像を内部領域へ保存
        try {
            // use closes the stream even if compress throws. Any failure is only logged, so the
            // caller gets no sign that the thumbnail is missing.
            FileOutputStream(thumbnailFullPath).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            MyLog.e(e.message, e)
        }
    }

    fun toFile(): File {
        return File(fullPath())
    }
}
