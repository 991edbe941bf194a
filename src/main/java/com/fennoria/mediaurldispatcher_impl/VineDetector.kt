/*
 * vine.co video pages: the thumbnail is the page's og:image; the movie is the page's
 * twitter:player:stream, played in the internal player (the external browser when the page has none).
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import android.content.Context

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

internal object VineDetector : ImageDetector, MovieUrlExtractor {
    override fun isSupportedUrl(url: String): Boolean {
        // Only a bare video page matches: vine.co/v/ followed by letters and digits with nothing
        // after them.
        return url.contains("://vine.co/") && Regex("^https?://vine.co/v/([0-9a-zA-Z]+)$").matches(url)
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // The pattern is checked again before downloading, so a URL that is not supported costs no
        // network access.
        if (!isSupportedUrl(url)) {
            return null
        }
        // Vine の og:image からサムネイル画像をinlineで読み込む
        val html = TkUtil.downloadStringWithRedirect(client, url.replace("http://", "https://")) ?: return null
        // double quote 強制
        val imgUrl = StringUtil.extractMatchString("property=\"og:image\".*?content=\"(.*?)\"", html, null)
            ?: StringUtil.extractMatchString("property=og:image.*?content=(.*?)>", html, null)
        return imgUrl?.let { ActualUrlWithErrorMessage(it) }
    }

    override suspend fun getMovieUrl(url: String, context: Context, loader: JsonLoader): MovieUrlWithType? {
        if (!isSupportedUrl(url)) {
            return null
        }
        MyLog.d("getMovieUrl_Blocking: vine [$url]")

        // check vine cache
        val cacheFile = "vine_cache_" + StringUtil.md5(url) + ".html"
        // The cache name is vine_cache_ plus the URL's md5 plus .html, so each URL maps to its own
        // entry. A null from the loader gives null.
        val html = loader.loadCacheFileOrDownload(cacheFile, url) ?: return null

        // double quote 強制
        val videoUrl = StringUtil.extractMatchString("<meta.*?property=\"twitter:player:stream\" content=\"(.*?)\"", html, null)
            ?: StringUtil.extractMatchString("<meta.*?property=twitter:player:stream .*?content=(.*?)>", html, null)
        // The quoted twitter:player:stream form was tried before the unquoted one.
        MyLog.d("getMovieUrl_Blocking: vine, video url[$videoUrl]")

        // A page without a stream still yields a result: EX_BROWSER with a null url. This differs
        // from the null returned when the page cannot be loaded.
        return if (videoUrl != null) {
            MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, videoUrl)
        } else {
            // 標準ブラウザによるフォールバック
            MovieUrlWithType(MediaUrlType.EX_BROWSER, null)
        }
    }
}
