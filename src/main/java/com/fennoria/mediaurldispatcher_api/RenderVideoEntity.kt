/*
 * Reduces a video or animated GIF to one URL plus its highest-bitrate variant. Each constructor
 * passes its source's variants to a companion helper that scans for the maximum bitrate, then
 * copies the winner into the local Variant. For the two Media types, expandedURL takes the preview
 * image URL, while MediaEntity supplies its own expanded URL. maxBitrateVariant is null when the
 * source has no variants.
 */
package com.fennoria.mediaurldispatcher_api

import twitter4j.Media
import twitter4j.MediaEntity

data class RenderVideoEntity(
    val expandedURL: String,
    val maxBitrateVariant: Variant?,
) {
    data class Variant(
            val bitRate: Int?,
            val contentType: String,
            val url: String
    )

    constructor(animatedGif: Media.AnimatedGif) : this(
        expandedURL = animatedGif.previewImageUrl,
        maxBitrateVariant = animatedGif.variants.getMaxBitrateVideoVariant()?.let {
            Variant(
                bitRate = it.bitRate,
                contentType = it.contentType,
                url = it.url
            )
        }
    )

    constructor(video: Media.Video) : this(
            expandedURL = video.previewImageUrl,
            maxBitrateVariant = video.variants.getMaxBitrateVideoVariant()?.let {
                Variant(
                        bitRate = it.bitRate,
                        contentType = it.contentType,
                        url = it.url
                )
            }
    )

    constructor(e: MediaEntity) : this(
        expandedURL = e.expandedURL,
        maxBitrateVariant = e.getMaxBitrateVideoVariant()?.let {
            Variant(
                bitRate = it.bitrate,
                contentType = it.contentType,
                url = it.url
            )
        }
    )

    companion object {
        private fun Array<Media.Variant>.getMaxBitrateVideoVariant(): Media.Variant? {
            var max: Media.Variant? = null
            for (it in this) {
                // Elvis binds tighter than the comparison, so a null bitrate counts as 0. The
                // strict comparison keeps the earlier variant on ties. For example, bitrates null,
                // 832000, 832000 select the second element.
                if (max == null || it.bitRate ?: 0 > max.bitRate ?: 0) {
                    max = it
                }
            }
            return max
        }

        private fun MediaEntity.getMaxBitrateVideoVariant(): MediaEntity.Variant? {
            var max: MediaEntity.Variant? = null
            val variants = videoVariants
            for (it in variants) {
                // The strict comparison keeps the first of equal bitrates, and an empty
                // videoVariants array returns null.
                if (max == null || it.bitrate > max.bitrate) {
                    max = it
                }
            }
            return max
        }
    }
}
