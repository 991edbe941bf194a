/*
 * Wraps an AttachedMedia as a twitter4j MediaEntity, so media attached locally can go wherever a
 * tweet's media entity is expected. Display, expanded and plain URLs all come from the media's
 * full path URI. Text positions, sizes, aspect ratio, duration and alt text return zero or empty
 * values, and the methods not marked override always return null or false.
 */
package com.fennoria.publish_tw.model

import com.fennoria.publish_common.model.AttachedMedia
import twitter4j.MediaEntity
import twitter4j.User

class FakeMediaEntityImpl(private val media: AttachedMedia) : MediaEntity {
    private val uri = media.fullPathUri()
    /**
     * For a video, getMediaURL and getMediaURLHttps return this separate thumbnail URI, so they
     * give an image; for any other media they return the file itself.
     */
    private val thumbnailUrl = if (media.isVideo()) media.videoThumbnailFullPathUri else uri
    /**
     * The clock is read once, at construction, so getId returns the same value for the life of
     * this instance.
     */
    private val id = System.currentTimeMillis()

    fun getAdditionalMediaDescription(): String? {
        return null
    }

    fun getAdditionalMediaEmbeddable(): Boolean {
        return false
    }

    fun getAdditionalMediaMonetizable(): Boolean {
        return false
    }

    fun getAdditionalMediaSourceUser(): User? {
        return null
    }

    fun getAdditionalMediaTitle(): String? {
        return null
    }

    override fun getDisplayURL(): String {
        return uri
    }

    override fun getEnd(): Int {
        return 0
    }

    override fun getExpandedURL(): String {
        return uri
    }

    override fun getExtAltText(): String {
        return ""
    }

    override fun getId(): Long {
        return id
    }

    override fun getMediaURL(): String {
        return thumbnailUrl
    }

    override fun getMediaURLHttps(): String {
        return thumbnailUrl
    }

    override fun getSizes(): MutableMap<Int, MediaEntity.Size> {
        return HashMap()
    }

    override fun getStart(): Int {
        return 0
    }

    override fun getText(): String {
        return ""
    }

    override fun getType(): String {
        // The type comes from the URI's ending, not from media.isVideo: "a.mp4" gives "video",
        // "a.gif" gives "animated_gif", and anything else gives "photo"; endsWith is
        // case-sensitive, so "a.MP4" gives "photo".
        return if (uri.endsWith(".mp4")) "video" else if (uri.endsWith(".gif")) "animated_gif" else "photo"
    }

    override fun getURL(): String {
        return uri
    }

    override fun getVideoAspectRatioHeight(): Int {
        return 0
    }

    override fun getVideoAspectRatioWidth(): Int {
        return 0
    }

    override fun getVideoDurationMillis(): Long {
        return 0
    }

    override fun getVideoVariants(): Array<MediaEntity.Variant> {
        // A video gets exactly one variant, with a fixed bitrate of 1000, the media's type as
        // content type and the file URI as its URL.
        if (!media.isVideo()) return arrayOf()
        return arrayOf(object : MediaEntity.Variant {
            override fun getBitrate(): Int {
                return 1000
            }

            override fun getContentType(): String {
                return media.type
            }

            override fun getUrl(): String {
                return uri
            }
        })
    }
}
