/*
 * Maps gyazo.com page links to the direct PNG address on i.gyazo.com by string rewriting, with no
 * network access.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import java.util.regex.Pattern

internal object GyazoDetecor : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://gyazo.com/") && Pattern.compile("^https?://gyazo.com/([0-9a-z]+)$").matcher(url).find()
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        val gyazoId = StringUtil.extractMatchString("^https?://gyazo.com/([0-9a-z]+)$", url, null)
        if (gyazoId == null) {
            return null
        }
        MyLog.dd("gyazo.com")
        return ActualUrlWithErrorMessage("https://i.gyazo.com/$gyazoId.png")
    }
}
