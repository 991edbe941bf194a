/*
 * Declares the service-side HLS download, in which the playlist's video goes into a stream with
 * progress reports, plus a test download and an FFmpeg version display.
 */
package com.fennoria.shared_api

import android.content.Context
import androidx.activity.ComponentActivity
import java.io.OutputStream

/**
 * Downloads an HLS video playlist into one file.
 */
interface HlsVideoDownloaderProvider {

    suspend fun downloadHlsTo(
        context: Context,
        videoPlaylistUrl: String,
        outputStream: OutputStream?,
        onDownloadCallback: ((progress: Long, max: Long) -> Unit)?,
    )

    fun downloadTest(activity: ComponentActivity, videoPlaylistUrl: String)

    fun showFfmpegVersion(context: Context)
}
