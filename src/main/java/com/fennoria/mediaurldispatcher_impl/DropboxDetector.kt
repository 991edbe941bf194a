/*
 * Recognises Dropbox shared-file links ending in png or jpg and resolves them by downloading the
 * share page over the given OkHttp client and pulling the image address out of its preview markup.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

import java.util.regex.Pattern

internal object DropboxDetector : ImageDetector {

    override fun isSupportedUrl(url: String): Boolean {
        return (url.contains("://www.dropbox.com/")
                &&
                Pattern.compile("^https?://www.dropbox.com/s/.*(png|jpg)$").matcher(url).find())
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // Re-checks support so the download runs only for matching links; other URLs fall through
        // to null without any network access.
        if (isSupportedUrl(url)) {
            // ex) https://www.dropbox.com/s/{id}/test.png
            //  --> fetch the page and extract the actual image url.

            val html = TkUtil.downloadStringWithRedirect(client, url) ?: return null
            val actualUrl = StringUtil.extractMatchString(
                "<div class=\"preview-box\".*?<img .*?src=\"(.*?)\"",
                html,
                null
            )
            return ActualUrlWithErrorMessage(actualUrl)
        }
        return null
    }
}
