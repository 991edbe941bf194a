/*
 * Maps yfrog.com links to their :medium (large) or :iphone size by string rewriting.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

internal object YfrogDetector : ImageDetector {
    /**
     * The pattern accepts lower-case letters and digits only and is anchored, so yfrog.com/ABC is
     * not supported.
     */
    private const val PATTERN = "^https?://yfrog.com/([0-9a-z]+)$"

    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://yfrog.com/") && Regex(PATTERN).matches(url)
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // The match result is discarded; the match only turns a URL that does not fit into null.
        StringUtil.extractMatchString(PATTERN, url, null) ?: return null
        MyLog.dd("yfrog.com")
        return ActualUrlWithErrorMessage(if (large) "$url:medium" else "$url:iphone")
    }
}
