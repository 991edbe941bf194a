/*
 * Rewrites a bitmap to one file as JPEG at falling quality steps until the file is small enough.
 * shrinkTo walks the fixed quality list, writing through writeJpeg and measuring the file after
 * each write, so each attempt replaces the previous one on disk.
 */
package jp.quasatro.util

import android.content.Context
import android.graphics.Bitmap
import android.text.format.Formatter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 画像を JPEG で保存し直して、ファイルサイズを上限以下にする。
 */
class ImageShrinker(private val logger: MyLogger, private val context: Context) {

    /**
     * Steps drop by 5 from 100 to 70, then jump to 50. 50 is the lowest quality that can be
     * written.
     */
    companion object {
        /**
         * 試す JPEG 品質。高い順に試す。
         */
        private val QUALITIES = intArrayOf(100, 95, 90, 85, 80, 75, 70, 50)
    }

    /**
     * bitmap を imagePath に JPEG で上書き保存する。maxQuality 以下の品質を高い順に試し、maxFileSize バイト以下に
     * なったところで終える。どの品質でも上限を超える場合も最後に保存したファイルのまま true を返す。
     * 書き込みに失敗した場合は false を返す。
     *
     * @param fileSizeText ログ用の元のファイルサイズ
     */
    fun shrinkTo(maxQuality: Int, imagePath: String, bitmap: Bitmap, fileSizeText: String, maxFileSize: Int): Boolean {
        // Example: maxQuality 88 with maxFileSize 500000 skips 100, 95 and 90, then writes at 85.
        // It stops there if the file is at most 500000 bytes; otherwise it tries 80. If maxQuality
        // is below 50, no step is written and the method still returns true.
        for (quality in QUALITIES) {
            if (quality > maxQuality) {
                logger.dd { "skip quality=$quality" }
                continue
            }
            logger.dd { "try to resample, shrink [$quality][$maxQuality]" }
            if (!writeJpeg(imagePath, bitmap, quality)) {
                return false
            }
            val fileSize = File(imagePath).length()
            logger.dd { " => resized [$imagePath], quality=$quality, size=$fileSizeText -> ${Formatter.formatFileSize(context, fileSize)}" }
            if (fileSize <= maxFileSize) {
                logger.dd { " => ok [$fileSize][$maxFileSize]" }
                return true
            }
        }
        logger.ww("file size is still over the limit [$imagePath][$maxFileSize]")
        // Here true means the file was written, not that it fits the limit. The file left behind
        // is the quality-50 one.
        return true
    }

    private fun writeJpeg(path: String, bitmap: Bitmap, quality: Int): Boolean {
        return try {
            // append is false, so each attempt truncates the file. use closes the stream even when
            // compress throws.
            FileOutputStream(path, false).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
                it.flush()
            }
            true
        } catch (e: IOException) {
            logger.ee(e)
            false
        }
    }
}
