/*
 * Uploads images and videos to Twitter in chunks through twitter4j, turning each chunk callback
 * into a 0–100 progress value for the caller's onProgress. It also counts text length for posts
 * and rebuilds a draft's attached media list. The upload methods block until twitter4j returns the
 * uploaded media. They log each callback and report a final progress value once the media id is
 * known.
 */
package com.fennoria.compose.util

import com.fennoria.compose.draft.Draft
import com.fennoria.compose.draft.Drafts
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.shared_core.util.TwitterTextUtil

import java.io.File

import jp.quasatro.util.CodePointUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import org.json.JSONException

import twitter4j.Twitter
import twitter4j.UploadedMedia
import twitter4j.conf.ChunkedUploadConfiguration

object ComposeUtil {
    /**
     * The file type comes from the extension alone, so anything not ending in ".png" in any case
     * is uploaded as JPEG.
     */
    fun uploadImageChunked(
        file: File,
        twitter: Twitter,
        onProgress: (progress: Int, max: Int) -> Unit
    ): UploadedMedia {
        val filename = file.absolutePath
        val builder = ChunkedUploadConfiguration.Builder()
        if (filename.endsWith(".png", ignoreCase = true)) {
            builder.tweetPng()
        } else {
            builder.tweetJpeg()
        }
        var percent: Int
        // Sending maps to 0–95 and the finalize wait shows 99, so 100 comes only from the call
        // after the upload returns; for example, 50 of 100 bytes sent gives 0.95 * 50 / 100 * 100
        // = 47.
        val media = twitter.uploadMediaChunked(
            builder.from(file)
                .callback { phase: String?, sent: Long, total: Long, finalizeState: String?, finalizeValue: Int ->
                    percent = (if (sent < total) {
                        // アップロード中は 0.00 - 0.95 で表示
                        0.95 * sent / total
                    } else {
                        // 完了待ち中は 0.99 で表示
                        0.99
                    } * 100).toInt()
                    MyLog.dd("[$percent] : [$phase] [$sent/$total], finalize[$finalizeState][$finalizeValue]")
                    onProgress(percent, 100)
                }.finalizeTimeout(30).build()
        )
        MyLog.dd("uploaded[" + media.mediaId + "]")
        onProgress(100, 100)

        return media
    }

    /**
     * Returns a pair whose first value is always 100, with the uploaded media id second.
     */
    fun uploadVideo(
        file: File,
        isTweetVideo: Boolean,
        twitter: Twitter,
        onProgress: (progress: Int, max: Int) -> Unit
    ): Pair<Int, Long> {
        onProgress(0, 100)
        MyLog.ii("video upload start[${file.absolutePath}][${file.length()}bytes]")
        val builder = ChunkedUploadConfiguration.Builder()
        if (isTweetVideo) {
            builder.tweetVideo()
        } else {
            builder.dmVideo()
        }
        // finalizeTimeout: Time (sec) to give up in case of a long wait from the API upon finalizing the video uploading
        var percent: Int
        // Progress is scaled to at most 90: sending fills 0–45, and finalizing adds
        // finalizeValue's half on top. For example, half sent gives 0.25 * 90 = 22, and
        // finalizeValue 40 gives (0.5 + 0.2) * 90 = 63.
        val media = twitter.uploadMediaChunked(
            builder.from(file)
                .callback { phase: String?, sent: Long, total: Long, finalizeState: String?, finalizeValue: Int ->
                    percent = (if (sent < total) {
                        0.5 * sent / total
                    } else {
                        // 50%-100%は finalizeState / finalizeValue で報告される
                        0.5 + finalizeValue / 100.0 * 0.5
                    } * 90).toInt()
                    MyLog.dd("[$percent] : [$phase] [$sent/$total], finalize[$finalizeState][$finalizeValue]")
                    onProgress(percent, 100)
                }.finalizeTimeout(30).build()
        )
        MyLog.dd("uploaded[" + media.mediaId + "]")
        // Reports 90, the same ceiling the callback scale reaches, rather than 100.
        onProgress(90, 100)

        return Pair(100, media.mediaId)
    }

    /**
     * Uses the same rule as countTootLength: code points of body plus spoiler.
     */
    fun countNoteLength(commentText: String, spoilerText: String): Int {
        return countTootLength(commentText, spoilerText)
    }

    /**
     * Counts Unicode code points, so an emoji stored as a UTF-16 surrogate pair counts as 1, not
     * 2.
     */
    fun countTootLength(commentText: String, spoilerText: String): Int {
        return CodePointUtil.toCodePointArray(commentText).size +
                CodePointUtil.toCodePointArray(spoilerText).size
    }

    /**
     * The result comes from the comment text through TwitterTextUtil.getTweetLength2X.
     */
    fun countTweetLengthWithPhotoLink(commentText: String, photoCount: Int, photoLink: String?): Int {
        // 本文の長さ
        val textLength = TwitterTextUtil.getTweetLength2X(commentText)

        return textLength
    }

    /**
     * 下書き復帰時に添付ファイル群を復元する
     */
    @Throws(JSONException::class)
    fun restoreAttachedFilesFromDraft(
        restoreDraftKey: Long,
        drafts: Drafts,
        logger: MyLogger
    ): ArrayList<AttachedMedia> {
        // Stays empty, and the log reads "no attached files", when no draft has a matching
        // saved-at time.
        val attachedMediaArrayList = arrayListOf<AttachedMedia>()
        var msg = "no attached files"
        // 下書きデータをさがす
        for (i in 0 until drafts.drafts.length()) {
            val jsonObject = drafts.drafts.getJSONObject(i)
            val draft = Draft(jsonObject)
            if (draft.getSavedAt() == restoreDraftKey) {
                // 復帰対象の下書き
                for (key in arrayOf(
                    "attached_filename1",
                    "attached_filename2",
                    "attached_filename3",
                    "attached_filename4"
                )) {
                    // Slots with no filename are skipped, so the list keeps slot order but can
                    // have gaps closed up, e.g. slots 1 and 3 give a list of two.
                    draft.getString(key)?.let {
                        val attachedMedia = AttachedMedia(it)
                        attachedMedia.description = draft.getString(key + "_description")
                        attachedMediaArrayList.add(attachedMedia)
                    }
                }
                msg = "attached files: ${attachedMediaArrayList.size}"
                break
            }
        }
        logger.dd(msg)
        return attachedMediaArrayList
    }
}
