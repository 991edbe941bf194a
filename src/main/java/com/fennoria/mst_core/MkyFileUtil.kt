/*
 * Picks a URL for showing a preview of a misskey4j file: the thumbnail if present, otherwise the
 * file URL for images, otherwise a placeholder image on the file's host.
 */
package com.fennoria.mst_core

import android.net.Uri
import com.fennoria.domain.InstanceName
import jp.quasatro.util.MyLog
import misskey4j.entity.File

object MkyFileUtil {

    fun getPreviewUrlOrRemoteUrl(file: File, instanceName: InstanceName): String? {
        val thumbnailUrl = file.thumbnailUrl
        if (thumbnailUrl != null) {
            MyLog.dd("thumbnailUrl[${thumbnailUrl}]")
            return thumbnailUrl
        }

        // A null MIME type fails this check and falls through to the placeholder.
        if (file.type?.startsWith("image/") == true) {
            MyLog.dd("thumbnailUrl is null; use url for image[${file.url}]")
            return file.url
        }

        // thumbnailUrl が null で image/* でもないので、サーバ側のダミー画像URLを使う
        return try {
            // The placeholder is built on the same host as the file URL, and any exception while
            // building it yields null.
            val url = "https://${Uri.parse(file.url).host}/image/unknown.png"
            MyLog.dd("thumbnailUrl is null; use dummy url for image[$url]")
            url
        } catch (e: Exception) {
            null
        }
    }
}
