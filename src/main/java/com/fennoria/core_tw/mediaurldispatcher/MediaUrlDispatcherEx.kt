package com.fennoria.core_tw.mediaurldispatcher

import com.fennoria.domain.TweetWrap
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import twitter4j.EntitySupport
import twitter4j.Media
import twitter4j.MediaEntity

/**
 * メディアURLを含んでいるか
 *
 * True when the tweet carries Twitter's own media, or a link whose expanded URL is a media URL.
 */
fun MediaUrlDispatcher.hasMediaUrl(entity: EntitySupport): Boolean {
    if (entity.mediaEntities.isNotEmpty()) {
        // Twitter4Jで取得した公式の画像が1つ以上ある場合は true
        return true
    }
    return entity.urlEntities.any { isMediaUrl(it.expandedURL) }
}

/**
 * The media a tweet row shows: its attached photos, videos and GIFs, then the links whose
 * expanded URL the dispatcher can show as media (their type is worked out later, when drawn).
 */
fun MediaUrlDispatcher.getRenderMediaEntities(entity: EntitySupport): List<RenderMediaEntity> {
    val list = ArrayList<RenderMediaEntity>()
    for (media in entity.mediaEntities) {
        val type = when (media.type) {
            "photo" -> RenderMediaEntity.Type.Photo
            "video" -> RenderMediaEntity.Type.Video
            "animated_gif" -> RenderMediaEntity.Type.AnimatedGif
            else -> RenderMediaEntity.Type.Unknown
        }
        val size = media.sizes[MediaEntity.Size.LARGE]?.let { RenderMediaEntity.Size(it.width, it.height) }
        list.add(RenderMediaEntity(media.mediaURLHttps, media.mediaURLHttps, type, size, media.extAltText, null, null))
    }
    for (urlEntity in entity.urlEntities) {
        val url = urlEntity.expandedURL
        if (isMediaUrl(url)) {
            list.add(RenderMediaEntity(url))
        }
    }
    return list
}

/**
 * The media of a v2 tweet: photos by their URL, videos and GIFs by their preview image.
 */
@Suppress("UnusedReceiverParameter")
fun MediaUrlDispatcher.getRenderMediaEntitiesFromTweet(tweet: TweetWrap): List<RenderMediaEntity> {
    return tweet.medias.orEmpty().mapNotNull { media ->
        when (media) {
            is Media.Photo -> RenderMediaEntity(
                media.url, media.url, RenderMediaEntity.Type.Photo,
                RenderMediaEntity.Size(media.width, media.height), media.altText, null, null
            )
            is Media.Video -> RenderMediaEntity(
                media.previewImageUrl, media.previewImageUrl, RenderMediaEntity.Type.Video,
                RenderMediaEntity.Size(media.width, media.height), media.altText, null, null
            )
            is Media.AnimatedGif -> RenderMediaEntity(
                media.previewImageUrl, media.previewImageUrl, RenderMediaEntity.Type.AnimatedGif,
                RenderMediaEntity.Size(media.width, media.height), media.altText, null, null
            )
            else -> null
        }
    }
}

/**
 * The video behind a media URL of a tweet: the tweet's own video/GIF entity of that URL, else a
 * complemented (v2) video/GIF whose preview image is that URL; with its highest-bitrate variant.
 * Null when the URL is no video.
 */
@Suppress("UnusedReceiverParameter")
fun MediaUrlDispatcher.getRenderVideoEntity(
    mediaUrl: String,
    mediaEntities: Array<MediaEntity>?,
    complementedMedias: Array<Media>?
): RenderVideoEntity? {
    mediaEntities?.firstOrNull {
        it.mediaURLHttps == mediaUrl && (it.type == "video" || it.type == "animated_gif")
    }?.let { e ->
        val max = e.videoVariants.orEmpty().maxByOrNull { it.bitrate }
        return RenderVideoEntity(e.expandedURL, max?.let { RenderVideoEntity.Variant(it.bitrate, it.contentType, it.url) })
    }
    val variants = when (val m = complementedMedias?.firstOrNull {
        (it is Media.Video && it.previewImageUrl == mediaUrl) || (it is Media.AnimatedGif && it.previewImageUrl == mediaUrl)
    }) {
        is Media.Video -> m.variants
        is Media.AnimatedGif -> m.variants
        else -> return null
    }
    val max = variants.maxByOrNull { it.bitRate ?: 0 }
    return RenderVideoEntity(mediaUrl, max?.let { RenderVideoEntity.Variant(it.bitRate, it.contentType, it.url) })
}
