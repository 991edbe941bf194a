// Part of the stand-in for the app's twitter4j fork: the chunked media upload behind uploadMediaChunked(ChunkedUploadConfiguration).
package twitter4j

import java.io.ByteArrayInputStream
import java.io.InputStream
import twitter4j.conf.ChunkedUploadConfiguration

/**
 * Sends the file to media/upload.json under the configured upload base URL: INIT with the size,
 * type and category, APPEND in numbered chunks, FINALIZE, then STATUS while the server reports the
 * media as pending or in progress. A percentage the server leaves out is reported as 0.
 */
internal object ChunkedMediaUploader {

    private const val CHUNK_SIZE = 1024 * 1024

    fun upload(twitter: Twitter, configuration: ChunkedUploadConfiguration): UploadedMedia {
        check(twitter is TwitterImpl) { "invalid twitter4j impl" }
        twitter.ensureAuthorizationEnabled()
        val url = twitter.configuration.uploadBaseURL + "media/upload.json"
        val file = configuration.file
        val totalBytes = file.length()
        val callback = configuration.callback

        fun post(vararg parameters: HttpParameter): HttpResponse {
            return twitter.http.post(url, arrayOf(*parameters), twitter.auth, twitter)
        }

        val init = UploadedMedia(
            post(
                HttpParameter("command", "INIT"),
                HttpParameter("total_bytes", totalBytes),
                HttpParameter("media_type", configuration.mediaType),
                HttpParameter("media_category", configuration.mediaCategory),
            ).asJSONObject()
        )
        val mediaId = init.mediaId
        callback?.onProgress("INIT", 0L, totalBytes, null, 0)

        file.inputStream().use { input ->
            val buffer = ByteArray(CHUNK_SIZE)
            var uploadedBytes = 0L
            var segmentIndex = 0
            while (true) {
                val length = readChunk(input, buffer)
                if (length == 0) break
                post(
                    HttpParameter("command", "APPEND"),
                    HttpParameter("media_id", mediaId),
                    HttpParameter("segment_index", segmentIndex),
                    HttpParameter("media", file.name, ByteArrayInputStream(buffer, 0, length)),
                )
                uploadedBytes += length
                segmentIndex++
                callback?.onProgress("APPEND", uploadedBytes, totalBytes, null, 0)
            }
        }

        var json = post(
            HttpParameter("command", "FINALIZE"),
            HttpParameter("media_id", mediaId),
        ).asJSONObject()
        var media = UploadedMedia(json)
        var phase = "FINALIZE"
        val deadline = System.currentTimeMillis() + configuration.finalizeTimeoutSeconds * 1000L
        while (media.processingState == "pending" || media.processingState == "in_progress") {
            callback?.onProgress(phase, totalBytes, totalBytes, media.processingState, maxOf(media.progressPercent, 0))
            val waitMillis = maxOf(media.processingCheckAfterSecs, 1) * 1000L
            if (System.currentTimeMillis() + waitMillis > deadline) {
                throw TwitterException(
                    "media $mediaId still ${media.processingState} after ${configuration.finalizeTimeoutSeconds}s"
                )
            }
            Thread.sleep(waitMillis)
            json = twitter.http.get(
                url,
                arrayOf(HttpParameter("command", "STATUS"), HttpParameter("media_id", mediaId)),
                twitter.auth,
                twitter
            ).asJSONObject()
            media = UploadedMedia(json)
            phase = "STATUS"
        }
        if (media.processingState == "failed") {
            val error = json.optJSONObject("processing_info")?.optJSONObject("error")
            throw TwitterException("media $mediaId processing failed: ${error?.optString("message") ?: error}")
        }
        callback?.onProgress(phase, totalBytes, totalBytes, media.processingState, maxOf(media.progressPercent, 0))
        return media
    }

    /**
     * Fills the buffer unless the stream ends first; 0 means the stream is at its end.
     */
    private fun readChunk(input: InputStream, buffer: ByteArray): Int {
        var length = 0
        while (length < buffer.size) {
            val read = input.read(buffer, length, buffer.size - length)
            if (read < 0) break
            length += read
        }
        return length
    }
}
