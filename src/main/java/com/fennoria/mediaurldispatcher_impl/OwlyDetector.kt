/*
 * ow.ly image links: the thumbnail address is rewritten; the large image is scraped from the
 * /original page.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

internal object OwlyDetector : ImageDetector {
    /**
     * The pattern is anchored at both ends, so ow.ly/i/abc123 matches, but a trailing slash or a
     * query string does not; the id is letters and digits only.
     */
    private const val PATTERN = "^https?://ow\\.ly/i/([a-zA-Z0-9]+)$"

    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://ow.ly/") && Regex(PATTERN).matches(url)
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // toActualUrl does its own match rather than calling isSupportedUrl; when no id is
        // extracted, the result is null.
        val imageId = StringUtil.extractMatchString(PATTERN, url, null) ?: return null
        MyLog.dd("ow.ly")
        if (large) {
            // For large, the id's /original page is fetched over http, following redirects; a
            // failed download gives null.
            val htmlString = TkUtil.downloadStringWithRedirect(client, "http://ow.ly/i/$imageId/original") ?: return null
            // The first src after class="imageWrapper" is taken as the image. No match gives null,
            // not an error message.
            return StringUtil.extractMatchString("class=\"imageWrapper\".*?src=\"(.*?)\"", htmlString, null)
                ?.let { ActualUrlWithErrorMessage(it) }
        }
        return ActualUrlWithErrorMessage("http://static.ow.ly/photos/normal/$imageId.jpg")
    }
}
