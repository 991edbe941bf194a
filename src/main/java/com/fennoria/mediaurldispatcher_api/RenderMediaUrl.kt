/*
 * Turns twitter4j media objects into one library-independent record of URL, media kind, pixel size
 * and alt text. Each secondary constructor maps one source type onto the primary constructor. The
 * Photo, Video and AnimatedGif constructors fix the Type and read width and height directly. The
 * MediaEntity constructor derives the Type from its type string and picks a size from its size
 * map. The URL-only constructor yields Unknown with no size or alt text.
 */
package com.fennoria.mediaurldispatcher_api

import twitter4j.Media
import twitter4j.MediaEntity

data class RenderMediaUrl(
    val url: String,
    val type: Type,
    val size: Size?,
    val extAltText: String?
) {
    enum class Type(val rawValue: String) {
        Unknown("unknown"),
        Photo("photo"),
        Video("video"),
        AnimatedGif("animated_gif"),
        Web("web");

        companion object {
            /**
             * Matching is exact and case-sensitive, so "animated_gif" gives AnimatedGif, while
             * "GIF" or an empty string falls back to Unknown.
             */
            fun fromString(typeName: String): Type {
                return values().firstOrNull { it.rawValue == typeName } ?: Unknown
            }
        }
    }

    data class Size(
        val width: Int,
        val height: Int,
    )

    constructor(url: String) : this(
        url = url,
        type = Type.Unknown,
        size = null,
        extAltText = null
    )

    constructor(url: String, animatedGif: Media.AnimatedGif) : this(
        url = url,
        type = Type.AnimatedGif,
        size = Size(width = animatedGif.width, height = animatedGif.height),
        extAltText = animatedGif.altText
    )

    constructor(url: String, photo: Media.Photo) : this(
        url = url,
        type = Type.Photo,
        size = Size(width = photo.width, height = photo.height),
        extAltText = photo.altText
    )

    constructor(url: String, video: Media.Video) : this(
        url = url,
        type = Type.Video,
        size = Size(width = video.width, height = video.height),
        extAltText = video.altText
    )

    /**
     * Unlike the other media constructors, size can be null here when largestSize finds no usable
     * entry.
     */
    constructor(url: String, mediaEntity: MediaEntity) : this(
        url = url,
        type = Type.fromString(mediaEntity.type),
        size = mediaEntity.sizes.largestSize(),
        extAltText = mediaEntity.extAltText
    )

    companion object {
        // Picks the largest size whose resize mode is 100, falling back to THUMB
        private fun Map<Int, MediaEntity.Size>.largestSize(): Size? {
            // The branches are tried in order LARGE, MEDIUM, SMALL, and the first match wins. For
            // example, if LARGE's resize is not 100 but MEDIUM's is, MEDIUM is chosen even when
            // SMALL also matches.
            val largestKey = when {
                get(MediaEntity.Size.LARGE)?.resize == 100 -> MediaEntity.Size.LARGE
                get(MediaEntity.Size.MEDIUM)?.resize == 100 -> MediaEntity.Size.MEDIUM
                get(MediaEntity.Size.SMALL)?.resize == 100 -> MediaEntity.Size.SMALL
                else -> MediaEntity.Size.THUMB
            }
            // A missing entry for the chosen key gives null, for instance when nothing matched and
            // the map has no THUMB.
            return get(largestKey)?.let { Size(width = it.width, height = it.height) }
        }
    }
}
