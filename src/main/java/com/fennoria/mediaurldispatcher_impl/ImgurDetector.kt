/*
 * Turns imgur.com/r/aww/{id} gallery links into direct i.imgur.com JPEG addresses purely from the
 * URL, choosing a size by the large flag.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import java.util.regex.Pattern

internal object ImgurDetector : ImageDetector {
    // ex) http://imgur.com/r/aww/{id}

    override fun isSupportedUrl(url: String): Boolean {
        return (url.contains("://imgur.com/")
                &&
                Pattern.compile("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$").matcher(url).find())
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // A null id means the URL is not in the r/aww form, so another detector gets its turn.
        val imgurId = StringUtil.extractMatchString("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$", url, null)
        if (imgurId == null) {
            return null
        }
        MyLog.dd("imgur.com")
        return if (large) {
            ActualUrlWithErrorMessage("http://i.imgur.com/" + imgurId + "h" + ".jpg")
        } else {
            ActualUrlWithErrorMessage("http://i.imgur.com/" + imgurId + "b" + ".jpg")
        }
    }
}
