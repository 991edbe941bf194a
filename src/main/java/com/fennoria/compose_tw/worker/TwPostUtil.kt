/*
 * Uploads an image or video through twitter4j's chunked media upload, run inside TPTwitterAPIGate.
 * Each method builds a ChunkedUploadConfiguration with a progress callback that maps byte and
 * finalize-status updates to a 0–100 value for onProgress.
 */
package com.fennoria.compose_tw.worker

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.v1
import java.io.File
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import twitter4j.Twitter
import twitter4j.UploadedMedia
import twitter4j.conf.ChunkedUploadConfiguration

object TwPostUtil {

    /**
     * 画像アップロード
     *
     * @param onProgress 進捗表示用。percentage, total で渡す
     */
    fun uploadImageChunked(
        file: File,
        twitter: Twitter,
        logger: MyLogger,
        onProgress: (Int, Int) -> Unit
    ): UploadedMedia {
        val absolutePath = file.absolutePath

        val builder = ChunkedUploadConfiguration.Builder()
        // Only a case-insensitive .png suffix picks the PNG preset; every other file uses the JPEG
        // preset.
        if (absolutePath.endsWith(".png", ignoreCase = true)) {
            builder.tweetPng()
        } else {
            builder.tweetJpeg()
        }
        val config = builder
            .from(file)
            .callback { p, progressed, total, state, checkStatus ->
                val percent = ((if (progressed < total) {
                    // While bytes remain, progress is scaled into 95 points, so 512 of 1024 bytes
                    // gives 47; once progressed reaches total it shows 99.
                    progressed.toDouble() / total.toDouble() * 0.95
                } else {
                    0.99
                }) * 100).toInt()
                logger.dd("[${percent}] : [$p] [$progressed/$total], finalize[$state][$checkStatus]")
                onProgress.invoke(percent, 100)
            }
            .finalizeTimeout(30)

        val uploadedMedia: UploadedMedia = TPTwitterAPIGate(logger).call("v1.uploadMediaChunked") {
            twitter.v1.uploadMediaChunked(config.build())
        }
        logger.dd("uploaded[${uploadedMedia.mediaId}]")

        // 100 is reported only after uploadMediaChunked returns, since the callback never goes
        // above 99.
        onProgress.invoke(100, 100)

        return uploadedMedia
    }

    /**
     * 動画アップロード（タイムライン＆DM）
     *
     * @return pair(percentage, mediaId)
     */
    fun uploadVideo(
        file: File,
        isTweetOrDm: Boolean,
        twitter: Twitter,
        logger: MyLogger,
        onProgress: (Int, Int) -> Unit
    ): Pair<Int, Long> {
        // Reports 0 first, so progress starts at zero before any callback arrives.
        onProgress.invoke(0, 100)

        MyLog.ii("video upload start[${file.absolutePath}][${file.length()}bytes]")

        val builder = ChunkedUploadConfiguration.Builder()
        // true selects the timeline video preset, false the DM video preset.
        if (isTweetOrDm) {
            builder.tweetVideo()
        } else {
            builder.dmVideo()
        }
        // Sending bytes and the status check each fill half of a 90-point range. For example, 600
        // of 1200 bytes gives 0.25*90 = 22, and after all bytes a checkStatus of 50 gives 0.75*90
        // = 67.
        val config = builder
            .from(file)
            .callback { p, progressed, total, state, checkStatus ->
                val percent = ((if (progressed < total) {
                    (progressed.toDouble() / total.toDouble()) * 0.5
                } else {
                    // check status の進捗表示
                    0.5 + (checkStatus.toDouble() / 100.0) * 0.5
                }) * 90).toInt()
                MyLog.dd("[${percent}] : [$p] [$progressed/$total], finalize[$state][$checkStatus]")
                onProgress.invoke(percent, 100)
            }
            .finalizeTimeout(30)
        // 実行
        val uploadedMedia: UploadedMedia = TPTwitterAPIGate(logger).call("v1.uploadMediaChunked") {
            twitter.v1.uploadMediaChunked(config.build())
        }
        MyLog.dd("uploaded[${uploadedMedia.mediaId}]")

        // 90 marks the upload done here; the 100 in the returned Pair is left to the caller,
        // together with the media ID.
        onProgress.invoke(90, 100)

        return Pair(100, uploadedMedia.mediaId)
    }
}
