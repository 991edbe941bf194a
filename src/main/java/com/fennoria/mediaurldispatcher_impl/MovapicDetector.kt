/*
 * Builds a movapic.com image address from a /pic/{id} page link by string rewriting alone.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import java.util.regex.Pattern

internal object MovapicDetector : ImageDetector {

    // ex) http://movapic.com/pic/{id}
    override fun isSupportedUrl(url: String): Boolean {
        return (url.contains("://movapic.com/")
                &&
                Pattern.compile("^https?://movapic.com/pic/[a-zA-Z0-9]+$").matcher(url).find())
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // Same id pattern as isSupportedUrl but with a capture group; a null id means this is not
        // a movapic page link.
        val movapicId =
            StringUtil.extractMatchString("^https?://movapic.com/pic/([a-zA-Z0-9]+)$", url, null)
        if (movapicId == null) {
            return null
        }
        MyLog.dd("movapic")
        // http://image.movapic.com/pic/{id}.jpeg ... サムネイルでは s_ がつく
        return ActualUrlWithErrorMessage("http://image.movapic.com/pic/" + (if (large) "" else "s_") + "$movapicId.jpeg")
    }
}
