/*
 * Maps photozou.jp photo pages to the image (large) or thumbnail address by string rewriting.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

internal object PhotozouDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        // This is a prefix test only. toActualUrl applies a stricter pattern, so a URL can pass
        // here and still resolve to null, for example one with a query string.
        return url.startsWith("http://photozou.jp/photo/show/") ||
                url.startsWith("https://photozou.jp/photo/show/")
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // The id is the last numeric path segment: .../photo/show/123/35836025 gives 35836025.
        // Letters or extra path segments give null.
        val imageId = StringUtil.extractMatchString("^https?://photozou.jp/photo/show/[0-9]+/([0-9]+)$", url, null)
            ?: return null
        MyLog.dd("photozou.jp")
        // No network access is needed, because the id alone builds either address.
        return if (large) {
            // http://photozou.jp/p/img/35836025
            ActualUrlWithErrorMessage("http://photozou.jp/p/img/$imageId")
        } else {
            // http://photozou.jp/p/thumb/35836025
            ActualUrlWithErrorMessage("http://photozou.jp/p/thumb/$imageId")
        }
    }
}
