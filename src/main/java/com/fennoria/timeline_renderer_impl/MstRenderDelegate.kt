/*
 * Maps a status's media attachments to the media entities used for rendering. Attachments without
 * a usable URL are skipped, and each entity inherits the status-level sensitive flag.
 */
package com.fennoria.timeline_renderer_impl

import com.fennoria.core_fediverse.MstAttachmentUtil
import com.fennoria.core_fediverse.util.guessType
import com.fennoria.domain.InstanceName
import com.fennoria.shared_api.RenderMediaEntity
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.Status

object MstRenderDelegate {
    fun convertToRenderMediaEntities(
        status: Status,
        instanceName: InstanceName,
    ): List<RenderMediaEntity> {
        return status.mediaAttachments
            .ifEmpty {
                // This non-local return exits the whole function with an empty list when the
                // status has no attachments.
                return emptyList()
            }
            .mapNotNull { media ->
                val url = MstAttachmentUtil.getPreviewUrlOrRemoteUrl(media, instanceName) ?: return@mapNotNull null
                RenderMediaEntity(
                    url = url,
                    thumbnailUrl = url,
                    type = when (media.guessType) {
                        MediaAttachment.Type.Video -> RenderMediaEntity.Type.Video
                        MediaAttachment.Type.Image -> RenderMediaEntity.Type.Photo
                        MediaAttachment.Type.Gifv -> RenderMediaEntity.Type.AnimatedGif
                        else -> RenderMediaEntity.Type.Web
                    },
                    size = null,
                    extAltText = media.description,
                    blurhash = media.blurHash,
                    sensitive = status.isSensitive,
                )
            }
    }
}
