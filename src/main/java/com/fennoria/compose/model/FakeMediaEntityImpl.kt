/*
 * Presents a locally attached media item through the twitter4j MediaEntity interface, so it can be
 * handled like media from a fetched tweet. getURL, getExpandedURL and getDisplayURL return the
 * attachment's full path, the media URLs return the video thumbnail path for videos, and the type
 * comes from the file suffix. Fields with no local value return fixed zeros, empty strings, false
 * or null.
 */
package com.fennoria.compose.model

import twitter4j.MediaEntity
import twitter4j.User

class FakeMediaEntityImpl(private val media: AttachedMedia) : MediaEntity {
    override fun getId(): Long {
        return id
    }

    override fun getMediaURL(): String? {
        return thumbnailUrl
    }

    override fun getMediaURLHttps(): String? {
        return thumbnailUrl
    }

    /**
     * For a video, returns one variant with the full path, the attachment's own type as content
     * type and a fixed bitrate of 1000; for other media it returns an empty array, not null.
     */
    override fun getVideoVariants(): Array<MediaEntity.Variant>? {
        // mp4だったとき用
        if (!media.isVideo) return emptyArray()

        return arrayOf(
            object : MediaEntity.Variant {
                override fun getBitrate(): Int {
                    return 1000
                }

                override fun getContentType(): String {
                    return media.type
                }

                override fun getUrl(): String {
                    return uri
                }
            }
        )
    }

    override fun getVideoAspectRatioWidth(): Int {
        return 0
    }

    override fun getVideoAspectRatioHeight(): Int {
        return 0
    }

    override fun getVideoDurationMillis(): Long {
        return 0
    }

    override fun getExtAltText(): String {
        return ""
    }

    override fun getAdditionalMediaDescription(): String? {
        return null
    }

    override fun getAdditionalMediaEmbeddable(): Boolean? {
        return false
    }

    override fun getAdditionalMediaMonetizable(): Boolean? {
        return false
    }

    override fun getAdditionalMediaSourceUser(): User? {
        return null
    }

    override fun getAdditionalMediaTitle(): String? {
        return null
    }

    override fun getSizes(): MutableMap<Int, MediaEntity.Size>? {
        return HashMap()
    }

    override fun getURL(): String {
        return uri
    }

    override fun getText(): String {
        return ""
    }

    override fun getStart(): Int {
        return 0
    }

    override fun getEnd(): Int {
        return 0
    }

    override fun getExpandedURL(): String {
        return uri
    }

    override fun getDisplayURL(): String {
        return uri
    }

    /**
     * Chosen only by suffix, case-sensitive: "a.mp4" gives "video", "a.gif" gives "animated_gif",
     * and "a.MP4" or "a.jpg" give "photo".
     */
    override fun getType(): String {
        return when {
            uri.endsWith(".mp4") -> "video"
            uri.endsWith(".gif") -> "animated_gif"
            else -> "photo"
        }
    }

    /**
     * Computed once during construction, so every getter returns the same path for the life of the
     * object.
     */
    private val uri = media.fullPathUri()
    private val thumbnailUrl = if (media.isVideo) media.videoThumbnailFullPathUri else uri
    /**
     * The construction time in milliseconds, so two instances built in the same millisecond get
     * the same id.
     */
    private val id = System.currentTimeMillis()
}
