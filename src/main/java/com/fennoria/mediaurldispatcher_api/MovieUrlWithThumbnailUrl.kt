/*
 * Data holder pairing an image URL with an optional video URL.
 */
package com.fennoria.mediaurldispatcher_api

data class MovieUrlWithThumbnailUrl(
    val imageUrl: String,
    val videoUrl: String?
)
