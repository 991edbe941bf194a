package com.fennoria.core_fediverse.mediaurldispatcher

import com.fennoria.core_fediverse.guessRenderMediaType
import com.fennoria.core_fediverse.util.guessType
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.shared_api.RenderMediaEntity
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.Status
import misskey4j.entity.Note

/**
 * The files of a Misskey note as media: the file's URL, with its thumbnail (the URL itself when
 * the server made none). Files without a URL are left out.
 */
@Suppress("UnusedReceiverParameter")
fun MediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note: Note): List<RenderMediaEntity> {
    return note.files.orEmpty().mapNotNull { file ->
        val url = file.url ?: return@mapNotNull null
        RenderMediaEntity(
            url = url,
            thumbnailUrl = file.thumbnailUrl ?: url,
            type = file.guessRenderMediaType(),
            size = null,
            extAltText = file.comment,
            blurhash = file.blurhash,
            sensitive = file.sensitive,
        )
    }
}

/**
 * The attachments of a Mastodon status as media: the attachment's URL (the remote one when the
 * server gave none), with its preview.
 */
@Suppress("UnusedReceiverParameter")
fun MediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status: Status): List<RenderMediaEntity> {
    return status.mediaAttachments.mapNotNull { media ->
        val url = media.url.ifEmpty { media.remoteUrl } ?: return@mapNotNull null
        RenderMediaEntity(
            url = url,
            thumbnailUrl = media.previewUrl ?: url,
            type = when (media.guessType) {
                MediaAttachment.Type.Image -> RenderMediaEntity.Type.Photo
                MediaAttachment.Type.Video -> RenderMediaEntity.Type.Video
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
