/*
 * Resolves one URL to a media result: start() runs the lookup on the IO dispatcher and wraps the
 * outcome in a MediaUrlCheckResult, defaulting to IMAGE with no movie URL. The lookup classifies
 * the URL without network access, returns at once for image and already-playable types, downloads
 * the page for old official GIFs, and otherwise asks each site extractor in turn. Downloads may
 * show a progress dialog, which start() closes on every exit.
 */
package com.fennoria.mediaurldispatcher_impl

import android.content.Context
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaUrlAsyncChecker(val context: Context, private val mUrl: String) {
    private val progressDialogSupport by lazy { ProgressDialogSupport() }
    /**
     * Shared with MediaUrlJsonLoader, which downloads through this client.
     */
    val okHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient
    /**
     * Set only on the official GIF path and passed out unchanged in the result, so it stays null
     * for every other type.
     */
    private var mMovieHtml: String? = null

    val logger = MyLogger("")
    private val jsonLoader = MediaUrlJsonLoader(this)

    private suspend fun getMovieUrl_Blocking(context: Context?, url: String?): MovieUrlWithType? {
        // Missing input returns an IMAGE value, while the image branch below returns null; start()
        // maps null to that same IMAGE value.
        if (url == null || context == null) return MovieUrlWithType(MediaUrlType.IMAGE, null)

        // まず画像or動画かを確認
        var type = MediaUrlDispatcherDelegate.getMediaUrlType_NonBlocking(
            url
        )
        if (type == MediaUrlType.IMAGE) {
            // 画像
            return null
        } else if (type == MediaUrlType.MOVIE_INTERNAL_BROWSER || type == MediaUrlType.EX_BROWSER) {
            // 公式動画など(Twitter動画)
            // すでに動画URLである
            return MovieUrlWithType(type, url)
        } else if (type == MediaUrlType.OFFICIAL_OLD_GIF) {
            // 公式のGIF
            // HTMLから動画URLを解析する
            val movieUrl = getOfficialGifMP4Url(url)
            // movieUrl may be null when the download or the match fails, but the type is still
            // reported.
            return MovieUrlWithType(type, movieUrl)
        }

        // 各サイトから動画URLを取得する
        logger.dd { "[$url]" }

        // 動画URLの取得処理リスト
        val extractors = arrayOf<MovieUrlExtractor>(
            InstagramDetector,
            TwitPicDetector,
            MobyToDetector,
            VineDetector
        )

        // The first extractor that returns non-null wins, so the order of the array decides
        // priority.
        for (extractor in extractors) {
            val movieUrlWithType = extractor.getMovieUrl(url, context, jsonLoader)
            if (movieUrlWithType != null) {
                return movieUrlWithType
            }
        }

        return null
    }

    private suspend fun getOfficialGifMP4Url(url: String): String? {
        // 公式のGIF
        showProgressDialog()
        logger.dd { "start[$url]" }
        val html = TkUtil.downloadStringWithRedirect(okHttpClient,url)

        if (html == null) {
            logger.ww("null")
            return null
        }
        logger.dd { "result length[${html.length}]" }
        if (TkConfig.debugMode) {
            IOUtil.dumpFileToInternalStorageAppFilesDirectory("official_gif.html", html, context)
        }
        // Stored before parsing, so the HTML reaches the result even when no video URL is found.
        mMovieHtml = html

        // <source video-src="MP4のURL" ... >
        val videoUrl = StringUtil.extractMatchString(
            "<source.*?src=\"(.*?)\"",
            html,
            null
        )
        logger.dd { "mp4[$videoUrl]" }

        return videoUrl
    }

    suspend fun start(): MediaUrlCheckResult {
        try {
            val movieUrlWithType = withContext(Dispatchers.IO) {
                val startTime = System.currentTimeMillis()
                try {
                    getMovieUrl_Blocking(
                        context,
                        mUrl
                    )
                } finally {
                    // Logged in finally, so the time is recorded even when the lookup throws.
                    logger.ddWithElapsedTime(
                        "getMovieUrl_Blocking: [{elapsed}ms]",
                        startTime
                    )
                }
            }
            return MediaUrlCheckResult(
                mUrl,
                movieUrlWithType ?: MovieUrlWithType(MediaUrlType.IMAGE, null),
                mMovieHtml
            )
        } finally {
            // Runs on every exit, including exceptions, because any download step may have opened
            // the dialog.
            progressDialogSupport.close()
        }
    }

    suspend fun showProgressDialog() {
        // Dialog work has to run on the main thread, but the callers here run on the IO
        // dispatcher.
        withContext(Dispatchers.Main) {
            progressDialogSupport.show(context, "Loading...", false)
        }
    }
}
