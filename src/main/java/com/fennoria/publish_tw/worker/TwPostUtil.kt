/*
 * Uploads a local video or image to Twitter using twitter4j's chunked media upload, wrapping each
 * upload in a TPTwitterAPIGate call and reporting progress to the caller as (current, 100). Each
 * function picks a media category, attaches a progress callback and a 30-second finalize timeout,
 * then blocks on the gated upload and yields the media id.
 */
package com.fennoria.publish_tw.worker

import twitter4j.uploadMediaChunked
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import twitter4j.Twitter
import twitter4j.UploadedMedia
import twitter4j.conf.ChunkedUploadConfiguration
import java.io.File

object TwPostUtil {

    fun uploadVideo(
        file: File,
        tweetOrDm: Boolean,
        twitter: Twitter,
        logger: MyLogger,
        onProgress: (Int, Int) -> Unit
    ): Pair<Int, Long> {
        // Progress values passed here are already percentages, so the total is always 100.
        fun doProgressUpdate(progress: Int) {
            onProgress(progress, 100)
        }

        doProgressUpdate(0)

        MyLog.ii("video upload start[${file.absolutePath}][${file.length()}bytes]")

        val builder = ChunkedUploadConfiguration.Builder()
        // True selects the tweet video category and false selects the DM video category.
        if (tweetOrDm) {
            builder.tweetVideo()
        } else {
            builder.dmVideo()
        }
        val config = builder.from(file)
            .callback { status, uploadedBytes, totalBytes, finalizeStatus, finalizeProgress ->
                val progress = if (uploadedBytes < totalBytes) {
                    // upload
                    (uploadedBytes.toDouble() / totalBytes) * 0.5
                } else {
                    // finalize
                    0.5 + (finalizeProgress.toDouble() / 100) * 0.5
                }
                // Upload bytes fill 0 to 0.5 and finalize progress fills 0.5 to 1.0, and the
                // result is scaled to at most 90. For example, 500 of 1000 bytes gives 0.25, which
                // becomes 22.
                val progressPercentage = (progress * 90).toInt()
                MyLog.dd("[$progressPercentage] : [$status] [$uploadedBytes/$totalBytes], finalize[$finalizeStatus][$finalizeProgress]")
                doProgressUpdate(progressPercentage)
            }
            .finalizeTimeout(30)  // メディア処理の終了(finalize)完了までの時間[秒]
        val chunkedUploadResponse = TPTwitterAPIGate(logger).callNoSuspend("v1.uploadMediaChunked")
        { twitter.uploadMediaChunked(config.build()) }
        MyLog.dd("uploaded[${chunkedUploadResponse.mediaId}]")
        doProgressUpdate(90)
        // After the callback last reported 90, the pair carries 100 and the uploaded media id.
        return Pair(100, chunkedUploadResponse.mediaId)
    }

    fun uploadImageChunked(
        file: File,
        twitter: Twitter,
        logger: MyLogger,
        onProgress: (Int, Int) -> Unit
    ): UploadedMedia {
        val imagePath = file.absolutePath
        val builder = ChunkedUploadConfiguration.Builder()
        // Any path not ending in .png, in any letter case, is sent in the JPEG category.
        if (imagePath.endsWith(".png", ignoreCase = true)) {
            builder.tweetPng()
        } else {
            builder.tweetJpeg()
        }
        val config = builder.from(file)
            .callback { status, uploadedBytes, totalBytes, finalizeStatus, finalizeProgress ->
                val progress = if (uploadedBytes < totalBytes) {
                    // upload
                    (uploadedBytes.toDouble() / totalBytes) * 0.95
                } else {
                    // finalize
                    0.99  /*TODO がわからないので99%固定*/
                }
                // Bytes fill 0 to 95 and finalize stays at 99. For example, 1 of 2 bytes gives
                // 0.475, which becomes 47.
                val progressPercentage = (progress * 100).toInt()
                logger.dd { "[$progressPercentage] : [$status] [$uploadedBytes/$totalBytes], finalize[$finalizeStatus][$finalizeProgress]" }
                onProgress(progressPercentage, 100)
            }
            .finalizeTimeout(30)  // メディア処理の終了(finalize)完了までの時間[秒]
        val chunkedUploadResponse = TPTwitterAPIGate(logger).callNoSuspend("v1.uploadMediaChunked")
        { twitter.uploadMediaChunked(config.build()) }

        logger.dd { "uploaded[${chunkedUploadResponse.mediaId}]" }
        // 100 is reported only once the gated upload call has returned.
        onProgress(100, 100)
        return chunkedUploadResponse
    }
}
