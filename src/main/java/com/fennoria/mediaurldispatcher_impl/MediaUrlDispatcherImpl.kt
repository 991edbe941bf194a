/*
 * Implements the media URL dispatcher on top of the detectors. checkMediaUrlAsync classifies the
 * URL without blocking, settles image, browser and player types on the spot, and hands every other
 * type to MediaUrlAsyncChecker, which needs a Context. getActualMediaUrl walks the image detectors
 * in order and returns the first resolved address or error. The remaining methods forward to the
 * delegate or to a single detector.
 */
package com.fennoria.mediaurldispatcher_impl

import android.content.Context

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType
import com.fennoria.shared_core.asMainOkHttpClientProvider

import jp.quasatro.util.MyLogger

internal class MediaUrlDispatcherImpl(private val logger: MyLogger) : MediaUrlDispatcher {
    /**
     * Exposes the constructor's logger through the dispatcher interface.
     */
    override val getLogger: MyLogger = logger

    override suspend fun checkMediaUrlAsync(
        context: Context?,
        url: String?
    ): MediaUrlCheckResult? {

        val mediaUrlTypeNoBlocking = MediaUrlDispatcherDelegate.getMediaUrlType_NonBlocking(url)
        logger.dd { "NonBlocking Result=$mediaUrlTypeNoBlocking[$url]" }
        return when (mediaUrlTypeNoBlocking) {
            MediaUrlType.IMAGE -> {
                // 画像はmediaUrlTypeだけでOK
                MediaUrlCheckResult(url, MovieUrlWithType(mediaUrlTypeNoBlocking, null), null)
            }
            MediaUrlType.MOVIE_INTERNAL_BROWSER,
            MediaUrlType.EX_BROWSER -> {
                // 動画の場合は、そのままURLを使う
                MediaUrlCheckResult(url, MovieUrlWithType(mediaUrlTypeNoBlocking, url), null)
            }
            MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                // 余計なデータは入れずこのままmediaUrlをそのまま返却すればOK
                MediaUrlCheckResult(url, MovieUrlWithType(mediaUrlTypeNoBlocking, url), null)
            }
            else -> {
                // ブロッキング判定
                if (context == null) {
                    // Without a Context the blocking checker cannot run, so the caller gets null
                    // instead of a result.
                    null
                } else {
                    // Reached for every remaining type, such as GIF, APNG, OFFICIAL_OLD_GIF or
                    // UNKNOWN.
                    MediaUrlAsyncChecker(context, url!!).start()
                }
            }
        }
    }

    /**
     * 実際の画像URLを取得する
     */
    override fun getActualMediaUrl(
        url: String?,
        large: Boolean,
        context: Context
    ): ActualUrlWithErrorMessage {
        val okHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient

        // A null URL yields a result with both fields null, the same as when nothing matches.
        if (url == null) {
            return ActualUrlWithErrorMessage(null, null)
        }

        logger.dd { "[$url]" }

        // Same detectors and order as the delegate's isMediaUrl list, with RawImageDetector last.
        val detectors = listOf<ImageDetector>(
            OfficialTwitterImageDetector, InstagramDetector, TwitPicDetector,
            MobyToDetector, PhotozouDetector, GyazoDetecor, YfrogDetector, DropboxDetector, VineDetector,
            MiilMeDetector, MovapicDetector, OwlyDetector, ImgurDetector,
            YoutubeDetector, NicovideoDetector,
            RawImageDetector
        )

        detectors.forEach {
            // A null return, or a result with neither field set, means this detector has nothing,
            // so the loop moves on to the next.
            val m = it.toActualUrl(url, large, okHttpClient)
            if (m?.actualUrl != null) {
                return m
            }

            // An error message also ends the search, so a detector can keep later ones from trying
            // the URL.
            if (m?.errorMessage != null) {
                return m
            }
        }

        return ActualUrlWithErrorMessage(null, null)
    }

    override fun getMediaUrlType_NonBlocking(url: String?): MediaUrlType {
        return MediaUrlDispatcherDelegate.getMediaUrlType_NonBlocking(url)
    }

    override fun isInstagramUrl(url: String): Boolean {
        return InstagramDetector.isSupportedUrl(url)
    }

    override fun isMediaUrl(url: String?): Boolean {
        return MediaUrlDispatcherDelegate.isMediaUrl(url)
    }

    override fun isYoutubeUrl(url: String): Boolean {
        return YoutubeDetector.isSupportedUrl(url)
    }
}
