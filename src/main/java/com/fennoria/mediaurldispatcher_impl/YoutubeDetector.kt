/*
 * YouTube watch and youtu.be links: the thumbnail address is built from the video id.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

internal object YoutubeDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        // Three forms are accepted: www and m watch pages with v= somewhere in the query, and
        // youtu.be/id. Anything may follow the id.
        return Regex("^https?://(www\\.youtube\\.com/watch\\?.*v=|m\\.youtube\\.com/watch\\?.*v=|youtu\\.be/)([\\w-]+).*").matches(url)
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // The same three forms are tried in order. The id is the run of word characters and
        // hyphens, so youtu.be/abc_-1?t=5 gives abc_-1.
        val videoId = StringUtil.extractMatchString("^https?://www\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", url, null)
            ?: StringUtil.extractMatchString("^https?://m\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", url, null)
            ?: StringUtil.extractMatchString("^https?://youtu\\.be/([\\w-]+).*", url, null)
            ?: return null
        MyLog.dd("www.youtube.com")
        // The thumbnail address is the same whether large is set or not.
        return ActualUrlWithErrorMessage("https://i.ytimg.com/vi/$videoId/0.jpg")
    }
}
