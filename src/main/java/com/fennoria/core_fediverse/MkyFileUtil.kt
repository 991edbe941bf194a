/*
 * Picks a preview URL for a Misskey drive file, falling back step by step.
 */
package com.fennoria.core_fediverse

import android.net.Uri
import com.fennoria.domain.InstanceName
import jp.quasatro.util.MyLog
import misskey4j.entity.File

object MkyFileUtil {

    /**
     * ファイルのプレビューURL取得
     */
    fun getPreviewUrlOrRemoteUrl(file: File, @Suppress("UNUSED_PARAMETER") instanceName: InstanceName): String? {
        // A thumbnail always wins when present, whatever the file type.
        val thumbnailUrl = file.thumbnailUrl
        if (thumbnailUrl != null) {
            MyLog.dd("thumbnailUrl[$thumbnailUrl]")
            return thumbnailUrl
        }
        val type = file.type
        // An image without a thumbnail can be shown from its full URL.
        if (type != null && type.startsWith("image/")) {
            // そのまま使ってみる
            MyLog.dd("thumbnailUrl is null; use url for image[${file.url}]")
            return file.url
        } else {
            // ダミーURL生成 (失敗時は null)
            return try {
                val host = Uri.parse(file.url).host
                val dummyUrl = "https://${host}/image/unknown.png"
                MyLog.dd("thumbnailUrl is null; use dummy url for image[${dummyUrl}]")
                dummyUrl
            } catch (e: Exception) {
                null
            }
        }
    }
}
