/*
 * Maps twimg.com media links to the sized image address (large: 4096x4096, else small) by string
 * rewriting, with no network access.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog

internal object OfficialTwitterImageDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains(".twimg.com/media/")
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        if (!isSupportedUrl(url)) {
            return null
        }
        MyLog.dd("twitter.twimg")

        // original なら4096x4096
        // thumb ならsmall
        val size = if (large) "4096x4096" else "small"
        // A size suffix after the file name (abc.jpg:large) is dropped first.
        val fileName = url.substringAfterLast('/').substringBefore(':')
        val base = url.substring(0, url.lastIndexOf('/') + 1) + fileName
        val extension = fileName.substringAfterLast('.', "")

        // 画像URLに拡張子を含まない場合の対応 (https://pbs.twimg.com/media/DT_GrjqW4AE2nff:4096x4096 など)
        if (extension.isEmpty()) {
            return ActualUrlWithErrorMessage("$base:$size")
        }

        // filename?format=ext&name=small
        val filename = base.substring(0, base.length - extension.length - 1)
        val retval = "$filename?format=$extension&name=$size"
        MyLog.dd("url[$filename][$extension] -> [$retval]")
        return ActualUrlWithErrorMessage(retval)
    }
}
