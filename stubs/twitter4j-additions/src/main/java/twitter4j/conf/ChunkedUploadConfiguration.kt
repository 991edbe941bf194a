// Stand-in for twitter4j.conf.ChunkedUploadConfiguration of the app's twitter4j fork: what a chunked media upload sends and whom it tells.
package twitter4j.conf

import java.io.File

/**
 * One media file for the chunked upload (INIT, APPEND, FINALIZE, STATUS) with its media type and
 * category, the progress callback, and how many seconds to wait for the server's processing after
 * FINALIZE.
 */
class ChunkedUploadConfiguration private constructor(
    val file: File,
    val mediaType: String,
    val mediaCategory: String,
    val callback: Callback?,
    val finalizeTimeoutSeconds: Long,
) {

    /**
     * phase is the command just sent; uploadedBytes and totalBytes count the file; while the
     * server processes the media, finalizeState is its state ("pending", "in_progress",
     * "succeeded") and finalizeProgress its percentage.
     */
    fun interface Callback {
        fun onProgress(
            phase: String?,
            uploadedBytes: Long,
            totalBytes: Long,
            finalizeState: String?,
            finalizeProgress: Int,
        )
    }

    class Builder {
        private var file: File? = null
        private var mediaType = "image/jpeg"
        private var mediaCategory = "tweet_image"
        private var callback: Callback? = null
        private var finalizeTimeoutSeconds = 60L

        fun tweetJpeg() = media("image/jpeg", "tweet_image")

        fun tweetPng() = media("image/png", "tweet_image")

        fun tweetVideo() = media("video/mp4", "tweet_video")

        fun dmVideo() = media("video/mp4", "dm_video")

        private fun media(type: String, category: String): Builder {
            mediaType = type
            mediaCategory = category
            return this
        }

        fun from(file: File): Builder {
            this.file = file
            return this
        }

        fun callback(callback: Callback): Builder {
            this.callback = callback
            return this
        }

        fun finalizeTimeout(seconds: Long): Builder {
            finalizeTimeoutSeconds = seconds
            return this
        }

        /**
         * Throws IllegalStateException when no file was given.
         */
        fun build(): ChunkedUploadConfiguration {
            val file = checkNotNull(file) { "no media file" }
            return ChunkedUploadConfiguration(file, mediaType, mediaCategory, callback, finalizeTimeoutSeconds)
        }
    }
}
