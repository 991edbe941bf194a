/*
 * Rewrites miil.me photo page links into image addresses by appending a JPEG extension, with no
 * network access.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import java.util.regex.Pattern

internal object MiilMeDetector : ImageDetector {

    // ex) http://miil.me/p/{id}
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://miil.me/")
                &&
                Pattern.compile("^https?://miil\\.me/p/[a-zA-Z0-9]+$").matcher(url).find()
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // Non-matching URLs return null so the dispatcher tries the next detector.
        if (isSupportedUrl(url)) {
            if (large) {
                return ActualUrlWithErrorMessage("$url.jpg")
            } else {
                return ActualUrlWithErrorMessage("$url.jpg?size=300")
            }
        }
        return null
    }
}
