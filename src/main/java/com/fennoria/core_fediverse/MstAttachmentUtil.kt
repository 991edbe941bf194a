/*
 * Chooses a preview URL for a Mastodon-style media attachment. It tries an absolute preview URL
 * first, then a remote URL, then the preview path joined to the instance name.
 */
package com.fennoria.core_fediverse

import com.fennoria.domain.InstanceName
import jp.quasatro.util.MyLog
import mastodon4j.api.entity.MediaAttachment

object MstAttachmentUtil {

    /**
     * 添付画像のプレビューURL取得
     */
    fun getPreviewUrlOrRemoteUrl(attachment: MediaAttachment, @Suppress("UNUSED_PARAMETER") instanceName: InstanceName): String? {
        // プレビューURLはサーバURLになってくるのでとりあえずこれを最優先にする。
        val previewUrl = attachment.previewUrl
        // Only an absolute http or https preview is returned here; a relative path falls through.
        if (previewUrl != null && (previewUrl.startsWith("http://") || previewUrl.startsWith("https://"))) {
            // Mastodon/Fedibird などでは PreviewUrl はリモートURL
            MyLog.dd("local[$previewUrl]")
            return previewUrl
        }

        // PreviewUrl が null or 相対パスの場合は remote を試してみる
        val remoteUrl = attachment.remoteUrl
        if (remoteUrl != null && remoteUrl.isNotEmpty()) {
            // URLが返る場合
            val replaced = remoteUrl.replace("/original/", "/small/")
            MyLog.dd("replaced[$replaced]")
            return replaced
        } else {
            // 返らない場合 (Misskey など)
            MyLog.dd("no remote[$previewUrl]")
            return if (previewUrl != null) {
                "https://$instanceName/$previewUrl"
            } else {
                null
            }
        }
    }
}
