/*
 * Pulls images and video out of a Bluesky post's embed for rendering. The FeedViewPost overloads
 * delegate to the PostView ones. Those accept either a direct embed or the media half of a
 * record-with-media embed, and image views are then mapped to RenderMediaEntity photos.
 */
package com.fennoria.core_bsky

import com.fennoria.shared_api.RenderMediaEntity
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordWithMediaView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideoView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

object BsRenderMediaUtil {

    fun collectRenderMediaEntities(status: FeedDefsFeedViewPost): List<RenderMediaEntity>? {
        return collectRenderMediaEntities(status.post)
    }

    fun collectVideoView(status: FeedDefsFeedViewPost): EmbedVideoView? {
        return collectVideoView(status.post)
    }

    fun collectRenderMediaEntities(post: FeedDefsPostView): List<RenderMediaEntity>? {
        // Any other embed type, or a record-with-media whose media is not images, leads to a null
        // result.
        val imagesView = when (val embed = post.embed) {
            is EmbedImagesView -> embed
            is EmbedRecordWithMediaView -> if (embed.media is EmbedImagesView) embed.media as EmbedImagesView else null
            else -> null
        }
        return collectRenderMediaEntities(imagesView)
    }

    fun collectVideoView(post: FeedDefsPostView): EmbedVideoView? {
        return when (val embed = post.embed) {
            is EmbedVideoView -> embed
            is EmbedRecordWithMediaView -> if (embed.media is EmbedVideoView) embed.media as EmbedVideoView else null
            else -> null
        }
    }

    /**
     * Returns null rather than an empty list when the view or its images are null or empty. Each
     * image becomes a Photo entity built from fullsize, thumb and alt. Fullsize must be non-null,
     * or the !! throws.
     */
    fun collectRenderMediaEntities(view: EmbedImagesView?): List<RenderMediaEntity>? {
        val images = view?.images
        return if (images.isNullOrEmpty()) {
            null
        } else {
            images.map {
                RenderMediaEntity(
                    it.fullsize!!,
                    it.thumb,
                    RenderMediaEntity.Type.Photo,
                    null,
                    it.alt,
                    null,
                    null
                )
            }
        }
    }
}
