/*
 * Handles moby.to links in two ways. As an image detector it rewrites the link to a sized variant
 * without network access. As a movie extractor it sends a HEAD request for the full-size variant
 * and decides from its Content-Type whether the post is a video or an image.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient
import okhttp3.Request

import android.content.Context

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType
import com.fennoria.shared_core.asMainOkHttpClientProvider

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import java.util.regex.Pattern

internal object MobyToDetector : ImageDetector, MovieUrlExtractor {

    override suspend fun getMovieUrl(
        url: String,
        context: Context,
        loader: JsonLoader
    ): MovieUrlWithType? {
        val mobyId = StringUtil.extractMatchString("^https?://moby.to/([0-9a-z]+)$", url, null)
        if (mobyId == null) {
            return null
        }

        MyLog.d("getMovieUrl_Blocking: moby.to [$url]")

        // Movie
        //  https://moby.to/{id}:full

        //  ヘッダをダウンロード
        //   Content-Type ... 実体のMIMEタイプ("video/*"、"image/png"等)

        loader.showProgressDialog()

        val fullImageUrl = "$url:full"

        try {
            val okHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient
            val request = Request.Builder()
                .url(fullImageUrl)
                .head()
                .build()
            // execute() blocks the calling thread until headers arrive; only headers are
            // requested, so no body is downloaded.
            val response = okHttpClient.newCall(request).execute()
            val contentType = response.use { it.header("Content-Type") }

            MyLog.d("getMovieUrl_Blocking: moby.to [$url], [$contentType]")

            // Case-insensitive, so Video/MP4 counts; a missing header gives null, the comparison
            // with true fails, and the result is IMAGE with no URL.
            return if (contentType?.startsWith("video/", ignoreCase = true) == true) {
                MovieUrlWithType(
                    MediaUrlType.MOVIE_INTERNAL_BROWSER,
                    fullImageUrl
                )
            } else {
                MovieUrlWithType(MediaUrlType.IMAGE, null)
            }
        } catch (e: Throwable) {
            // 無視
            MyLog.e(e)
        }

        // Reached only when the request or header read threw; the error was logged and null tells
        // the caller nothing was determined.
        return null
    }

    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://moby.to/") && Pattern.compile("^https?://moby.to/([0-9a-z]+)$")
            .matcher(url).find()
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        val mobyId = StringUtil.extractMatchString("^https?://moby.to/([0-9a-z]+)$", url, null)
        if (mobyId == null) {
            return null
        }
        MyLog.dd("moby.to")
        // large selects :medium, otherwise :thumbnail, appended to the original link.
        if (large) {
            return ActualUrlWithErrorMessage("$url:medium")
        } else {
            return ActualUrlWithErrorMessage("$url:thumbnail")
        }
    }
}
